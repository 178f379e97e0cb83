// Stand-in for Minecraft's DataComponentType (the game cannot be had here): the key of one kind of item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
