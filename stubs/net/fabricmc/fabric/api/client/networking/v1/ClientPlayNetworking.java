// Stand-in for Fabric API's ClientPlayNetworking (the API cannot be had here): where server payloads arrive on the client.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type, handler);
    }

    /** Client to server: the payload goes to the server player at the other end of the local player's connection. */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client == null ? null : client.player;
        if (player == null) {
            throw new IllegalStateException("Cannot send a payload while not in a world");
        }
        ServerPlayNetworking.deliver(player.connection.serverPlayer(), player.connection.server(), payload);
    }

    /** True in a world whose server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null && ServerPlayNetworking.getGlobalReceivers().contains(type);
    }

    /** Called by the server stand-in for each payload it sends (already through its codec); runs the client receiver
     * for its type when the payload is meant for the local player. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer to, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (client != null && client.player != null && client.player.connection.serverPlayer() == to && handler != null) {
            handler.receive(payload, new Context(client));
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
