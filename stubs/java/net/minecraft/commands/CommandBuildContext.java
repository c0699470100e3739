// Stand-in for Minecraft's CommandBuildContext (Minecraft can't be had here).
package net.minecraft.commands;

/** Registry access for command arguments; the project's commands need none. */
public interface CommandBuildContext {
}
