// Stand-in for Minecraft's Identifier (Minecraft can't be had here).
package net.minecraft.resources;

/** A namespaced id such as {@code mod:path}. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
