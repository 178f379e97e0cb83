// Stand-in for Minecraft's BlockBehaviour (the game cannot be had here): holds getDrops, the member a mixin targets;
// only the Mixin loader would run it, so it drops nothing.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;

public abstract class BlockBehaviour {
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        return new ArrayList<>();
    }
}
