// Stand-in for Minecraft's GuiEventListener: receives mouse and key input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) { return false; }
    default boolean mouseReleased(double x, double y, int button) { return false; }
    default boolean mouseDragged(double x, double y, int button, double dx, double dy) { return false; }
    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char c, int modifiers) { return false; }
    /**
     * Abstract in Minecraft; here every listener reports unfocused and setFocused does nothing.
     */
    default boolean isFocused() { return false; }
    default void setFocused(boolean focused) { }
}
