/*
 * Shows a scrollable panel of slot buttons for one controller position. The two wireless buttons
 * send a binding request with an empty signal. The two remote buttons start a capture mode, where
 * the next key, mouse button or scroll is turned into a signal string and sent to the server for
 * slot 2 or 3. Button labels are re-read from SonarSelectInputState on every tick, so they show
 * whatever that shared state holds and are not stored here. Render records the scrollbar geometry
 * that click and drag handling later read.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.client.ControllerKeyMappingCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.cytalix.firecontrolcompat.network.SonarSelectBindPayload;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputState;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Binds the wireless frequencies and the normal/advanced remote controller keys of the Sonar select slots. */
public class SonarSelectBindScreen extends Screen {
    /**
     * Layout offsets are relative to the panel's top-left corner and measured before scrolling; cy
     * adds panelTop and subtracts the scroll offset.
     */
    private static final int PANEL_WIDTH = 330;
    private static final int PANEL_HEIGHT = 232;
    private static final int CONTENT_LEFT = 18;
    private static final int CONTENT_WIDTH = 294;
    private static final int LABEL_TOP = 36;
    private static final int WIRELESS_TOP = 50;
    private static final int REMOTE_TOP = 88;
    private static final int BUTTON_WIDTH = 143;
    private static final int BUTTON_GAP = 8;
    private static final int HINT_TOP = 118;
    private static final int FOOTER_TOP = 198;
    /**
     * Colours are ARGB values passed to GuiGraphics fill and text drawing.
     */
    private static final int OUTLINE = 0xFF342F28;
    private static final int BRASS = 0xFFB8903D;
    private static final int INNER_BORDER = 0xFF76664A;
    private static final int BACKGROUND = 0xFFF2E7CE;
    private static final int HEADER = 0xFF6B6152;
    private static final int LABEL = 0xFF3D382F;
    private static final int WHITE = 0xFFFFFF;
    private static final int DIMMED = 0xFF808080;

    private final Screen parent;
    private final BlockPos controllerPos;
    private final UUID controllerSubLevel;
    /**
     * Remote slot waiting for input; null means no capture is in progress and input goes to the
     * default Screen handling.
     */
    private RemoteControllerCompat.Type capturing;
    private CompatToggleButton firstButton;
    private CompatToggleButton secondButton;
    private CompatToggleButton normalButton;
    private CompatToggleButton advancedButton;
    private int panelLeft;
    private int panelTop;
    private int panelWidth = PANEL_WIDTH;
    private int panelHeight = PANEL_HEIGHT;
    /**
     * Pixel offset of the content, kept within 0..maxScroll by init and setScroll.
     */
    private int scroll;
    /**
     * Scrollbar geometry is written by renderScrollbar each frame and read by mouseClicked and
     * dragScrollbar, so it reflects the last frame drawn.
     */
    private int barX;
    private int barTop;
    private int barHeight;
    private int thumbTop;
    private int thumbHeight = 1;
    private boolean draggingBar;

    public SonarSelectBindScreen(Screen parent, BlockPos controllerPos, UUID controllerSubLevel) {
        super(Component.translatable("gui.firecontrolcompat.select_page"));
        this.parent = parent;
        this.controllerPos = controllerPos;
        this.controllerSubLevel = controllerSubLevel;
    }

