/*
 * Routes each rendered entity through the overhead subtitle code in two steps. After the vanilla
 * extract step fills the render state, Subtitles.extract sees the entity and that state. After the
 * vanilla submit step queues its draws, Subtitles.submit adds the subtitle lines from the same
 * state.
 */
package com.solvalio.voicetranscribe.mixin;

import com.solvalio.voicetranscribe.subtitle.Subtitles;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every rendered entity to the overhead subtitles: extract marks it seen, submit draws its lines. */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    /**
     * Injecting at TAIL runs after the vanilla body has filled the render state, so Subtitles sees
     * finished values such as the camera distance.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void emma_voice_transcribe$extract(Entity entity, EntityRenderState state, float partialTick,
                                               CallbackInfo ci) {
        Subtitles.extract(entity, state, partialTick);
    }

    /**
     * Also at TAIL, so subtitle text is queued after the entity's own draws in the same collector.
     */
    @Inject(method = "submit", at = @At("TAIL"))
    private void emma_voice_transcribe$submit(EntityRenderState state, PoseStack poseStack,
                                              SubmitNodeCollector collector, CameraRenderState camera,
                                              CallbackInfo ci) {
        Subtitles.submit(state, poseStack, collector, camera);
    }
}
