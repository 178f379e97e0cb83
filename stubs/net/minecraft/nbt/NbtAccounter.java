// Stand-in for Minecraft's NbtAccounter (the game cannot be had here): a read budget; here never limited.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
