// Stand-in for Minecraft's FlintAndSteelItem (the game cannot be had here): the item class this mod tells apart by type.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
}
