// Stand-in for Minecraft's ShearsItem (the game cannot be had here): the item class this mod tells apart by type.
package net.minecraft.world.item;

public class ShearsItem extends Item {
}
