/*
 * Defines the custom play-phase packets that carry challenge state between server and client, plus
 * static helpers that send the server-to-client ones to a single player. Each payload is a record
 * with a fixed identifier, and its codec pairs a private write method with a static read method
 * that must consume fields in exactly the order they were written. Sets of challenges travel as
 * one comma-joined string of ChallengeType ids, and the ids() helpers on the receiving side split
 * it back into a list. registerPayloads has to run before any of these packets is sent or
 * received, because Fabric resolves each payload's codec through the type registered there.
 */
package de.obbenia.challengelibrary.challenge;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ChallengeNetworking {
    private ChallengeNetworking() {
    }

    /**
     * Registers four clientbound payloads (server to client) and five serverbound ones (client to
     * server); a payload sent in a direction it was not registered for has no codec on that
     * channel.
     */
    public static void registerPayloads() {
        PayloadTypeRegistry.clientboundPlay().register(FindItemTargetPayload.TYPE, FindItemTargetPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChallengeStatePayload.TYPE, ChallengeStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShowDescriptionPayload.TYPE, ShowDescriptionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ManualTimerControlPayload.TYPE, ManualTimerControlPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectChallengesPayload.TYPE, SelectChallengesPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetHigherLevelBorderIncreasePayload.TYPE, SetHigherLevelBorderIncreasePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetSharedDeathEnabledPayload.TYPE, SetSharedDeathEnabledPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectRandomChallengesPayload.TYPE, SelectRandomChallengesPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectChallengePayload.TYPE, SelectChallengePayload.CODEC);
    }

    /**
     * A missing target is signalled with hasTarget false and an empty id rather than a null
     * string, because writeUtf cannot encode null.
     */
    public static void sendFindItemTarget(ServerPlayer player, Item item) {
        if (item == null || item == Items.AIR) {
            ServerPlayNetworking.send(player, new FindItemTargetPayload(false, ""));
            return;
        }
        // The registry key turns the item into its namespaced id, for example "minecraft:diamond",
        // which the client can look up again in the same registry.
        Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
        ServerPlayNetworking.send(player, new FindItemTargetPayload(true, itemId.toString()));
    }

    /**
     * Only packs the arguments through ChallengeStatePayload.of, so the id joining happens in one
     * place.
     */
    public static void sendChallengeState(ServerPlayer player, boolean started, Set<ChallengeType> challenges, boolean canOpenMenu, boolean uhcFailed, long startWorldTick, boolean randomActive) {
        ServerPlayNetworking.send(player, ChallengeStatePayload.of(started, challenges, canOpenMenu, uhcFailed, startWorldTick, randomActive));
    }

    /**
     * Only the challenge's string id is sent; the client has to map it back with
     * ChallengeType.fromId.
     */
    public static void sendShowDescription(ServerPlayer player, ChallengeType type) {
        ServerPlayNetworking.send(player, new ShowDescriptionPayload(type.id()));
    }

    public static void sendManualTimerControl(ServerPlayer player, boolean start) {
        ServerPlayNetworking.send(player, new ManualTimerControlPayload(start));
    }

    /**
     * itemId is meaningful only when hasTarget is true; otherwise it is the empty string set by
     * sendFindItemTarget.
     */
    public record FindItemTargetPayload(boolean hasTarget, String itemId) implements CustomPacketPayload {
        public static final Type<FindItemTargetPayload> TYPE = new Type<>(Identifier.parse("challenge-library:find_item_target"));
        /**
         * The codec combines the instance writer with the static reader, so adding a field means
         * changing both methods in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FindItemTargetPayload> CODEC =
                CustomPacketPayload.codec(FindItemTargetPayload::write, FindItemTargetPayload::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(hasTarget);
            // The id is capped at 128 characters on both ends, and a longer string makes the write
            // fail instead of being cut short.
            buffer.writeUtf(itemId, 128);
        }

        private static FindItemTargetPayload read(RegistryFriendlyByteBuf buffer) {
            boolean hasTarget = buffer.readBoolean();
            String itemId = buffer.readUtf(128);
            return new FindItemTargetPayload(hasTarget, itemId);
        }
    }

    /**
     * challengeIds holds the active challenges as one comma-separated id string, and
     * startWorldTick carries the world tick value supplied by the caller.
     */
    public record ChallengeStatePayload(boolean started, String challengeIds, boolean canOpenMenu, boolean uhcFailed, long startWorldTick, boolean randomActive) implements CustomPacketPayload {
        public static final Type<ChallengeStatePayload> TYPE = new Type<>(Identifier.parse("challenge-library:challenge_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChallengeStatePayload> CODEC =
                CustomPacketPayload.codec(ChallengeStatePayload::write, ChallengeStatePayload::read);

        /**
         * Joins ids in the set's iteration order, so {ONE_INVENTORY_SLOT, NO_JUMPING} becomes
         * "one_inventory_slot,no_jumping" and an empty set becomes "".
         */
        public static ChallengeStatePayload of(boolean started, Set<ChallengeType> challenges, boolean canOpenMenu, boolean uhcFailed, long startWorldTick, boolean randomActive) {
            String ids = String.join(",", challenges.stream().map(ChallengeType::id).toList());
            return new ChallengeStatePayload(started, ids, canOpenMenu, uhcFailed, startWorldTick, randomActive);
        }

        /**
         * The blank check turns an empty or null id string into an empty list; splitting ""
         * directly would yield a one-element list holding "".
         */
        public List<String> ids() {
            if (challengeIds == null || challengeIds.isBlank()) {
                return List.of();
            }
            // Arrays.asList gives a fixed-size list backed by the split array, so callers cannot
            // add or remove entries.
            return Arrays.asList(challengeIds.split(","));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The field order written here is boolean, string, boolean, boolean, long, boolean, and
         * read must follow it exactly or every later field is misread.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(started);
            // 512 characters bounds the joined list; with ids of up to about 26 characters, all
            // sixteen challenges fit well within it.
            buffer.writeUtf(challengeIds, 512);
            buffer.writeBoolean(canOpenMenu);
            buffer.writeBoolean(uhcFailed);
            buffer.writeLong(startWorldTick);
            buffer.writeBoolean(randomActive);
        }

        private static ChallengeStatePayload read(RegistryFriendlyByteBuf buffer) {
            // Java evaluates constructor arguments left to right, which is what keeps these reads
            // in the same order as write.
            return new ChallengeStatePayload(buffer.readBoolean(), buffer.readUtf(512), buffer.readBoolean(), buffer.readBoolean(), buffer.readLong(), buffer.readBoolean());
        }
    }

    public record ShowDescriptionPayload(String challengeId) implements CustomPacketPayload {
        public static final Type<ShowDescriptionPayload> TYPE = new Type<>(Identifier.parse("challenge-library:show_description"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ShowDescriptionPayload> CODEC =
                CustomPacketPayload.codec(ShowDescriptionPayload::write, ShowDescriptionPayload::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            // Same 128-character cap as the item id, applied to a single challenge id.
            buffer.writeUtf(challengeId, 128);
        }

        private static ShowDescriptionPayload read(RegistryFriendlyByteBuf buffer) {
            return new ShowDescriptionPayload(buffer.readUtf(128));
        }
    }

    /**
     * start tells the client whether to start or stop its manual timer.
     */
    public record ManualTimerControlPayload(boolean start) implements CustomPacketPayload {
        public static final Type<ManualTimerControlPayload> TYPE = new Type<>(Identifier.parse("challenge-library:manual_timer_control"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ManualTimerControlPayload> CODEC =
                CustomPacketPayload.codec(ManualTimerControlPayload::write, ManualTimerControlPayload::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(start);
        }

        private static ManualTimerControlPayload read(RegistryFriendlyByteBuf buffer) {
            return new ManualTimerControlPayload(buffer.readBoolean());
        }
    }

    /**
     * Carries the client's chosen set of challenges in the same comma-joined form as
     * ChallengeStatePayload.
     */
    public record SelectChallengesPayload(String challengeIds) implements CustomPacketPayload {
        public static final Type<SelectChallengesPayload> TYPE = new Type<>(Identifier.parse("challenge-library:select_challenges"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SelectChallengesPayload> CODEC =
                CustomPacketPayload.codec(SelectChallengesPayload::write, SelectChallengesPayload::read);

        public static SelectChallengesPayload of(Set<ChallengeType> challenges) {
            String ids = String.join(",", challenges.stream().map(ChallengeType::id).toList());
            return new SelectChallengesPayload(ids);
        }

        public List<String> ids() {
            // Unlike the other ids() helpers there is no blank check here, so an empty string
            // comes back as a list containing one empty string.
            return Arrays.asList(challengeIds.split(","));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(challengeIds, 512);
        }

        private static SelectChallengesPayload read(RegistryFriendlyByteBuf buffer) {
            return new SelectChallengesPayload(buffer.readUtf(512));
        }
    }

    public record SetHigherLevelBorderIncreasePayload(int increase) implements CustomPacketPayload {
        public static final Type<SetHigherLevelBorderIncreasePayload> TYPE = new Type<>(Identifier.parse("challenge-library:set_higher_border_increase"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetHigherLevelBorderIncreasePayload> CODEC =
                CustomPacketPayload.codec(SetHigherLevelBorderIncreasePayload::write, SetHigherLevelBorderIncreasePayload::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            // writeInt uses a fixed four bytes, so negative or very large values pass through
            // unchanged.
            buffer.writeInt(increase);
        }

        private static SetHigherLevelBorderIncreasePayload read(RegistryFriendlyByteBuf buffer) {
            return new SetHigherLevelBorderIncreasePayload(buffer.readInt());
        }
    }

    public record SetSharedDeathEnabledPayload(boolean enabled) implements CustomPacketPayload {
        public static final Type<SetSharedDeathEnabledPayload> TYPE = new Type<>(Identifier.parse("challenge-library:set_shared_death_enabled"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetSharedDeathEnabledPayload> CODEC =
                CustomPacketPayload.codec(SetSharedDeathEnabledPayload::write, SetSharedDeathEnabledPayload::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(enabled);
        }

        private static SetSharedDeathEnabledPayload read(RegistryFriendlyByteBuf buffer) {
            return new SetSharedDeathEnabledPayload(buffer.readBoolean());
        }
    }

    /**
     * Names a single challenge by id, unlike SelectChallengesPayload, which carries a whole set.
     */
    public record SelectChallengePayload(String challengeId) implements CustomPacketPayload {
        public static final Type<SelectChallengePayload> TYPE = new Type<>(Identifier.parse("challenge-library:select_challenge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SelectChallengePayload> CODEC =
                CustomPacketPayload.codec(SelectChallengePayload::write, SelectChallengePayload::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(challengeId, 128);
        }

        private static SelectChallengePayload read(RegistryFriendlyByteBuf buffer) {
            return new SelectChallengePayload(buffer.readUtf(128));
        }
    }

    /**
     * Carries the pool of challenges to draw from at random, the interval in minutes between draws
     * and whether random mode is switched on.
     */
    public record SelectRandomChallengesPayload(String challengeIds, int intervalMinutes, boolean active) implements CustomPacketPayload {

        public static final Type<SelectRandomChallengesPayload> TYPE = new Type<>(Identifier.parse("challenge-library:select_random_challenges"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SelectRandomChallengesPayload> CODEC = CustomPacketPayload.codec(SelectRandomChallengesPayload::write, SelectRandomChallengesPayload::read);

        /**
         * Builds the pool string the same way as the other of methods, so an empty pool is sent as
         * "" and read back as an empty list.
         */
        public static SelectRandomChallengesPayload of(Set<ChallengeType> pool, int intervalMinutes, boolean active) {
            String ids = String.join(",", pool.stream().map(ChallengeType::id).toList());
            return new SelectRandomChallengesPayload(ids, intervalMinutes, active);
        }

        public List<String> ids() {
            if (challengeIds == null || challengeIds.isBlank()) return List.of();
            return Arrays.asList(challengeIds.split(","));
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        private void write(RegistryFriendlyByteBuf buf) {
            // Order here is string, int, boolean, matching read below.
            buf.writeUtf(challengeIds, 512);
            buf.writeInt(intervalMinutes);
            buf.writeBoolean(active);
        }

        private static SelectRandomChallengesPayload read(RegistryFriendlyByteBuf buf) {
            return new SelectRandomChallengesPayload(buf.readUtf(512), buf.readInt(), buf.readBoolean());
        }
    }

}
