/*
 * Checks ChallengeType's static rules for which challenges may be combined, and fromId's lookup of
 * an id string.
 */
package de.obbenia.challengelibrary.challenge;

import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class ChallengeTypeTest {
    @Test
    void conflictingPairsCannotBeCombinedAndEverythingElseCan() {
        // The pairs that must not combine, NONE with any real challenge among them.
        ChallengeType[][] conflicts = {
            {NONE, NO_JUMPING}, {NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE}, {NEW_CHUNK_RANDOM_MOB, HIGHER_LEVEL_BIGGER_BORDER},
            {FIND_THE_ITEM_OR_DIE, BLOCK_DROP_RANDOMIZER}, {FIND_THE_ITEM_OR_DIE, MOB_DROP_RANDOMIZER},
            {FIND_THE_ITEM_OR_DIE, HIGHER_LEVEL_BIGGER_BORDER}};
        for (ChallengeType[] pair : conflicts) {
            assertFalse(areCompatible(EnumSet.of(pair[0], pair[1])), pair[0] + "/" + pair[1]);
        }
        // All types except NONE and two conflicting ones combine, which shows that no conflicts
        // exist beyond the listed pairs.
        assertTrue(areCompatible(EnumSet.complementOf(EnumSet.of(NONE, FIND_THE_ITEM_OR_DIE, HIGHER_LEVEL_BIGGER_BORDER))));
        assertNull(findConflict(EnumSet.complementOf(EnumSet.of(NONE, FIND_THE_ITEM_OR_DIE, NEW_CHUNK_RANDOM_MOB))));
        // findConflict returns the first conflicting pair it finds, in the order shown, or null
        // when there is none.
        assertArrayEquals(new ChallengeType[] {NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE},
                findConflict(EnumSet.of(NO_JUMPING, NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE)));
    }

    @Test
    void fromIdIgnoresCaseAndReturnsNullForUnknown() {
        // The lookup ignores case, and an unknown id returns null rather than throwing.
        assertEquals(NO_JUMPING, fromId("No_Jumping"));
        assertNull(fromId("no_such_challenge"));
    }
}
