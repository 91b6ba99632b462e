// Stand-in for Minecraft's GuiGraphics: the screen's drawing calls; nothing is drawn, fills, sprites and centred texts are noted.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<Sprite> sprites = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }
    public void flush() { }
    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new Fill(x1, y1, x2, y2, color)); }

    /** The rectangles filled so far, in order. */
    public List<Fill> fills() { return fills; }
    public void renderOutline(int x, int y, int w, int h, int color) { }
    public void enableScissor(int x1, int y1, int x2, int y2) { }
    public void disableScissor() { }
    public int drawString(Font font, String text, int x, int y, int color) { return x + font.width(text); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color) { return x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { texts.add(text); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }

    /** The centred texts drawn so far, in order. */
    public List<String> texts() { return texts; }
    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) { }
    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) { sprites.add(new Sprite(sprite, x, y, w, h)); }

    /** The sprites blitted so far, in order. */
    public List<Sprite> sprites() { return sprites; }

    /** A rectangle filled from x1, y1 to x2, y2 in the colour. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** A sprite blitted at x, y with its size. */
    public record Sprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }
}
