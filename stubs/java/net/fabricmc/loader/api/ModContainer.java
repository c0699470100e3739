// Stand-in for Fabric Loader's ModContainer, ModMetadata and Version (Fabric can't be had here).
package net.fabricmc.loader.api;

/** A loaded mod and what its fabric.mod.json says. */
public record ModContainer(Metadata getMetadata) {
    public record Metadata(String getId, Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