    @Override protected void init() {
        // The panel shrinks to fit the window with a 4-pixel margin on each side, but never below
        // 160x96; a 300-wide window gives min(330, max(160, 292)) = 292.
        panelWidth = Math.min(PANEL_WIDTH, Math.max(160, width - 8));
        panelHeight = Math.min(PANEL_HEIGHT, Math.max(96, height - 8));
        panelLeft = Math.max(0, (width - panelWidth) / 2);
        panelTop = Math.max(2, (height - panelHeight) / 2);
        // Re-clamped because a resize changes panelHeight and therefore maxScroll.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        // Second column x: two 143-wide columns with an 8-pixel gap fill the 294-wide content area
        // (143 + 8 + 143 = 294).
        int right = panelLeft + CONTENT_LEFT + BUTTON_WIDTH + BUTTON_GAP;
        firstButton = addRenderableWidget(new CompatToggleButton(panelLeft + CONTENT_LEFT, cy(WIRELESS_TOP), BUTTON_WIDTH, 20,
                Component.empty(), b -> bindFrequency(0)));
        secondButton = addRenderableWidget(new CompatToggleButton(right, cy(WIRELESS_TOP), BUTTON_WIDTH, 20,
                Component.empty(), b -> bindFrequency(1)));
        normalButton = addRenderableWidget(new CompatToggleButton(panelLeft + CONTENT_LEFT, cy(REMOTE_TOP), BUTTON_WIDTH, 20,
                Component.empty(), b -> capture(RemoteControllerCompat.Type.NORMAL)));
        advancedButton = addRenderableWidget(new CompatToggleButton(right, cy(REMOTE_TOP), BUTTON_WIDTH, 20,
                Component.empty(), b -> capture(RemoteControllerCompat.Type.ADVANCED)));
        // Centred Back button: (panelWidth - 120) / 2 from the panel's left edge.
        addRenderableWidget(new CompatToggleButton(panelLeft + (panelWidth - 120) / 2, cy(FOOTER_TOP), 120, 20,
                Component.translatable("gui.back"), b -> onClose()));
        // Fills the labels at once instead of leaving them empty until the first tick.
        refresh();
    }

    /**
     * Re-reading the shared state every tick lets the labels follow changes to it without this
     * screen being told.
     */
    @Override public void tick() {
        super.tick();
        refresh();
    }

