// Stand-in for Minecraft's SpawnEggItem (the game cannot be had here): the item class this mod tells apart by type.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
}
