// Stand-in for the Fabric loader's EnvType (the loader cannot be had here): the two sides of the game.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