    private void refresh() {
        // Buttons are null until init has run.
        if (firstButton == null) return;
        firstButton.setMessage(Component.translatable("gui.firecontrolcompat.select_first", literal(SonarSelectInputState.first())));
        secondButton.setMessage(Component.translatable("gui.firecontrolcompat.select_second", literal(SonarSelectInputState.second())));
        normalButton.setMessage(Component.translatable("gui.firecontrolcompat.select_normal",
                keyName(RemoteControllerCompat.Type.NORMAL, SonarSelectInputState.normalKey())));
        advancedButton.setMessage(Component.translatable("gui.firecontrolcompat.select_advanced",
                keyName(RemoteControllerCompat.Type.ADVANCED, SonarSelectInputState.advancedKey())));
        // The slot currently being captured is shown in the green tone.
        normalButton.setTone(capturing == RemoteControllerCompat.Type.NORMAL
                ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        advancedButton.setTone(capturing == RemoteControllerCompat.Type.ADVANCED
                ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
    }

    /**
     * A null or empty value shows the translated "none" text, resolved to a plain string and
     * wrapped as a literal.
     */
    private Component literal(String value) {
        return Component.literal(value == null || value.isEmpty()
                ? Component.translatable("gui.firecontrolcompat.select_none").getString() : value);
    }

    /**
     * An empty signal falls through to literal(""), which shows the "none" text; if displayKey
     * throws anything, the raw signal string is shown instead.
     */
    private Component keyName(RemoteControllerCompat.Type type, String signal) {
        if (signal == null || signal.isEmpty()) return literal("");
        try {
            return ControllerKeyMappingCompat.displayKey(type, signal);
        } catch (Throwable t) {
            return Component.literal(signal);
        }
    }

    /**
     * Sends the slot with an empty signal and shows a status message; the label changes only when
     * the shared state does.
     */
    private void bindFrequency(int slot) {
        send(slot, "");
        message("message.firecontrolcompat.select_sent");
    }

    private void capture(RemoteControllerCompat.Type type) {
        // Clicking the same button again cancels the capture; clicking the other remote button
        // moves the capture to it.
        capturing = capturing == type ? null : type;
        if (capturing != null) {
            message(type == RemoteControllerCompat.Type.ADVANCED
                    ? "message.firecontrolcompat.select_press_advanced"
                    : "message.firecontrolcompat.select_press_normal");
        }
        refresh();
    }

    private void send(int slot, String signal) {
        // Without a controller position nothing is sent, but callers still show their message.
        if (controllerPos == null) return;
        PacketDistributor.sendToServer(new SonarSelectBindPayload(
                controllerPos, controllerSubLevel, slot, signal));
    }

    private void message(String key) {
        // Passing true shows the message on the action bar, not in chat.
        if (minecraft != null && minecraft.player != null)
            minecraft.player.displayClientMessage(Component.translatable(key), true);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (capturing == null) return super.keyPressed(keyCode, scanCode, modifiers);
        RemoteControllerCompat.Type type = capturing;
        // Capture ends before the key is examined, so an unbound key also ends it, and Escape does
        // not close the screen while capturing.
        capturing = null;
        refresh();
        // Escape, Delete and Backspace clear the captured slot by sending an empty signal.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_DELETE
                || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            send(slotOf(type), "");
            message("message.firecontrolcompat.select_cleared");
            return true;
        }
        String signal = null;
        // Any error from the lookup is treated the same as a key with no signal.
        try { signal = ControllerKeyMappingCompat.signalForKeyboardKey(type, keyCode, scanCode); }
        catch (Throwable ignored) {}
        if (signal == null) {
            message("message.firecontrolcompat.select_key_unbound");
            return true;
        }
        send(slotOf(type), signal);
        message("message.firecontrolcompat.select_bound");
        return true;
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit area runs from 2 pixels left of the 3-pixel bar to 2 pixels right of it, and is
        // checked before capture so a scrollbar drag never consumes a pending capture.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && maxScroll() > 0
                && mouseX >= barX - 2 && mouseX < barX + 5
                && mouseY >= barTop && mouseY < barTop + barHeight) {
            draggingBar = true;
            dragScrollbar(mouseY);
            return true;
        }
        // While capturing, a click on a widget is not passed to the widget; it becomes the mouse
        // button to bind.
        if (capturing == null) return super.mouseClicked(mouseX, mouseY, button);
        RemoteControllerCompat.Type type = capturing;
        capturing = null;
        refresh();
        String signal = null;
        try { signal = ControllerKeyMappingCompat.signalForMouseButton(type, button); }
        catch (Throwable ignored) {}
        if (signal == null) {
            message("message.firecontrolcompat.select_key_unbound");
            return true;
        }
        send(slotOf(type), signal);
        message("message.firecontrolcompat.select_bound");
        return true;
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input inside an overflowing panel scrolls 24 pixels per notch, with a positive
        // scrollY moving toward the top. This check runs before capture, so a scroll binding is
        // only taken when the content fits or the pointer is outside the panel.
        if (maxScroll() > 0 && scrollY != 0 && insidePanel(mouseX, mouseY)) {
            setScroll(scroll - (int) Math.round(scrollY * 24.0));
            return true;
        }
        if (capturing == null) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        RemoteControllerCompat.Type type = capturing;
        String signal = null;
        try { signal = ControllerKeyMappingCompat.signalForMouseScroll(type, scrollY); }
        catch (Throwable ignored) {}
        // Unlike keys and clicks, a scroll that yields no signal leaves the capture active; the
        // event is consumed either way.
        if (signal != null) {
            capturing = null;
            refresh();
            send(slotOf(type), signal);
            message("message.firecontrolcompat.select_bound");
        }
        return true;
    }

    /**
     * Remote slots follow wireless slots 0 and 1: normal is 2, advanced is 3.
     */
    private int slotOf(RemoteControllerCompat.Type type) {
        return type == RemoteControllerCompat.Type.ADVANCED ? 3 : 2;
    }

