// Stand-in for Minecraft's PrimaryLevelData (the game cannot be had here): holds the level settings; implements the
// mod's accessor interface, as the applied mixin would.
package net.minecraft.world.level.storage;

import de.obbenia.challengelibrary.mixin.PrimaryLevelDataAccessor;
import net.minecraft.world.level.LevelSettings;

public class PrimaryLevelData implements WorldData, PrimaryLevelDataAccessor {
    private LevelSettings settings;

    public PrimaryLevelData(LevelSettings settings) {
        this.settings = settings;
    }

    public LevelSettings getLevelSettings() {
        return settings;
    }

    @Override
    public boolean isHardcore() {
        return settings.difficultySettings().hardcore();
    }

    @Override
    public void challengeLibrary$setSettings(LevelSettings levelSettings) {
        this.settings = levelSettings;
    }
}
