// Stand-in for Minecraft's Abilities (the game cannot be had here): a player's walking and flying speed.
package net.minecraft.world.entity.player;

public class Abilities {
    private float walkingSpeed = 0.1F;
    private float flyingSpeed = 0.05F;

    public float getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(float walkingSpeed) {
        this.walkingSpeed = walkingSpeed;
    }

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float flyingSpeed) {
        this.flyingSpeed = flyingSpeed;
    }
}