    /**
     * Left empty so the default screen background, which super.render would otherwise draw, is
     * skipped; render paints its own panel.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int right = panelLeft + panelWidth, bottom = panelTop + panelHeight;
        // Drop shadow offset down and to the right, in semi-transparent black.
        graphics.fill(panelLeft + 4, panelTop + 5, right + 5, bottom + 6, 0x90000000);
        graphics.fill(panelLeft, panelTop, right, bottom, OUTLINE);
        graphics.fill(panelLeft + 2, panelTop + 2, right - 2, bottom - 2, BRASS);
        graphics.fill(panelLeft + 5, panelTop + 5, right - 5, bottom - 5, INNER_BORDER);
        graphics.fill(panelLeft + 7, panelTop + 28, right - 7, bottom - 7, BACKGROUND);
        graphics.fill(panelLeft + 7, panelTop + 7, right - 7, panelTop + 27, HEADER);
        graphics.fill(panelLeft + 8, panelTop + 27, right - 8, panelTop + 29, 0xFF947436);
        graphics.drawCenteredString(font, title, width / 2, panelTop + 12, WHITE);
        // The scissor clips labels and widgets to the panel interior below the header, so scrolled
        // content never draws over the header or frame.
        graphics.enableScissor(panelLeft + 7, panelTop + 29, right - 7, bottom - 7);
        int cx = panelLeft + CONTENT_LEFT, top = panelTop + 32;
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.select_wireless"),
                cx, Math.max(top, cy(LABEL_TOP)), LABEL, false);
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.select_remote"),
                cx, Math.max(top, cy(REMOTE_TOP) - 14), LABEL, false);
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.select_hint_frequency"),
                cx, cy(HINT_TOP), DIMMED, false);
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.select_hint_key"),
                cx, cy(HINT_TOP) + 12, DIMMED, false);
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.select_hint_pick"),
                cx, cy(HINT_TOP) + 24, DIMMED, false);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
        // Drawn after the scissor is disabled; this call also records the geometry used by the
        // mouse handlers.
        renderScrollbar(graphics, right, bottom);
    }

    private int cy(int y) { return panelTop + y - scroll; }

    /**
     * Content ends 6 pixels below the 20-pixel footer button: 198 + 26 = 224, which fits the full
     * 232-pixel panel, so scrolling only appears when the window forces a shorter panel.
     */
    private int contentHeight() { return FOOTER_TOP + 26; }

    private int maxScroll() { return Math.max(0, contentHeight() - panelHeight); }

    private void setScroll(int value) {
        int clamped = Mth.clamp(value, 0, maxScroll());
        if (clamped == scroll) return;
        scroll = clamped;
        // Widget positions are fixed when init builds them, so the widgets are rebuilt to move
        // them; the early return skips the rebuild when clamping leaves scroll unchanged.
        rebuildWidgets();
    }

    private void renderScrollbar(GuiGraphics graphics, int right, int bottom) {
        int max = maxScroll();
        barX = right - 6;
        barTop = panelTop + 31;
        barHeight = Math.max(1, bottom - 7 - barTop);
        // With no overflow the thumb fills the bar and nothing is drawn.
        if (max <= 0) {
            thumbTop = barTop;
            thumbHeight = barHeight;
            return;
        }
        // The thumb is proportional to the visible fraction, with a minimum of 16 pixels. For a
        // panel height of 150: barHeight = 112 and thumbHeight = max(16, 112 * 150 / 224) = 75.
        // With max = 74 and scroll = 37, thumbTop = barTop + 37 * 37 / 74 = barTop + 18 after
        // integer division.
        thumbHeight = Math.max(16, barHeight * panelHeight / Math.max(1, contentHeight()));
        thumbTop = barTop + (barHeight - thumbHeight) * scroll / max;
        graphics.fill(barX, barTop, barX + 3, barTop + barHeight, 0xAA000000);
        graphics.fill(barX, thumbTop, barX + 3, thumbTop + thumbHeight, 0xFF947436);
    }

    private boolean insidePanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft && mouseX < panelLeft + panelWidth
                && mouseY >= panelTop && mouseY < panelTop + panelHeight;
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (draggingBar) {
            dragScrollbar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingBar) {
            draggingBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void dragScrollbar(double mouseY) {
        // A minimum of 1 avoids division by zero; subtracting half the thumb keeps the thumb
        // centred under the cursor.
        int range = Math.max(1, barHeight - thumbHeight);
        double ratio = (mouseY - barTop - thumbHeight / 2.0) / range;
        setScroll((int) Math.round(Mth.clamp(ratio, 0.0, 1.0) * maxScroll()));
    }

    /**
     * Returns to the parent screen instead of closing to the world.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
}
