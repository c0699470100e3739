package com.solvalio.voicetranscribe.subtitle;

import com.solvalio.voicetranscribe.config.VtConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.phys.Vec3;

/**
 * Draws spoken lines above the heads of entities that are being rendered, as centered text at
 * their name-tag anchor, or falls back to the action bar for speakers out of sight.
 *
 * <p>Text is added when speech arrives and retired by the wall-clock board, never by counting
 * frames or ticks. The extract phase stores what to draw in the {@link EntityRenderState}; the
 * submit phase only draws it.
 */
public final class Subtitles {
    /** Caption wrap width in pixels. */
    public static final int WRAP_PX = 180;
    private static final int LINE_H = 10;
    /** How recently an entity must have been rendered to count as visible. */
    private static final long SEEN_MS = 500;
    /**
     * 64 blocks, squared to match distanceToCameraSq.
     */
    private static final double MAX_DIST_SQ = 64.0 * 64.0;
    /** Whispers are drawn smaller and grey. */
    private static final float WHISPER_SCALE = 0.85f;
    private static final int WHISPER_RGB = 0xC8C8C8;

    private static final RenderStateDataKey<Overhead> KEY =
            RenderStateDataKey.create(() -> "emma_voice_transcribe:subtitles");

    private static final SubtitleBoard board = new SubtitleBoard();
    /**
     * Written by extract, read by show. A speaker counts as visible only if it was rendered within
     * SEEN_MS.
     */
    private static final Map<UUID, Long> lastSeen = new HashMap<>();
    private static VtConfig config = new VtConfig();
    private static long lastPrune;
    private static int actionBarShown;

    /** Extracted per-entity data the submit phase draws from, so no world query happens there. */
    private record Overhead(List<SubtitleBoard.Line> lines, Vec3 anchor, boolean discrete, long nowMs) {
    }

    private Subtitles() {
    }

    public static void configure(VtConfig c) {
        config = c;
        // Turning captions off drops stored text so it doesn't reappear when they are turned back
        // on.
        if (!active()) {
            board.clear();
            lastSeen.clear();
        }
    }

    private static boolean active() {
        return config.enabled && config.showSubtitles;
    }

