/*
 * Lists every challenge with a lowercase id that appears in network payloads and can be looked up
 * case-insensitively, translation keys for its name and description, and a chat color. A
 * hand-written conflict table says which challenges may not run together, and the static helpers
 * check a chosen set against it pair by pair. NONE conflicts with every other constant, so it can
 * only be chosen on its own.
 */
package de.obbenia.challengelibrary.challenge;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public enum ChallengeType {
    NONE("none", "challenge-library.challenge.none.name", "challenge-library.challenge.none.description", ChatFormatting.GRAY),
    ONE_INVENTORY_SLOT("one_inventory_slot", "challenge-library.challenge.one_inventory_slot.name",
            "challenge-library.challenge.one_inventory_slot.description", ChatFormatting.AQUA),
    NEW_CHUNK_RANDOM_MOB("new_chunk_random_mob", "challenge-library.challenge.new_chunk_random_mob.name",
            "challenge-library.challenge.new_chunk_random_mob.description", ChatFormatting.LIGHT_PURPLE),
    FIND_THE_ITEM_OR_DIE("find_the_item_or_die", "challenge-library.challenge.find_the_item_or_die.name",
            "challenge-library.challenge.find_the_item_or_die.description", ChatFormatting.GOLD),
    DONT_STOP_MOVING("dont_stop_moving", "challenge-library.challenge.dont_stop_moving.name",
            "challenge-library.challenge.dont_stop_moving.description", ChatFormatting.RED),
    BLOCK_DROP_RANDOMIZER("block_drop_randomizer", "challenge-library.challenge.block_drop_randomizer.name",
            "challenge-library.challenge.block_drop_randomizer.description", ChatFormatting.GREEN),
    MOB_DROP_RANDOMIZER("mob_drop_randomizer", "challenge-library.challenge.mob_drop_randomizer.name",
            "challenge-library.challenge.mob_drop_randomizer.description", ChatFormatting.DARK_GREEN),
    NAME_TEXTURE_SHUFFLE("name_texture_shuffle", "challenge-library.challenge.name_texture_shuffle.name",
            "challenge-library.challenge.name_texture_shuffle.description", ChatFormatting.YELLOW),
    CHANGING_GRAVITY("changing_gravity", "challenge-library.challenge.changing_gravity.name",
            "challenge-library.challenge.changing_gravity.description", ChatFormatting.BLUE),
    NO_JUMPING("no_jumping", "challenge-library.challenge.no_jumping.name",
            "challenge-library.challenge.no_jumping.description", ChatFormatting.WHITE),
    ULTRA_FOG("ultra_fog", "challenge-library.challenge.ultra_fog.name",
            "challenge-library.challenge.ultra_fog.description", ChatFormatting.DARK_GRAY),
    ULTRA_HARDCORE("ultra_hardcore", "challenge-library.challenge.ultra_hardcore.name",
            "challenge-library.challenge.ultra_hardcore.description", ChatFormatting.DARK_RED),
    BLOCK_COOLDOWN("block_cooldown", "challenge-library.challenge.block_cooldown.name",
            "challenge-library.challenge.block_cooldown.description", ChatFormatting.DARK_AQUA),
    NO_TOOLS("no_tools", "challenge-library.challenge.no_tools.name",
            "challenge-library.challenge.no_tools.description", ChatFormatting.DARK_PURPLE),
    HIGHER_LEVEL_BIGGER_BORDER("higher_level_bigger_border", "challenge-library.challenge.higher_level_bigger_border.name",
            "challenge-library.challenge.higher_level_bigger_border.description", ChatFormatting.DARK_BLUE),
    NETHER_START("nether_start", "challenge-library.challenge.nether_start.name",
            "challenge-library.challenge.nether_start.description", ChatFormatting.DARK_RED);

    /**
     * id must stay free of commas, because payloads join several ids with commas and split them
     * apart again on that character.
     */
    private final String id;
    private final String displayNameKey;
    private final String descriptionKey;
    private final ChatFormatting color;

    ChallengeType(String id, String displayNameKey, String descriptionKey, ChatFormatting color) {
        this.id = id;
        this.displayNameKey = displayNameKey;
        this.descriptionKey = descriptionKey;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public ChatFormatting color() {
        return color;
    }

    /**
     * Only the translation key is used here; callers that want the color apply color() themselves.
     */
    public Component displayNameComponent() {
        return Component.translatable(displayNameKey);
    }

    /**
     * The description is always styled gray, whatever the challenge's own color.
     */
    public Component descriptionComponent() {
        return Component.translatable(descriptionKey).withStyle(ChatFormatting.GRAY);
    }

    /**
     * The switch expression has no default, so adding a constant without its own case is a compile
     * error. Each call builds a new EnumSet, so callers may change the result. The table is
     * written symmetrically: for example, BLOCK_DROP_RANDOMIZER lists FIND_THE_ITEM_OR_DIE and the
     * reverse entry is also present.
     */
    public Set<ChallengeType> getConflicts() {
        return switch (this) {
            case NONE ->
                    EnumSet.of(ONE_INVENTORY_SLOT, NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE,
                            DONT_STOP_MOVING, BLOCK_DROP_RANDOMIZER, MOB_DROP_RANDOMIZER, NAME_TEXTURE_SHUFFLE, CHANGING_GRAVITY,
                            NO_JUMPING, ULTRA_FOG, ULTRA_HARDCORE, BLOCK_COOLDOWN, NO_TOOLS, HIGHER_LEVEL_BIGGER_BORDER, NETHER_START);
            case ONE_INVENTORY_SLOT -> EnumSet.of(NONE);
            case NEW_CHUNK_RANDOM_MOB -> EnumSet.of(NONE, FIND_THE_ITEM_OR_DIE, HIGHER_LEVEL_BIGGER_BORDER);
            case FIND_THE_ITEM_OR_DIE -> EnumSet.of(NONE, NEW_CHUNK_RANDOM_MOB, BLOCK_DROP_RANDOMIZER, MOB_DROP_RANDOMIZER, HIGHER_LEVEL_BIGGER_BORDER);
            case DONT_STOP_MOVING -> EnumSet.of(NONE);
            case BLOCK_DROP_RANDOMIZER -> EnumSet.of(NONE, FIND_THE_ITEM_OR_DIE);
            case MOB_DROP_RANDOMIZER -> EnumSet.of(NONE, FIND_THE_ITEM_OR_DIE);
            case NAME_TEXTURE_SHUFFLE -> EnumSet.of(NONE);
            case CHANGING_GRAVITY -> EnumSet.of(NONE);
            case NO_JUMPING -> EnumSet.of(NONE);
            case ULTRA_FOG -> EnumSet.of(NONE);
            case ULTRA_HARDCORE -> EnumSet.of(NONE);
            case BLOCK_COOLDOWN -> EnumSet.of(NONE);
            case NO_TOOLS -> EnumSet.of(NONE);
            case HIGHER_LEVEL_BIGGER_BORDER ->
                   EnumSet.of(NONE, NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE);
            case NETHER_START -> EnumSet.of(NONE);
        };
    }

    /**
     * Checks every ordered pair, so a conflict listed on only one side would still be caught. An
     * empty or single-element set is always compatible; {FIND_THE_ITEM_OR_DIE,
     * BLOCK_DROP_RANDOMIZER} returns false.
     */
    public static boolean areCompatible(Set<ChallengeType> challenges) {
        for (ChallengeType challenge : challenges) {
            for (ChallengeType other : challenges) {
                if (challenge != other && challenge.getConflicts().contains(other)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses the same pair scan as areCompatible but returns the first clashing pair in iteration
     * order, or null when the set is compatible, so callers can name both challenges.
     */
    public static ChallengeType[] findConflict(Set<ChallengeType> challenges) {
        for (ChallengeType challenge : challenges) {
            for (ChallengeType other : challenges) {
                if (challenge != other && challenge.getConflicts().contains(other)) {
                    return new ChallengeType[] { challenge, other };
                }
            }
        }
        return null;
    }

    /**
     * Matching ignores case, so "NO_JUMPING" finds NO_JUMPING; an unknown or null id returns null,
     * because equalsIgnoreCase is false for null.
     */
    public static ChallengeType fromId(String id) {
        for (ChallengeType value : values()) {
            if (value.id.equalsIgnoreCase(id)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The list follows declaration order and therefore starts with "none".
     */
    public static List<String> ids() {
        return Arrays.stream(values())
                .map(ChallengeType::id)
                .toList();
    }
}
