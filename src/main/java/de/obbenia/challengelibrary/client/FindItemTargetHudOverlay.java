/*
 * Shows the current find-item target as a double-size item icon in a framed box centred near the
 * top of the HUD, with the item's name underneath. setTarget stores a copy, so later changes to
 * the caller's stack do not affect what is shown. While the target is empty nothing is drawn. The
 * box moves down by topHudOffset when the timer is drawn at the top.
 */
package de.obbenia.challengelibrary.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class FindItemTargetHudOverlay {
    private static ItemStack target = ItemStack.EMPTY;

    private FindItemTargetHudOverlay() {
    }

    public static void setTarget(ItemStack newTarget) {
        // Copying the stack decouples the display from the caller's instance.
        target = newTarget.copy();
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (target.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.gui.hud.isHidden()) {
            return;
        }

        int screenWidth = graphics.guiWidth();
        int scale = 2;
        // At scale 2 the 16 px item icon becomes 32 px, and x centres it horizontally.
        int iconSize = 16 * scale;
        int x = (screenWidth - iconSize) / 2;
        int y = 15 + ChallengeTimerHudOverlay.topHudOffset();

        int padding = 2;
        int bgLeft = x - padding;
        int bgTop = y - padding;
        int bgRight = x + iconSize + padding;
        int bgBottom = y + iconSize + padding;

        // Black border and white background, each drawn as two overlapping rects for cut corners
        int border = 1;
        graphics.fill(bgLeft - border + 1, bgTop - border, bgRight + border - 1, bgBottom + border, 0xFF000000);
        graphics.fill(bgLeft - border, bgTop - border + 1, bgRight + border, bgBottom + border - 1, 0xFF000000);
        graphics.fill(bgLeft + 1, bgTop, bgRight - 1, bgBottom, 0xFFFFFFFF);
        graphics.fill(bgLeft, bgTop + 1, bgRight, bgBottom - 1, 0xFFFFFFFF);

        // The icon and its count/durability overlay are drawn at the origin after translate and
        // scale, so both are enlarged together around (x, y).
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.item(target, 0, 0);
        graphics.itemDecorations(minecraft.font, target, 0, 0);
        graphics.pose().popMatrix();

        Component name = target.getHoverName();
        int textWidth = minecraft.font.width(name);
        int textX = (screenWidth - textWidth) / 2;
        // The name is centred on its own width and sits 2 px below the frame.
        int textY = bgBottom + 2;
        graphics.text(minecraft.font, name, textX, textY, 0xFFFFFFFF, true);
    }
}
