// Stand-in for Minecraft's EditBox: a text field holding a value up to its maximum length, telling its responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value); }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Characters are only appended at the end, and any character is taken; Minecraft inserts
        // at the cursor and drops characters not allowed in chat.
        if (!isFocused() || value.length() >= maxLength) return false;
        setValue(value + c);
        return true;
    }
}
