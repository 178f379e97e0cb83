package de.obbenia.challengelibrary.challenge;

import static de.obbenia.challengelibrary.challenge.ChallengeType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class ChallengeTypeTest {
    @Test
    void conflictTableDecidesCompatibility() {
        for (ChallengeType a : values()) {
            for (ChallengeType b : values()) {
                if (a == b) continue;
                boolean conflict = a.getConflicts().contains(b);
                assertEquals(conflict, b.getConflicts().contains(a), a + "/" + b);
                assertEquals(!conflict, areCompatible(EnumSet.of(a, b)), a + "/" + b);
                assertEquals(!conflict, findConflict(EnumSet.of(a, b)) == null, a + "/" + b);
                if (a == NONE) assertTrue(conflict, "NONE with " + b);
            }
        }
        assertTrue(areCompatible(EnumSet.of(NO_JUMPING, ULTRA_FOG, BLOCK_COOLDOWN)));
        assertArrayEquals(new ChallengeType[] {NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE},
                findConflict(EnumSet.of(NO_JUMPING, NEW_CHUNK_RANDOM_MOB, FIND_THE_ITEM_OR_DIE)));
    }

    @Test
    void fromIdIgnoresCaseAndReturnsNullForUnknown() {
        assertEquals(NO_JUMPING, fromId("No_Jumping"));
        assertNull(fromId("no_such_challenge"));
    }
}
