// Stand-in for Minecraft's GuiGraphicsExtractor (the game cannot be had here): instead of drawing, it records
// the texts and items it is asked to draw, in order, so a host or test can print or check them. As the
// game does, a text whose ARGB colour has zero alpha is not drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) != 0) {
            texts.add(text.getString());
        }
    }

    public void item(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    /** Count and durability overlays: nothing to record beyond the item itself. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /** Plain shapes and textures are not recorded. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }
}
