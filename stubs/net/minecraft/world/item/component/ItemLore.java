// Stand-in for Minecraft's ItemLore (the game cannot be had here): the lore lines under an item's name.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
