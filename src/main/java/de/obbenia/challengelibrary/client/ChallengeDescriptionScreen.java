/*
 * Shows one challenge's name and description and, for a few challenge types, buttons that each
 * step one setting through a fixed list of values. The constructor loads the current values for
 * its type from ChallengeLibraryConfig into fields. init lays out the description, the option
 * buttons under it and an OK button. Each click advances a field, writes it to the config at once
 * and relabels its button, so nothing is left to save when the screen closes and returns to its
 * parent.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking;
import de.obbenia.challengelibrary.challenge.ChallengeType;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ChallengeDescriptionScreen extends Screen {
    /**
     * Each array is the cycle order for one setting. Its matching next... method moves to the
     * following entry and wraps from the last back to the first, so this order is the order a
     * player steps through.
     */
    private static final int[] FIND_ITEM_MINUTE_OPTIONS = {5, 10, 15};
    private static final int[] RANDOM_FIND_ITEM_RADIUS_OPTIONS = {20, 30, 40};
    private static final int[] DONT_STOP_MOVING_SECOND_OPTIONS = {3, 4, 5};
    private static final int[] CHANGING_GRAVITY_SECOND_OPTIONS = {10, 30, 60};
    private static final int[] ULTRA_FOG_CHUNK_OPTIONS = {2, 4, 6};
    private static final int[] BLOCK_COOLDOWN_SECOND_OPTIONS = {30, 60, 120};
    private static final int[] HIGHER_LEVEL_BIGGER_BORDER_INCREASE_OPTIONS = {1, 2, 4};

    private final Screen parent;
    private final ChallengeType challengeType;
    private final Component challengeName;
    private final Component description;
    /**
     * Only matters for FIND_THE_ITEM_OR_DIE, where true adds the search-radius button.
     */
    private final boolean randomModeContext;

    /**
     * These defaults stay in use for every setting the constructor does not load for this type.
     * Each equals the fallback its next... method returns for an unknown value.
     */
    private int findItemMinutes = 10;
    private int randomFindItemRadius = 30;
    private int dontStopMovingSeconds = 3;
    private int changingGravitySeconds = 30;
    private int ultraFogChunks = 2;
    private int blockCooldownSeconds = 60;
    private int higherLevelBiggerBorderIncrease = 1;
    private boolean findItemTargetBlockOutline = false;

    public ChallengeDescriptionScreen(Screen parent, ChallengeType challengeType) {
        // Opens outside random mode, so the radius button is left out.
        this(parent, challengeType, false);
    }

    public ChallengeDescriptionScreen(Screen parent, ChallengeType challengeType, boolean randomModeContext) {
        super(Component.translatable("challenge-library.screen.title"));
        this.parent = parent;
        this.challengeType = challengeType;
        this.challengeName = challengeType.displayNameComponent();
        // copy() gives a mutable component, so the white style can be applied to it.
        this.description = challengeType.descriptionComponent().copy().withStyle(ChatFormatting.WHITE);
        this.randomModeContext = randomModeContext;
        // Only the settings whose buttons this type shows are read from the config; the others
        // keep their field defaults.
        if (challengeType == ChallengeType.FIND_THE_ITEM_OR_DIE) {
            this.findItemMinutes = ChallengeLibraryConfig.getFindItemOrDieMinutes();
            this.randomFindItemRadius = ChallengeLibraryConfig.getRandomFindItemSearchRadius();
            this.findItemTargetBlockOutline = ChallengeLibraryConfig.isFindItemTargetBlockOutline();
        } else if (challengeType == ChallengeType.DONT_STOP_MOVING) {
            this.dontStopMovingSeconds = ChallengeLibraryConfig.getDontStopMovingSeconds();
        } else if (challengeType == ChallengeType.CHANGING_GRAVITY) {
            this.changingGravitySeconds = ChallengeLibraryConfig.getChangingGravitySeconds();
        } else if (challengeType == ChallengeType.ULTRA_FOG) {
            this.ultraFogChunks = ChallengeLibraryConfig.getUltraFogRenderDistanceChunks();
        } else if (challengeType == ChallengeType.BLOCK_COOLDOWN) {
            this.blockCooldownSeconds = ChallengeLibraryConfig.getBlockCooldownSeconds();
        } else if (challengeType == ChallengeType.HIGHER_LEVEL_BIGGER_BORDER) {
            this.higherLevelBiggerBorderIncrease = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
        }
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Text wraps at the screen width minus 60, leaving 30 px on each side, and each line is
        // centered.
        MultiLineTextWidget textWidget = new MultiLineTextWidget(this.description, this.font)
                .setMaxWidth(this.width - 60)
                .setCentered(true);
        // Centres the block horizontally and shifts it 10 px above the vertical middle.
        textWidget.setPosition(centerX - textWidget.getWidth() / 2, centerY - textWidget.getHeight() / 2 - 10);
        this.addRenderableWidget(textWidget);

        // With centerY 120 and a 40 px text, the text spans 90 to 130 and the first option sits at
        // 160. Each option added pushes optionY down 24 (a 20 px button plus a 4 px gap), so the
        // OK button always lands under the last option.
        int optionY = centerY + textWidget.getHeight() / 2 + 20;
        if (this.challengeType == ChallengeType.FIND_THE_ITEM_OR_DIE) {
            this.addRenderableWidget(Button.builder(findItemMinutesLabel(), button -> {
                // The label is rebuilt after the field changes because findItemMinutesLabel reads
                // the field. The same advance, store, relabel order is used by every option button
                // below.
                this.findItemMinutes = nextFindItemMinutes(this.findItemMinutes);
                ChallengeLibraryConfig.setFindItemOrDieMinutes(this.findItemMinutes);
                button.setMessage(findItemMinutesLabel());
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;

            // The radius option is only offered when the screen was opened from random mode.
            if (this.randomModeContext) {
                this.addRenderableWidget(Button.builder(randomFindItemRadiusLabel(), button -> {
                    this.randomFindItemRadius = nextRandomFindItemRadius(this.randomFindItemRadius);
                    ChallengeLibraryConfig.setRandomFindItemSearchRadius(this.randomFindItemRadius);
                    button.setMessage(randomFindItemRadiusLabel());
                }).bounds(centerX - 100, optionY, 200, 20).build());
                optionY += 24;
            }

            this.addRenderableWidget(Button.builder(findItemTargetOutlineLabel(), button -> {
                // A plain on/off flip rather than a cycle through an array.
                this.findItemTargetBlockOutline = !this.findItemTargetBlockOutline;
                ChallengeLibraryConfig.setFindItemTargetBlockOutline(this.findItemTargetBlockOutline);
                button.setMessage(findItemTargetOutlineLabel());
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;
        } else if (this.challengeType == ChallengeType.DONT_STOP_MOVING) {
            this.addRenderableWidget(Button.builder(dontStopMovingSecondsLabel(), button -> {
                this.dontStopMovingSeconds = nextDontStopMovingSeconds(this.dontStopMovingSeconds);
                ChallengeLibraryConfig.setDontStopMovingSeconds(this.dontStopMovingSeconds);
                button.setMessage(dontStopMovingSecondsLabel());
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;
        } else if (this.challengeType == ChallengeType.CHANGING_GRAVITY) {
            this.addRenderableWidget(Button.builder(changingGravitySecondsLabel(), button -> {
                this.changingGravitySeconds = nextChangingGravitySeconds(this.changingGravitySeconds);
                ChallengeLibraryConfig.setChangingGravitySeconds(this.changingGravitySeconds);
                button.setMessage(changingGravitySecondsLabel());
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;
        } else if (this.challengeType == ChallengeType.ULTRA_FOG) {
            this.addRenderableWidget(Button.builder(ultraFogChunksLabel(), button -> {
                this.ultraFogChunks = nextUltraFogChunks(this.ultraFogChunks);
                ChallengeLibraryConfig.setUltraFogRenderDistanceChunks(this.ultraFogChunks);
                button.setMessage(ultraFogChunksLabel());
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;
        } else if (this.challengeType == ChallengeType.BLOCK_COOLDOWN) {
            this.addRenderableWidget(Button.builder(blockCooldownSecondsLabel(), button -> {
                this.blockCooldownSeconds = nextBlockCooldownSeconds(this.blockCooldownSeconds);
                ChallengeLibraryConfig.setBlockCooldownSeconds(this.blockCooldownSeconds);
                button.setMessage(blockCooldownSecondsLabel());
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;
        } else if (this.challengeType == ChallengeType.HIGHER_LEVEL_BIGGER_BORDER) {
            this.addRenderableWidget(Button.builder(higherLevelBiggerBorderIncreaseLabel(), button -> {
                this.higherLevelBiggerBorderIncrease = nextHigherLevelBiggerBorderIncrease(this.higherLevelBiggerBorderIncrease);
                ChallengeLibraryConfig.setHigherLevelBiggerBorderIncrease(this.higherLevelBiggerBorderIncrease);
                button.setMessage(higherLevelBiggerBorderIncreaseLabel());
                // The new increase is also sent to the server, but only when the connection
                // reports it can send this payload type. Otherwise only the local config changes.
                if (ClientPlayNetworking.canSend(ChallengeNetworking.SetHigherLevelBorderIncreasePayload.TYPE)) {
                    ClientPlayNetworking.send(new ChallengeNetworking.SetHigherLevelBorderIncreasePayload(this.higherLevelBiggerBorderIncrease));
                }
            }).bounds(centerX - 100, optionY, 200, 20).build());
            optionY += 24;
        }

        // Placed at the final optionY, so it sits 24 px below the last option button, or at the
        // first option row when this type has none.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_OK, button -> this.onClose())
                .bounds(centerX - 100, optionY, 200, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Widgets are drawn by super first. The name is then drawn 50 px above the middle in
        // opaque white with a shadow.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int centerX = this.width / 2;
        int titleY = this.height / 2 - 50;
        // Subtracting half the rendered width centres the name on centerX.
        graphics.text(this.font, this.challengeName, centerX - this.font.width(this.challengeName) / 2, titleY, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        // Returns to whatever screen opened this one; nothing happens if no client instance is
        // attached.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }

    private Component findItemMinutesLabel() {
        return Component.translatable("challenge-library.settings.find_item_or_die.minutes", this.findItemMinutes);
    }

    /**
     * Linear search for the current value, then returns the entry after it with wraparound. For
     * example, 15 is at index 2, (2 + 1) % 3 = 0, giving 5. A value not in the list, such as 7
     * loaded from the config, falls back to 10.
     */
    private static int nextFindItemMinutes(int current) {
        for (int i = 0; i < FIND_ITEM_MINUTE_OPTIONS.length; i++) {
            if (FIND_ITEM_MINUTE_OPTIONS[i] == current) {
                return FIND_ITEM_MINUTE_OPTIONS[(i + 1) % FIND_ITEM_MINUTE_OPTIONS.length];
            }
        }
        return 10;
    }

    private Component dontStopMovingSecondsLabel() {
        return Component.translatable("challenge-library.settings.dont_stop_moving.seconds", this.dontStopMovingSeconds);
    }

    private Component randomFindItemRadiusLabel() {
        return Component.translatable("challenge-library.settings.find_item_or_die.random_radius", this.randomFindItemRadius);
    }

    /**
     * Same pattern as the minutes cycle: 40 wraps to 20, and an unknown value falls back to 30.
     */
    private static int nextRandomFindItemRadius(int current) {
        for (int i = 0; i < RANDOM_FIND_ITEM_RADIUS_OPTIONS.length; i++) {
            if (RANDOM_FIND_ITEM_RADIUS_OPTIONS[i] == current) {
                return RANDOM_FIND_ITEM_RADIUS_OPTIONS[(i + 1) % RANDOM_FIND_ITEM_RADIUS_OPTIONS.length];
            }
        }
        return 30;
    }

    /**
     * The on/off word is its own translatable component nested as the argument, so both parts
     * follow the client language.
     */
    private Component findItemTargetOutlineLabel() {
        return Component.translatable(
                "challenge-library.settings.find_item_or_die.target_outline",
                this.findItemTargetBlockOutline
                        ? Component.translatable("challenge-library.settings.toggle.on")
                        : Component.translatable("challenge-library.settings.toggle.off")
        );
    }

    /**
     * 5 wraps to 3, and an unknown value falls back to 3, the first entry.
     */
    private static int nextDontStopMovingSeconds(int current) {
        for (int i = 0; i < DONT_STOP_MOVING_SECOND_OPTIONS.length; i++) {
            if (DONT_STOP_MOVING_SECOND_OPTIONS[i] == current) {
                return DONT_STOP_MOVING_SECOND_OPTIONS[(i + 1) % DONT_STOP_MOVING_SECOND_OPTIONS.length];
            }
        }
        return 3;
    }

    private Component changingGravitySecondsLabel() {
        return Component.translatable("challenge-library.settings.changing_gravity.seconds", this.changingGravitySeconds);
    }

    /**
     * 60 wraps to 10, and an unknown value falls back to 30, the middle entry.
     */
    private static int nextChangingGravitySeconds(int current) {
        for (int i = 0; i < CHANGING_GRAVITY_SECOND_OPTIONS.length; i++) {
            if (CHANGING_GRAVITY_SECOND_OPTIONS[i] == current) {
                return CHANGING_GRAVITY_SECOND_OPTIONS[(i + 1) % CHANGING_GRAVITY_SECOND_OPTIONS.length];
            }
        }
        return 30;
    }

    private Component ultraFogChunksLabel() {
        return Component.translatable("challenge-library.settings.ultra_fog.chunks", this.ultraFogChunks);
    }

    /**
     * 6 wraps to 2, and an unknown value falls back to 2.
     */
    private static int nextUltraFogChunks(int current) {
        for (int i = 0; i < ULTRA_FOG_CHUNK_OPTIONS.length; i++) {
            if (ULTRA_FOG_CHUNK_OPTIONS[i] == current) {
                return ULTRA_FOG_CHUNK_OPTIONS[(i + 1) % ULTRA_FOG_CHUNK_OPTIONS.length];
            }
        }
        return 2;
    }

    private Component blockCooldownSecondsLabel() {
        return Component.translatable("challenge-library.settings.block_cooldown.seconds", this.blockCooldownSeconds);
    }

    private Component higherLevelBiggerBorderIncreaseLabel() {
        return Component.translatable("challenge-library.settings.higher_level_bigger_border.increase", this.higherLevelBiggerBorderIncrease);
    }

    /**
     * 120 wraps to 30, and an unknown value falls back to 60.
     */
    private static int nextBlockCooldownSeconds(int current) {
        for (int i = 0; i < BLOCK_COOLDOWN_SECOND_OPTIONS.length; i++) {
            if (BLOCK_COOLDOWN_SECOND_OPTIONS[i] == current) {
                return BLOCK_COOLDOWN_SECOND_OPTIONS[(i + 1) % BLOCK_COOLDOWN_SECOND_OPTIONS.length];
            }
        }
        return 60;
    }

    /**
     * 4 wraps to 1, and an unknown value falls back to 1.
     */
    private static int nextHigherLevelBiggerBorderIncrease(int current) {
        for (int i = 0; i < HIGHER_LEVEL_BIGGER_BORDER_INCREASE_OPTIONS.length; i++) {
            if (HIGHER_LEVEL_BIGGER_BORDER_INCREASE_OPTIONS[i] == current) {
                return HIGHER_LEVEL_BIGGER_BORDER_INCREASE_OPTIONS[(i + 1) % HIGHER_LEVEL_BIGGER_BORDER_INCREASE_OPTIONS.length];
            }
        }
        return 1;
    }
}
