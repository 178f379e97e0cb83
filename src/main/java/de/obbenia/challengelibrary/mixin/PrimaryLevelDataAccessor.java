/*
 * Mixin accessor that exposes a setter for the private settings field of PrimaryLevelData, so
 * callers can swap in a new LevelSettings object.
 */
package de.obbenia.challengelibrary.mixin;

import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Lets the level settings be replaced at runtime.
@Mixin(PrimaryLevelData.class)
public interface PrimaryLevelDataAccessor {

    /**
     * To use it, cast a PrimaryLevelData instance to this interface.
     */
    @Accessor("settings")
    void challengeLibrary$setSettings(LevelSettings levelSettings);
}
