/*
 * Shows a panel for editing three torpedo settings, a hold-depth toggle, a depth and an activation
 * value, seeded from TorpedoSettingsState when constructed. Edits go only into this screen's
 * fields. Done writes them back to TorpedoSettingsState and, when a controller position was given,
 * sends them to the server, while Back returns to the parent screen without saving. On small
 * windows the panel shrinks and its content scrolls by wheel or scrollbar drag, each scroll change
 * re-running init to place the widgets at shifted positions.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.network.TorpedoSettingsPayload;
import com.cytalix.firecontrolcompat.sonar.TorpedoSettingsState;

import java.util.Locale;
import java.util.UUID;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class TorpedoSettingsScreen extends Screen {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 212;
    private static final int CONTENT_LEFT = 20;
    private static final int CONTENT_WIDTH = 280;
    /**
     * Layout rows are offsets from the panel top before scrolling; cy turns them into screen
     * positions.
     */
    private static final int CRUISE_TOP = 50;
    private static final int DEPTH_TOP = 84;
    private static final int ACTIVATION_TOP = 114;
    private static final int HINT_TOP = 142;
    private static final int FOOTER_TOP = 176;
    private static final int BUTTON_WIDTH = 136;
    private static final int FIELD_WIDTH = 70;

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

    private boolean holdDepth;
    private double depth;
    private double activation;
    private CompatToggleButton cruiseButton;
    private EditBox depthBox;
    private EditBox activationBox;

    private int panelLeft;
    private int panelTop;
    private int panelWidth = PANEL_WIDTH;
    private int panelHeight = PANEL_HEIGHT;
    private int scroll;
    private int barX;
    private int barTop;
    private int barHeight;
    private int thumbTop;
    private int thumbHeight = 1;
    private boolean draggingBar;

    public TorpedoSettingsScreen(Screen parent, BlockPos controllerPos, UUID controllerSubLevel) {
        super(Component.translatable("gui.firecontrolcompat.torpedo_page"));
        this.parent = parent;
        this.controllerPos = controllerPos;
        this.controllerSubLevel = controllerSubLevel;
        // These fields, not the widgets, hold the edited values, so they survive the widget
        // rebuild that every scroll change triggers.
        this.holdDepth = TorpedoSettingsState.holdDepth();
        this.depth = TorpedoSettingsState.depth();
        this.activation = TorpedoSettingsState.activation();
    }

    @Override
    protected void init() {
        // The panel is at most 320 by 212 and shrinks to 8 pixels under the window, but never
        // below 160 by 96; a 200 by 150 window gives 192 by 142.
        panelWidth = Math.min(PANEL_WIDTH, Math.max(160, width - 8));
        panelHeight = Math.min(PANEL_HEIGHT, Math.max(96, height - 8));
        panelLeft = Math.max(0, (width - panelWidth) / 2);
        panelTop = Math.max(2, (height - panelHeight) / 2);
        // Re-clamped because a resize can shrink maxScroll below the current offset.
        scroll = Mth.clamp(scroll, 0, maxScroll());

        int left = panelLeft + CONTENT_LEFT;
        // Number fields are right-aligned in the content column, 210 pixels right of its left
        // edge.
        int fieldLeft = left + CONTENT_WIDTH - FIELD_WIDTH;

        cruiseButton = new CompatToggleButton(left, cy(CRUISE_TOP), CONTENT_WIDTH, 20,
                cruiseText(), button -> {
                    holdDepth = !holdDepth;
                    button.setMessage(cruiseText());
                    ((CompatToggleButton)button).setTone(holdDepth ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
                });
        cruiseButton.setTone(holdDepth ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        addRenderableWidget(cruiseButton);

        depthBox = numberBox(fieldLeft, cy(DEPTH_TOP), depth,
                value -> {
                    // Text out of 1 to 64 leaves the previous depth in place while the box still
                    // shows what was typed.
                    if (value >= 1.0 && value <= 64.0) {
                        depth = value;
                    }
                });
        activationBox = numberBox(fieldLeft, cy(ACTIVATION_TOP), activation,
                value -> {
                    if (value >= 0.0 && value <= 1000.0) {
                        activation = value;
                    }
                });

        addRenderableWidget(new CompatToggleButton(left, cy(FOOTER_TOP), BUTTON_WIDTH, 20,
                Component.translatable("gui.done"), button -> saveAndClose())
                .setTone(CompatToggleButton.Tone.GREEN));
        addRenderableWidget(new CompatToggleButton(left + CONTENT_WIDTH - BUTTON_WIDTH,
                cy(FOOTER_TOP), BUTTON_WIDTH, 20, Component.translatable("gui.back"), button -> onClose()));
    }

    private Component cruiseText() {
        return Component.translatable("gui.firecontrolcompat.torpedo_cruise",
                Component.translatable(holdDepth
                        ? "gui.firecontrolcompat.torpedo_cruise_depth"
                        : "gui.firecontrolcompat.torpedo_cruise_surface"));
    }

    private EditBox numberBox(int x, int y, double value, DoubleConsumer consumer) {
        // The box shows the value rounded to a whole number, while the field keeps full precision
        // until the user edits the box.
        String initial = format(value);
        EditBox box = new EditBox(this.font, x, y, FIELD_WIDTH, 18,
                Component.literal(initial));
        box.setMaxLength(7);
        box.setValue(initial);
        // Set after setValue, so filling in the initial text does not call the consumer;
        // unparsable text is ignored and keeps the last accepted value.
        box.setResponder(text -> {
            try {
                consumer.accept(Double.parseDouble(text.trim()));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
        return box;
    }

    /**
     * Left empty because super.render draws the background before the widgets, which would paint
     * over the panel drawn first.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int right = panelLeft + panelWidth;
        int bottom = panelTop + panelHeight;
        // Layers go from outside in: offset shadow, dark outline, brass rim, inner border, then
        // the content area and the header strip above it.
        graphics.fill(panelLeft + 4, panelTop + 5, right + 5, bottom + 6, 0x90000000);
        graphics.fill(panelLeft, panelTop, right, bottom, OUTLINE);
        graphics.fill(panelLeft + 2, panelTop + 2, right - 2, bottom - 2, BRASS);
        graphics.fill(panelLeft + 5, panelTop + 5, right - 5, bottom - 5, INNER_BORDER);
        graphics.fill(panelLeft + 7, panelTop + 28, right - 7, bottom - 7, BACKGROUND);
        graphics.fill(panelLeft + 7, panelTop + 7, right - 7, panelTop + 27, HEADER);
        graphics.fill(panelLeft + 8, panelTop + 27, right - 8, panelTop + 29, 0xFF947436);
        // Centring on the screen width matches the panel centre because init centres the panel.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, panelTop + 12, WHITE);

        // Clips labels and widgets to the area below the header, so scrolled-out rows are hidden;
        // the scrollbar is drawn after the clip is lifted.
        graphics.enableScissor(panelLeft + 7, panelTop + 29, right - 7, bottom - 7);
        int contentLeft = panelLeft + CONTENT_LEFT;
        graphics.drawString(this.font,
                Component.translatable("gui.firecontrolcompat.torpedo_depth"),
                contentLeft, cy(DEPTH_TOP) + 5, LABEL, false);
        graphics.drawString(this.font,
                Component.translatable("gui.firecontrolcompat.torpedo_activation"),
                contentLeft, cy(ACTIVATION_TOP) + 5, LABEL, false);
        graphics.drawString(this.font,
                Component.translatable("gui.firecontrolcompat.torpedo_hint"),
                contentLeft, cy(HINT_TOP), DIMMED, false);
        graphics.drawString(this.font,
                Component.translatable("gui.firecontrolcompat.torpedo_note"),
                contentLeft, cy(HINT_TOP) + 11, DIMMED, false);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
        renderScrollbar(graphics, right, bottom);
    }

    private int cy(int baseY) {
        // With panelTop 10 and scroll 30, the depth row at 84 lands at y 64.
        return panelTop + baseY - scroll;
    }

    private int contentHeight() {
        // Content ends 26 pixels below the footer row, enough for its 20-pixel buttons plus a
        // margin.
        return FOOTER_TOP + 26;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - panelHeight);
    }

    private void setScroll(int value) {
        int clamped = Mth.clamp(value, 0, maxScroll());
        if (clamped == scroll) return;
        scroll = clamped;
        // rebuildWidgets re-runs init, which recreates every widget at the new cy positions;
        // skipping unchanged values avoids needless rebuilds.
        rebuildWidgets();
    }

    private void renderScrollbar(GuiGraphics graphics, int right, int bottom) {
        int maxScroll = maxScroll();
        // The bar geometry is stored in fields so that click and drag handling can hit-test
        // against the last drawn frame.
        barX = right - 6;
        barTop = panelTop + 31;
        barHeight = Math.max(1, bottom - 7 - barTop);
        if (maxScroll <= 0) {
            thumbTop = barTop;
            thumbHeight = barHeight;
            return;
        }
        // The thumb is sized by the visible share of the content, at least 16 pixels: a 142-high
        // panel gives a 104-pixel bar and a 73-pixel thumb.
        thumbHeight = Math.max(16, barHeight * panelHeight / Math.max(1, contentHeight()));
        // The thumb travels the bar's free length in proportion to scroll; with 31 free pixels,
        // scroll 30 of 60 puts it 15 pixels down.
        thumbTop = barTop + (barHeight - thumbHeight) * scroll / maxScroll;
        graphics.fill(barX, barTop, barX + 3, barTop + barHeight, 0xAA000000);
        graphics.fill(barX, thumbTop, barX + 3, thumbTop + thumbHeight, 0xFF947436);
    }

    private boolean insidePanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft && mouseX < panelLeft + panelWidth
                && mouseY >= panelTop && mouseY < panelTop + panelHeight;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll() > 0 && scrollY != 0 && insidePanel(mouseX, mouseY)) {
            // Each wheel notch moves 24 pixels, and scrolling up (positive scrollY) lowers the
            // offset.
            setScroll(scroll - (int)Math.round(scrollY * 24));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && maxScroll() > 0
                && mouseX >= barX - 2 && mouseX < barX + 5
                && mouseY >= barTop && mouseY < barTop + barHeight) {
            draggingBar = true;
            dragScrollbar(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingBar) {
            dragScrollbar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingBar) {
            // The drag ends on any button's release, and that release goes no further.
            draggingBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void dragScrollbar(double mouseY) {
        int maxTravel = Math.max(1, barHeight - thumbHeight);
        // The thumb centre follows the cursor; the position along the free travel, clamped to 0 to
        // 1, is scaled to maxScroll, so with 31 free pixels a cursor 52 below the bar top gives
        // scroll 30 of 60.
        int target = (int)Math.round(Mth.clamp((mouseY - barTop - thumbHeight / 2.0) / maxTravel, 0.0, 1.0) * maxScroll());
        setScroll(target);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void saveAndClose() {
        // Local state is always updated, so the next opening starts from these values even when no
        // packet is sent.
        TorpedoSettingsState.accept(holdDepth, depth, activation);
        if (controllerPos != null) {
            PacketDistributor.sendToServer(new TorpedoSettingsPayload(
                    controllerPos, controllerSubLevel, holdDepth, depth, activation));
        }
        onClose();
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
