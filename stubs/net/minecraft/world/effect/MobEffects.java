// Stand-in for Minecraft's MobEffects (the game cannot be had here): the effects this mod names.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect SLOWNESS = new MobEffect("slowness");
    public static final MobEffect MINING_FATIGUE = new MobEffect("mining_fatigue");
    public static final MobEffect WEAKNESS = new MobEffect("weakness");
    public static final MobEffect GLOWING = new MobEffect("glowing");
    public static final MobEffect LEVITATION = new MobEffect("levitation");
}
