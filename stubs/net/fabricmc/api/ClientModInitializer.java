// Stand-in for the Fabric loader's ClientModInitializer (the loader cannot be had here): the "client" entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
