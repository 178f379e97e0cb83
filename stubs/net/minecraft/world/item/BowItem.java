// Stand-in for Minecraft's BowItem (the game cannot be had here): the item class this mod tells apart by type.
package net.minecraft.world.item;

public class BowItem extends Item {
}
