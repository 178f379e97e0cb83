// Stand-in for the Fabric loader's ModInitializer (the loader cannot be had here): the common entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
