// Stand-in for Minecraft's AdvancementProgress (the game cannot be had here): which criteria a player has completed.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final AdvancementHolder advancement;
    private final Set<String> completed = new HashSet<>();

    public AdvancementProgress(AdvancementHolder advancement) {
        this.advancement = advancement;
    }

    public boolean isDone() {
        return !advancement.criteria().isEmpty() && completed.containsAll(advancement.criteria());
    }

    /** Completes one of the advancement's criteria; false when it is not one of them or was already done. */
    public boolean grantProgress(String criterion) {
        return advancement.criteria().contains(criterion) && completed.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return completed.remove(criterion);
    }

    /** A copy, so callers may revoke while walking it. */
    public Iterable<String> getCompletedCriteria() {
        return List.copyOf(completed);
    }
}
