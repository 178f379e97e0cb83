// Stand-in for Mojang's InputConstants (blaze3d cannot be had here): the GLFW key codes this mod and the host use.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_O = 79;
}
