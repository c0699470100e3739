// Stand-in for Minecraft's CameraRenderState (Minecraft can't be had here).
package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

/** The camera for this frame. */
public class CameraRenderState {
    public Quaternionf orientation = new Quaternionf();
}
