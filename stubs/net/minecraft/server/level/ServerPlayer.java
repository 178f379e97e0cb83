// Stand-in for Minecraft's ServerPlayer (the game cannot be had here): only the members this mod's code and tests need.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    /** Every action-bar message this player was sent, in order. */
    public final List<Component> actionBar = new ArrayList<>();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private GameType gameMode = GameType.SURVIVAL;
    /** Every payload sent to this player, as decoded on arrival. */
    public final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void sendOverlayMessage(Component message) {
        actionBar.add(message);
    }

    public boolean setGameMode(GameType gameMode) {
        boolean changed = this.gameMode != gameMode;
        this.gameMode = gameMode;
        return changed;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** Mixin target: the server player's own jump. */
    @Override
    protected void jumpFromGround() {
        super.jumpFromGround();
    }
}
