// Stand-in for Minecraft's AdvancementHolder (the game cannot be had here): an advancement id and its criteria.
package net.minecraft.advancements;

import java.util.Set;
import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Set<String> criteria) {
}
