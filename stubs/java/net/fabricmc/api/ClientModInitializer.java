// Stand-in for Fabric Loader's ClientModInitializer (Fabric can't be had here).
package net.fabricmc.api;

/** The client entrypoint of a mod. */
public interface ClientModInitializer {
    void onInitializeClient();
}
