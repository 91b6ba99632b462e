/*
 * Draws a flat settings button whose fill and outline colours follow its tone, lighter when
 * hovered and dimmed when inactive, instead of the default button texture.
 */
package com.cytalix.firecontrolcompat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A settings-page button with two looks: NORMAL for an option that is off, GREEN for one that is on.
 */
public class CompatToggleButton extends Button {
    private Tone tone = Tone.NORMAL;

    public CompatToggleButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /**
     * Returns this so the call can be chained after construction; renderWidget reads the tone on
     * every frame, so a change shows on the next draw.
     */
    public CompatToggleButton setTone(Tone tone) {
        this.tone = tone;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        int fill = switch (tone) {
            case GREEN -> hovered ? 0xFF3C9A3C : 0xFF2E7D32;
            case NORMAL -> hovered ? 0xFF5A5A5A : 0xFF3A3A3A;
        };
        // An inactive button gets the dark fill whatever its tone or hover, but its outline still
        // follows the tone.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? fill : 0xFF222222);
        graphics.renderOutline(getX(), getY(), width, height, tone == Tone.GREEN ? 0xFF7CFC7C : 0xFFA0A0A0);
        // Treats the text as 8 pixels high to centre it; a height of 20 puts the text 6 pixels
        // below the top.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFF808080);
    }

    public enum Tone {
        NORMAL, GREEN
    }
}
