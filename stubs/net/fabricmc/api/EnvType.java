// Stand-in for the Fabric loader's EnvType (the loader cannot be had here): the client side, the one this mod marks.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
