/*
 * Receives decoded voice audio from Simple Voice Chat on the client and forwards each frame to the
 * shared collector. Each frame is tagged with its speaker, distance, whisper flag, channel label
 * and receive time. The three received-sound event kinds route through other(), and the local
 * microphone event routes through own(). Both reread the config on every frame, so setting changes
 * apply from the next frame on.
 */
package com.solvalio.voicetranscribe.voice;

import com.solvalio.voicetranscribe.VoiceTranscribeClient;
import com.solvalio.voicetranscribe.config.VtConfig;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

/** Simple Voice Chat plugin — hooks decoded, per-speaker audio frames. */
public final class TranscribeVoicechatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "emma_voice_transcribe";
    }

    @Override
    public void initialize(VoicechatApi api) {
        VoiceTranscribeClient.LOGGER.info("Hooked into Simple Voice Chat");
    }

    /**
     * Distance is passed as null for group and own-microphone frames, and whispering is always
     * false for group and locational sounds.
     */
    @Override
    public void registerEvents(EventRegistration registration) {
        // positional "proximity" voice from other players
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                e -> other(e.getEntityId(), e.getRawAudio(), e.getDistance(), e.isWhispering(), "proximity"));
        // group voice — non-positional
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                e -> other(e.getId(), e.getRawAudio(), null, false, "group"));
        // locational sounds
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                e -> other(e.getId(), e.getRawAudio(), e.getDistance(), false, "positional"));
        // the local player's own voice-chat microphone
        registration.registerEvent(ClientSoundEvent.class, this::own);
    }

    /** Another player's (or a static sound's) decoded voice frame. */
    private static void other(UUID speaker, short[] audio, Float distance, boolean whispering, String channel) {
        VtConfig cfg = VoiceTranscribeClient.config();
        // Frames with null audio are dropped silently.
        if (!cfg.enabled || !cfg.transcribeOthers || audio == null) return;
        // If every output (chat, subtitles, bot feed, JSONL log) is off, frames are dropped before
        // reaching the collector.
        if (!cfg.showInChat && !cfg.showSubtitles && !cfg.botFeed && !cfg.jsonlLog) return; // nothing will read the result
        // The mute check runs per speaker UUID, after the cheaper config checks.
        if (cfg.isMuted(speaker)) return;
        VoiceTranscribeClient.collector()
                .frame(speaker, audio, distance, whispering, channel, System.currentTimeMillis());
    }

    /** The local player's own voice-chat microphone. */
    private void own(ClientSoundEvent e) {
        VtConfig cfg = VoiceTranscribeClient.config();
        // Own-microphone audio is forwarded only in VOICE_CHAT mode; any other mode ignores this
        // event.
        if (!cfg.enabled || cfg.ownMicMode != VtConfig.OwnMicMode.VOICE_CHAT) return;
        UUID self = VoiceTranscribeClient.localPlayerId();
        short[] audio = e.getRawAudio();
        if (self == null || audio == null) return;
        // The own-microphone frame is a copy made with clone(), whereas other() hands over the
        // event's array itself.
        VoiceTranscribeClient.collector()
                .frame(self, audio.clone(), null, e.isWhispering(), "self", System.currentTimeMillis());
    }
}