    /**
     * Routes a transcribed line overhead, to the action bar, or nowhere. Its lifetime then lives in
     * the board.
     */
    public static void show(UUID speaker, String name, int nameColor, String text, boolean whisper) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        boolean self = mc.player != null && mc.player.getUUID().equals(speaker);
        Long seen = lastSeen.get(speaker);
        boolean visible = seen != null && now - seen <= SEEN_MS;
        switch (SubtitleBoard.choose(config.showSubtitles, config.subtitleOffscreen, self, visible)) {
            case OVERHEAD -> {
                // The whisper tag is wrapped with the text so it counts toward the width. The
                // lifetime is computed from the text without the tag.
                String shown = whisper ? "(whisper) " + text : text;
                board.add(speaker, SubtitleBoard.wrap(shown, WRAP_PX, mc.font::width), whisper,
                        now, SubtitleBoard.durationMs(config.subtitleSeconds, text));
            }
            case ACTION_BAR -> {
                actionBarShown++;
                // Leaves a 40 px margin from the screen width.
                mc.gui.hud.setOverlayMessage(actionBarLine(mc.font, name, nameColor, text, whisper,
                        mc.getWindow().getGuiScaledWidth() - 40), false);
            }
            case NONE -> { }
        }
    }

    /**
     * One-line action-bar caption: the coloured name, an optional whisper tag, then the text
     * trimmed with an ellipsis to fit {@code maxPx}.
     */
    private static Component actionBarLine(Font font, String name, int nameColor,
                                           String text, boolean whisper, int maxPx) {
        MutableComponent line = Component.literal(name).withStyle(s -> s.withColor(TextColor.fromRgb(nameColor)));
        if (whisper) {
            line.append(Component.literal(" (whisper)").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // Plain-text copy of the styled prefix, used only to measure its width.
        String head = name + (whisper ? " (whisper)" : "") + ": ";
        String body = text;
        // The body keeps at least 40 px even when the name is very long.
        int room = Math.max(40, maxPx - font.width(head));
        if (font.width(body) > room) {
            // Room for the ellipsis is reserved before cutting, so the result still fits.
            body = font.plainSubstrByWidth(body, room - font.width("\u2026")) + "\u2026";
        }
        MutableComponent rest = Component.literal(": " + body);
        rest.withStyle(whisper ? new ChatFormatting[]{ChatFormatting.GRAY, ChatFormatting.ITALIC}
                : new ChatFormatting[]{ChatFormatting.WHITE});
        return line.append(rest);
    }

    /** Client tick: at most once a second, expire finished text and forget entities not seen lately. */
    public static void tick(long nowMs) {
        // Pruning runs at most once a second, whatever the tick rate.
        if (nowMs - lastPrune < 1000) {
            return;
        }
        lastPrune = nowMs;
        board.prune(nowMs);
        // Entities not rendered for 5 s are forgotten.
        lastSeen.values().removeIf(t -> nowMs - t > 5000);
    }

    public static int actionBarShown() {
        return actionBarShown;
    }

    public static int speakers() {
        return board.speakers();
    }

    /** Forgets all subtitles and seen entities. */
    public static void clear() {
        board.clear();
        lastSeen.clear();
    }

    /**
     * Extract phase: marks the entity as seen and records the anchor and lines to draw for it, or
     * nothing.
     */
    public static void extract(Entity entity, EntityRenderState state, float partialTicks) {
        // Cleared first, so every early return leaves no lines from an earlier extract.
        state.setData(KEY, null);
        if (!active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (entity == mc.player || entity.isInvisible()) {
            return;
        }
        if (state.distanceToCameraSq > MAX_DIST_SQ) {
            return;
        }
        UUID id = entity.getUUID();
        long now = System.currentTimeMillis();
        // Marked seen even without text, because show() uses this to choose overhead or action
        // bar.
        lastSeen.put(id, now);
        if (!board.has(id)) {
            return;
        }
        List<SubtitleBoard.Line> lines = board.lines(id, now, config.subtitleMaxLines);
        if (lines.isEmpty()) {
            return;
        }
        // Falls back to the bounding-box top when there is no name-tag attachment.
        Vec3 anchor = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTicks));
        if (anchor == null) {
            anchor = new Vec3(0, entity.getBbHeight(), 0);
        }
        // Raise the text when a score line is drawn with the name tag.
        if (state.scoreText != null) {
            anchor = anchor.add(0, 0.25875, 0);
        }
        // The extract time is stored so submit fades against it without reading the clock.
        state.setData(KEY, new Overhead(lines, anchor, entity.isDiscrete(), now));
    }

    /** Submit phase: draws what {@link #extract} computed. Reads no world state. */
    public static void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector out, CameraRenderState camera) {
        Overhead o = state.getData(KEY);
        if (o == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float bgOpacity = mc.options.getBackgroundOpacity(0.25f);
        // subtitleScale is a percentage. At 100 this is 0.025 units per pixel.
        float base = 0.025f * config.subtitleScale / 100f;
        // Packed full block and sky light, so captions stay bright in the dark.
        int light = 0x00F0_00F0;

        poseStack.pushPose();
        poseStack.translate(o.anchor().x, o.anchor().y + 0.5, o.anchor().z);
        poseStack.rotate(camera.orientation);
        // Negative y turns text coordinates, which grow downward, into world up.
        poseStack.scale(base, -base, base);

        float y = -1f;
        List<SubtitleBoard.Line> lines = o.lines();
        // The newest line is drawn lowest and older lines stack above it.
        for (int i = lines.size() - 1; i >= 0; i--) {
            SubtitleBoard.Line line = lines.get(i);
            float alpha = line.alpha(o.nowMs());
            float s = line.whisper() ? WHISPER_SCALE : 1.0f;
            // Advanced before the skip, so a faded line keeps its slot and the others don't jump.
            y -= LINE_H * s;
            if (alpha < 0.05f) {
                continue;
            }
            Component text = line.whisper()
                    ? Component.literal(line.text()).withStyle(ChatFormatting.ITALIC)
                    : Component.literal(line.text());
            int rgb = line.whisper() ? WHISPER_RGB : 0xFFFFFF;
            float x = -font.width(text) / 2f;

            poseStack.pushPose();
            poseStack.translate(0, y, 0);
            poseStack.scale(s, s, s);
            // Text and backdrop fade together.
            int bg = ARGB.color(Math.round(255 * bgOpacity * alpha), 0);
            // Alpha for the see-through pass is at least half of full. With bgOpacity 0.25 it is
            // 0.5, about 128 at alpha 1.
            int dim = ARGB.color(Math.round(255 * Math.max((bgOpacity + 0.75f) * 0.5f, 0.5f) * alpha), rgb);
            int full = ARGB.color(Math.round(255 * alpha), rgb);
            if (o.discrete()) {
                // Sneaking: no see-through pass, like the name tag of a crouched player.
                out.submitText(poseStack, x, 0, text.getVisualOrderText(), false, Font.DisplayMode.NORMAL, light, dim, bg, 0);
            } else {
                // The dim pass with backdrop shows through terrain. The full-colour pass below
                // draws over it where the text is in direct view.
                out.submitText(poseStack, x, 0, text.getVisualOrderText(), false, Font.DisplayMode.SEE_THROUGH, light, dim, bg, 0);
                out.submitText(poseStack, x, 0, text.getVisualOrderText(), false, Font.DisplayMode.NORMAL, light, full, 0, 0);
            }
            poseStack.popPose();
        }
        poseStack.popPose();
    }
}
