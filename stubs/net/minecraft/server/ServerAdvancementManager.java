// Stand-in for Minecraft's ServerAdvancementManager (the game cannot be had here): the advancements by id.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    /** Holds the one vanilla advancement this mod names. */
    public ServerAdvancementManager() {
        Identifier killDragon = Identifier.parse("minecraft:end/kill_dragon");
        advancements.put(killDragon, new AdvancementHolder(killDragon, Set.of("killed_dragon")));
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
