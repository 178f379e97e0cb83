package de.obbenia.challengelibrary.challenge;

import static de.obbenia.challengelibrary.challenge.ChallengeNetworking.*;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import java.util.EnumSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class ChallengeNetworkingTest {
    private static <T> void assertRoundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        assertEquals(payload, codec.decode(buffer));
    }

    @Test
    void eachPayloadSurvivesItsCodec() {
        assertRoundTrip(FindItemTargetPayload.CODEC, new FindItemTargetPayload(true, "minecraft:diamond"));
        assertRoundTrip(ChallengeStatePayload.CODEC,
                ChallengeStatePayload.of(true, EnumSet.allOf(ChallengeType.class), false, true, 1234567890123L, true));
        assertRoundTrip(ShowDescriptionPayload.CODEC, new ShowDescriptionPayload("no_tools"));
        assertRoundTrip(ManualTimerControlPayload.CODEC, new ManualTimerControlPayload(true));
        assertRoundTrip(SelectChallengesPayload.CODEC, SelectChallengesPayload.of(EnumSet.of(ChallengeType.NO_JUMPING, ChallengeType.ULTRA_FOG)));
        assertRoundTrip(SetHigherLevelBorderIncreasePayload.CODEC, new SetHigherLevelBorderIncreasePayload(-4));
        assertRoundTrip(SetSharedDeathEnabledPayload.CODEC, new SetSharedDeathEnabledPayload(true));
        assertRoundTrip(SelectChallengePayload.CODEC, new SelectChallengePayload("ultra_fog"));
        assertRoundTrip(SelectRandomChallengesPayload.CODEC, SelectRandomChallengesPayload.of(EnumSet.of(ChallengeType.NETHER_START), 10, true));
    }

    @Test
    void idListPastItsLimitIsRefusedOnRead() {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buffer.writeUtf("a".repeat(513), 1000);
        assertThrows(IllegalArgumentException.class, () -> SelectChallengesPayload.CODEC.decode(buffer));
    }
}
