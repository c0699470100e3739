/*
 * Tests speech from other players: the voice command feeds a clip for a named or unknown speaker
 * through the local engine. The result is checked in the shown chat, action bar and status lines.
 * All tests share one game with Alex joined and the model set. Any test that changes a setting
 * puts it back before it ends. The last test drives Subtitles directly on the client thread with a
 * collector that records each draw.
 */
package com.solvalio.voicetranscribe;

import static com.solvalio.voicetranscribe.TestGame.MC;
import static com.solvalio.voicetranscribe.TestGame.await;
import static com.solvalio.voicetranscribe.TestGame.onClient;
import static com.solvalio.voicetranscribe.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.voicetranscribe.subtitle.Subtitles;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Other players' voice through the local whisper.cpp engine to chat and subtitles. */
class NearbyPlayersTest {
    static String clip;
    static String model;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        // A 48 kHz clip, the rate that voice command clips are given in.
        clip = TestGame.clip(48000);
        model = TestGame.model();
        type("join Alex", "/vtt on", "/vtt set localModelPath " + model);
    }

    @Test
    void playerSpeechBecomesChatLineAndActionBar() throws Exception {
        int from = MC.shown.size();
        type("voice Alex " + clip);
        // The line must carry text after the speaker prefix, not just the prefix.
        assertTrue(await(from, "[chat] [Voice] Alex: ").length() > "[chat] [Voice] Alex: ".length());
        // The launcher never renders Alex, so he is out of sight.
        await(from, "[action bar] Alex: ");
    }

    @Test
    void mutedAndNonPlayerSpeakersAreSkippedUnlessAllowed() throws Exception {
        String stranger = UUID.randomUUID().toString();
        int from = MC.shown.size();
        // Alex is muted, and the stranger's UUID belongs to no player, so neither clip should
        // produce a chat line. Bob's clip is the only one that should.
        type("join Bob", "/vtt mute Alex", "voice Alex " + clip, "voice " + stranger + " " + clip, "wait 3000");
        // Clips are transcribed in turn, so once Bob's line shows the earlier ones are done.
        type("voice Bob " + clip);
        await(from, "[chat] [Voice] Bob: ");
        // Exactly one [Voice] line since from shows that the muted speaker and the unknown speaker
        // both produced nothing.
        assertEquals(1, MC.shown.subList(from, MC.shown.size()).stream().filter(l -> l.startsWith("[chat] [Voice]")).count());

        from = MC.shown.size();
        type("/vtt unmute Alex", "/vtt set transcribeNonPlayers on", "voice " + stranger + " " + clip + " proximity whisper");
        // A speaker who is not a player is labelled voice- plus the first 8 characters of the
        // UUID, and a whisper adds "(whisper)".
        await(from, "[chat] [Voice] voice-" + stranger.substring(0, 8) + " (whisper): ");
        // This puts the setting back so later tests in the same game skip non-players again.
        type("/vtt set transcribeNonPlayers off");
    }

    @Test
    void subtitlesStillWorkWithChatLinesOff() throws Exception {
        int from = MC.shown.size();
        type("/vtt set showInChat off", "voice Alex " + clip + " group");
        await(from, "[action bar] Alex: ");
        assertTrue(MC.shown.subList(from, MC.shown.size()).stream().noneMatch(l -> l.startsWith("[chat] [Voice]")));
        type("/vtt set showInChat on");
    }

    @Test
    void missingModelIsReportedInChatAndStatus() throws Exception {
        int from = MC.shown.size();
        // The path points at a file that does not exist, so the error arrives when the clip is
        // transcribed.
        type("/vtt set localModelPath missing/ggml-none.bin", "voice Alex " + clip);
        await(from, "[chat] [Voice Transcribe] Speech recognition failed: Whisper model not found: ");
        // The fourth status line, which is the engine line, keeps the last error.
        assertTrue(type("/vtt status").get(3).contains("last error: Whisper model not found: "));
        type("/vtt set localModelPath " + model);
    }

    @Test
    void overheadLinesAreDrawnForASpeakerInSight() {
        Entity alex = new Entity(UUID.randomUUID());
        List<String> drawn = new ArrayList<>();
        // The collector records only the display mode and the text of each draw call, in the order
        // they arrive.
        SubmitNodeCollector collector = (pose, x, y, text, shadow, mode, light, color, bg, outline)
                -> drawn.add(mode + " " + text.text());
        onClient(() -> {
            // The renderer extracts every entity in view each frame, which marks it as seen.
            Subtitles.extract(alex, new EntityRenderState(), 0);
            // The speaker is marked seen before show is called, so the line is drawn above his
            // head instead of going to the action bar.
            Subtitles.show(alex.getUUID(), "Alex", 0xFFFFFF, "follow me", false);
            EntityRenderState state = new EntityRenderState();
            Subtitles.extract(alex, state, 0);
            Subtitles.submit(state, new PoseStack(), collector, new CameraRenderState());
            return null;
        });
        // Each line is drawn twice, first see-through and then normal, so it can still be read
        // behind blocks.
        assertEquals(List.of(Font.DisplayMode.SEE_THROUGH + " follow me", Font.DisplayMode.NORMAL + " follow me"), drawn);

        EntityRenderState far = new EntityRenderState();
        // The distance is stored squared, so 100 × 100 is 100 blocks, past the 64-block limit.
        far.distanceToCameraSq = 100 * 100;
        drawn.clear();
        onClient(() -> {
            Subtitles.extract(alex, far, 0);
            Subtitles.submit(far, new PoseStack(), collector, new CameraRenderState());
            return null;
        });
        // Past 64 blocks nothing is drawn.
        assertTrue(drawn.isEmpty());
    }
}
