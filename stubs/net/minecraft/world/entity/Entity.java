// Stand-in for Minecraft's Entity (the game cannot be had here): position, rotation, motion, level, id, tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game, where size, eye height and fluid contact depend on the entity type and the
 * fluid state, this stub gives every entity a fixed box and eye height and tests fluids by block.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private double fallDistance;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    /** Set when the motion changed on the server and must be sent to the client. */
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return type.getDescription();
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public ChunkPos chunkPosition() {
        BlockPos pos = blockPosition();
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** A 0.6 x 1.8 x 0.6 box standing on the position. */
    public AABB getBoundingBox() {
        // The game sizes the box from the entity type's dimensions; here every type gets the
        // player-sized box.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public double distanceToSqr(Vec3 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    public boolean isInWater() {
        return isInFluid(blockPosition(), FluidTags.WATER);
    }

    public boolean isInLava() {
        return isInFluid(blockPosition(), FluidTags.LAVA);
    }

    /** Eyes are 1.62 blocks above the feet. */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return isInFluid(new BlockPos((int) Math.floor(x), (int) Math.floor(y + 1.62), (int) Math.floor(z)), fluid);
    }

    /** Water and lava are the blocks of those names. */
    private boolean isInFluid(BlockPos pos, TagKey<Fluid> fluid) {
        // Only the block itself counts, so waterlogged blocks or flowing fluid states that the
        // game's fluid tags match give false here.
        Block block = level.getBlockState(pos).getBlock();
        return fluid == FluidTags.WATER ? block == Blocks.WATER : fluid == FluidTags.LAVA && block == Blocks.LAVA;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Unlike the game, this only sets the flag; the entity stays in its level.
     */
    public void discard() {
        removed = true;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    /** Moves to the transition's level, position, rotation and motion. */
    public Entity teleport(TeleportTransition transition) {
        // Unlike the game, which copies a non-player into the new level and returns the copy, this
        // moves the same entity and returns it.
        level = transition.newLevel();
        Vec3 pos = transition.position();
        snapTo(pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        Vec3 motion = transition.deltaMovement();
        setDeltaMovement(motion.x, motion.y, motion.z);
        return this;
    }

    /** Drops the stack as an item entity at this entity's position. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        // Unlike the game, which gives null for an empty stack, this spawns an item entity even
        // then.
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(item);
        return item;
    }
}
