/*
 * Edits client-side sonar settings held in SonarSettingsState. The screen shows a list of up to
 * five entries, text fields for the selected entry and a preview where the entry's HUD panel can
 * be dragged into place. Every edit writes straight into the selected entry and records its index
 * in `dirty`. Dirty entries go to the server as one SonarSettingsPayload each when the mode is
 * toggled or Done is pressed. Back only returns to the parent screen. While code fills fields, the
 * `filling` flag stops the field responders from writing back. Content taller than the panel
 * scrolls by rebuilding all widgets at a new offset.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.network.SonarSettingsPayload;
import com.cytalix.firecontrolcompat.sonar.SonarSettingsState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class SonarSettingsScreen extends Screen {
    /**
     * Panel width and height are upper bounds that init shrinks to fit the window. Each *_TOP
     * value is an offset from the panel's top edge before scrolling, and cy converts it to screen
     * space.
     */
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 320;
    private static final int LEFT_COLUMN = 14;
    private static final int RIGHT_COLUMN = 176;
    private static final int COLUMN_WIDTH = 150;
    private static final int FIELD_WIDTH = 74;
    private static final int NAME_TOP = 52;
    private static final int RANGE_TOP = 76;
    private static final int HALF_TOP = 100;
    private static final int UP_TOP = 124;
    private static final int DOWN_TOP = 148;
    private static final int MODE_TOP = 172;
    private static final int HUD_TITLE_TOP = 196;
    private static final int HUD_X_TOP = 210;
    private static final int HUD_Y_TOP = 234;
    private static final int HUD_SCALE_TOP = 258;
    private static final int LIST_ROWS = 5;
    private static final int LIST_TOP = NAME_TOP;
    private static final int LIST_STEP = 22;
    /**
     * Works out to 178, so the 68-pixel preview spans 178 to 246 in the left column, beside the
     * HUD X, Y and scale rows on the right.
     */
    private static final int PREVIEW_TOP = HUD_X_TOP - 32;
    private static final int PREVIEW_HEIGHT = 68;
    /**
     * Works out to 290. Together with TORPEDO_TOP it fixes the scrollable content height in
     * contentHeight.
     */
    private static final int FOOTER_TOP = PANEL_HEIGHT - 30;
    private static final int TORPEDO_TOP = 264;

    private static final int OUTLINE = 0xFF342F28;
    private static final int BRASS = 0xFFB8903D;
    private static final int INNER_BORDER = 0xFF76664A;
    private static final int BACKGROUND = 0xFFF2E7CE;
    private static final int HEADER = 0xFF6B6152;
    private static final int LABEL = 0xFF3D382F;
    private static final int WHITE = 0xFFFFFF;
    private static final int WARN = 0xFFFF6270;
    private static final int SCREEN_FILL = 0xFF16202E;
    private static final int SCREEN_BORDER = 0xFF6B6152;

    /**
     * Colours for preview boxes: the selected entry uses the opaque pair, and every other entry
     * uses the translucent idle pair.
     */
    private static final int BOX_FILL = 0xCC2F6FB0;
    private static final int BOX_BORDER = 0xFF9FD8FF;
    private static final int BOX_FILL_IDLE = 0x552F6FB0;
    private static final int BOX_BORDER_IDLE = 0x886E8FB0;

    private final Screen parent;
    private final BlockPos controllerPos;
    private final UUID controllerSubLevel;
    /**
     * Index into SonarSettingsState's entries. It is clamped in init and changed only through
     * select.
     */
    private int selected;
    /**
     * Indexes of entries edited since the last send. While the selected index is in this set, tick
     * stops overwriting the numeric fields from state, so a server refresh cannot undo unsent
     * edits.
     */
    private final Set<Integer> dirty = new HashSet<>();
    private final List<CompatToggleButton> sonarButtons = new ArrayList<>();
    private EditBox nameBox;
    private EditBox rangeBox;
    private EditBox halfBox;
    private EditBox upBox;
    private EditBox downBox;
    private EditBox hudXBox;
    private EditBox hudYBox;
    private EditBox hudScaleBox;
    /**
     * Set around every programmatic setValue call so the responders built in stringBox and
     * numberBox ignore those changes and do not mark the entry dirty.
     */
    private boolean filling;
    private CompatToggleButton modeButton;
    private CompatToggleButton torpedoButton;
    /**
     * Panel geometry is recomputed in init from the window size and read by render, the hit tests
     * and the preview code.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth = PANEL_WIDTH;
    private int panelHeight = PANEL_HEIGHT;

    /**
     * controllerPos and controllerSubLevel identify the controller in every payload; if
     * controllerPos is null, sendDirty throws pending edits away.
     */
    public SonarSettingsScreen(Screen parent, BlockPos controllerPos, UUID controllerSubLevel) {
        super(Component.translatable("gui.firecontrolcompat.sonar_settings"));
        this.parent = parent;
        this.controllerPos = controllerPos;
        this.controllerSubLevel = controllerSubLevel;
    }

    @Override
    protected void init() {
        // With a 300×200 window, width is min(340, max(160, 292)) = 292 and height is min(320,
        // max(96, 192)) = 192. With a 100-pixel-wide window, width stays at 160 and panelLeft is
        // clamped to 0.
        panelWidth = Math.min(PANEL_WIDTH, Math.max(160, this.width - 8));
        panelHeight = Math.min(PANEL_HEIGHT, Math.max(96, this.height - 8));
        panelLeft = Math.max(0, (this.width - panelWidth) / 2);
        panelTop = Math.max(2, (this.height - panelHeight) / 2);
        // A new panel height changes maxScroll, so the kept scroll value is clamped again before
        // any widget is placed with cy.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        int left = panelLeft + LEFT_COLUMN;
        int right = panelLeft + RIGHT_COLUMN;
        // Right-aligns the 74-pixel fields in the 150-pixel right column, at panelLeft + 252.
        int fieldLeft = right + COLUMN_WIDTH - FIELD_WIDTH;
        sonarButtons.clear();
        // Always five rows; entries past the fifth have no row, and render only reports how many
        // are left out.
        for (int i = 0; i < LIST_ROWS; i++) {
            // Each lambda needs its own final copy of the loop index, so each row selects its own
            // entry.
            final int index = i;
            CompatToggleButton button = addRenderableWidget(new CompatToggleButton(left,
                    cy(LIST_TOP + i * LIST_STEP),
                    COLUMN_WIDTH,
                    20,
                    Component.empty(),
                    unused -> select(index)));
            sonarButtons.add(button);
        }
        // Like every field below, the responder changes the selected entry only when one exists,
        // then marks it dirty; nothing is sent until sendDirty runs.
        nameBox = stringBox(fieldLeft, cy(NAME_TOP), value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.name(value);
                touch();
            }
        });
        rangeBox = numberBox(fieldLeft, cy(RANGE_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.range(value);
                touch();
            }
        });
        halfBox = numberBox(fieldLeft, cy(HALF_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.halfAngle(value);
                touch();
            }
        });
        upBox = numberBox(fieldLeft, cy(UP_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.elevationUp(value);
                touch();
            }
        });
        downBox = numberBox(fieldLeft, cy(DOWN_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.elevationDown(value);
                touch();
            }
        });
        // Toggling the mode sends at once, and it sends every dirty entry, not only the selected
        // one. The list label is updated later, when tick sees the signature change.
        modeButton = new CompatToggleButton(right, cy(MODE_TOP), COLUMN_WIDTH, 20, modeText(), button -> {
            SonarSettingsState.Entry entry = entry();
            if (entry == null) {
                return;
            }
            entry.activeMode(!entry.activeMode());
            touch();
            sendDirty();
            refreshMode();
        });
        addRenderableWidget(modeButton);
        hudXBox = numberBox(fieldLeft, cy(HUD_X_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.hudX(value);
                touch();
            }
        });
        hudYBox = numberBox(fieldLeft, cy(HUD_Y_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.hudY(value);
                touch();
            }
        });
        hudScaleBox = numberBox(fieldLeft, cy(HUD_SCALE_TOP), 0, value -> {
            SonarSettingsState.Entry entry = entry();
            if (entry != null) {
                entry.hudScale(value);
                touch();
            }
        });
        // Done sends pending edits before leaving, while the Back button beside it leaves without
        // sending.
        addRenderableWidget(new CompatToggleButton(left, cy(FOOTER_TOP), COLUMN_WIDTH, 20, Component.translatable("gui.done"), button -> saveAndClose()).setTone(CompatToggleButton.Tone.GREEN));
        addRenderableWidget(new CompatToggleButton(right, cy(FOOTER_TOP), COLUMN_WIDTH, 20, Component.translatable("gui.back"), button -> onClose()));
        torpedoButton = addRenderableWidget(new CompatToggleButton(left, cy(TORPEDO_TOP), COLUMN_WIDTH, 20,
                Component.translatable("gui.firecontrolcompat.torpedo_page"),
                button -> openTorpedoPage()));
        // With no entries this gives 0. Code that uses entry() treats a null result as nothing
        // selected.
        selected = Mth.clamp(selected, 0, Math.max(0, SonarSettingsState.size() - 1));
        // Fields must exist before refreshFields runs, so these calls come after every widget is
        // built.
        refreshButtons();
        refreshFields();
        refreshMode();
    }

    /**
     * Example: with panelTop 20, scroll 24 and NAME_TOP 52, the row is drawn at 48.
     */
    private int cy(int relativeY) {
        return panelTop + relativeY - scroll;
    }

    private int scroll;
    private EditBox laserCodeBox;
    private int laserCodeTop;

    /**
     * Works out to max(290, 264) + 26 = 316, so a full 320-pixel panel never scrolls, while a
     * 192-pixel panel scrolls up to 124.
     */
    private int contentHeight() {
        int base = FOOTER_TOP;
        base = Math.max(base, TORPEDO_TOP);
        return base + 26;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - panelHeight);
    }

    /**
     * rebuildWidgets re-runs init, which places every widget again through cy at the new offset.
     * The early return avoids rebuilding when clamping leaves the value unchanged.
     */
    private void setScroll(int value) {
        int clamped = Mth.clamp(value, 0, maxScroll());
        if (clamped == scroll) {
            return;
        }
        scroll = clamped;
        rebuildWidgets();
    }

    /**
     * Scrollbar geometry is written by renderScrollbar each frame and read by the mouse handlers,
     * so hit tests use the layout of the last frame drawn.
     */
    private int barX;
    private int barTop;
    private int barHeight;
    private int thumbTop;
    private int thumbHeight = 1;
    private boolean draggingBar;

    /**
     * Passes this screen as the parent so leaving the torpedo page comes back here. Pending edits
     * are not sent first and stay in `dirty`.
     */
    private void openTorpedoPage() {
        if (this.minecraft != null)
            this.minecraft.setScreen(new TorpedoSettingsScreen(this, controllerPos, controllerSubLevel));
    }

    private SonarSettingsState.Entry entry() {
        return SonarSettingsState.entry(selected);
    }

    /**
     * Indexes past the last entry are ignored. Edits to the previous entry stay in `dirty` and are
     * not sent by switching.
     */
    private void select(int index) {
        if (index >= SonarSettingsState.size()) {
            return;
        }
        selected = index;
        refreshButtons();
        refreshFields();
        refreshMode();
    }

    private void touch() {
        dirty.add(selected);
    }

    /**
     * Checks the list signature so that changes made outside this screen, such as a new entry
     * count, name or mode, relabel the rows. It then shows the state's values again in the numeric
     * fields the user is not typing in.
     */
    @Override
    public void tick() {
        super.tick();
        if (listSignature != signature()) {
            refreshButtons();
            refreshMode();
        }
        filling = true;
        for (EditBox box : List.of(rangeBox, halfBox, upBox, downBox, hudXBox, hudYBox, hudScaleBox)) {
            if (box != null && !box.isFocused() && !dirty.contains(selected)) {
                box.setValue(format(valueFor(box)));
            }
        }
        filling = false;
    }

    /**
     * Starts at a sentinel so the first comparison mismatches until refreshButtons records a real
     * signature.
     */
    private int listSignature = Integer.MIN_VALUE;

    /**
     * Folds the entry count and each entry's mode and name into one int. Example: one active entry
     * named "A" gives (1·31 + 1)·31 + 65 = 1057. Changes to range or HUD values do not alter it.
     */
    private int signature() {
        int value = SonarSettingsState.size();
        for (SonarSettingsState.Entry entry : SonarSettingsState.entries()) {
            value = value * 31 + (entry.activeMode() ? 1 : 0);
            value = value * 31 + entry.name().hashCode();
        }
        return value;
    }

    /**
     * Rows past the entry count are hidden and disabled. Visible rows show the name, or a numbered
     * fallback counting from 1 when the name is empty, then the short mode label; the selected row
     * is tinted green.
     */
    private void refreshButtons() {
        List<SonarSettingsState.Entry> entries = SonarSettingsState.entries();
        for (int i = 0; i < sonarButtons.size(); i++) {
            CompatToggleButton button = sonarButtons.get(i);
            boolean visible = i < entries.size();
            button.visible = visible;
            button.active = visible;
            if (!visible) {
                button.setMessage(Component.empty());
                continue;
            }
            SonarSettingsState.Entry entry = entries.get(i);
            MutableComponent label = (entry.name().isEmpty()
                    ? Component.translatable("gui.firecontrolcompat.sonar_entry", i + 1)
                    : Component.literal(entry.name())).copy()
                    .append(Component.literal(" · "))
                    .append(Component.translatable(entry.activeMode() ? "gui.firecontrolcompat.sonar_active_short" : "gui.firecontrolcompat.sonar_passive_short"));
            button.setMessage(label);
            button.setTone(i == selected ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        }
        listSignature = signature();
    }

    /**
     * With no entry, the button stays visible but is disabled and shows the passive label.
     */
    private void refreshMode() {
        SonarSettingsState.Entry entry = entry();
        boolean active = entry != null && entry.activeMode();
        if (modeButton != null) {
            modeButton.setMessage(modeText());
            modeButton.setTone(active ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
            modeButton.active = entry != null;
        }
    }

    /**
     * With no entry, the fields keep whatever they showed before. The filling guard stops these
     * writes from marking the entry dirty.
     */
    private void refreshFields() {
        SonarSettingsState.Entry entry = entry();
        if (entry == null) {
            return;
        }
        filling = true;
        nameBox.setValue(entry.name());
        rangeBox.setValue(format(entry.range()));
        halfBox.setValue(format(entry.halfAngle()));
        upBox.setValue(format(entry.elevationUp()));
        downBox.setValue(format(entry.elevationDown()));
        hudXBox.setValue(format(entry.hudX()));
        hudYBox.setValue(format(entry.hudY()));
        hudScaleBox.setValue(format(entry.hudScale()));
        filling = false;
    }

    /**
     * Matches boxes by identity. Any box not listed, hudScaleBox included, falls through to the
     * scale value.
     */
    private double valueFor(EditBox box) {
        SonarSettingsState.Entry entry = entry();
        if (entry == null) {
            return 0;
        }
        if (box == rangeBox) {
            return entry.range();
        }
        if (box == halfBox) {
            return entry.halfAngle();
        }
        if (box == upBox) {
            return entry.elevationUp();
        }
        if (box == downBox) {
            return entry.elevationDown();
        }
        if (box == hudXBox) {
            return entry.hudX();
        }
        if (box == hudYBox) {
            return entry.hudY();
        }
        return entry.hudScale();
    }


    /**
     * Each wheel notch moves 24 pixels; scrolling up (positive scrollY) lowers the offset. Outside
     * the panel, or when nothing can scroll, the event goes to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll() > 0 && scrollY != 0 && insidePanel(mouseX, mouseY)) {
            setScroll(scroll - (int) Math.round(scrollY * 24));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Half-open bounds, so the pixel at panelLeft + panelWidth is already outside.
     */
    private boolean insidePanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft && mouseX < panelLeft + panelWidth
                && mouseY >= panelTop && mouseY < panelTop + panelHeight;
    }



    /**
     * Keeps the thumb's centre under the pointer. Example: barTop 35, barHeight 154, thumbHeight
     * 93 gives travel 61, so mouseY 112 maps to (112 − 35 − 46.5)/61 = 0.5. With maxScroll 124,
     * that sets scroll to 62.
     */
    private void dragScrollbar(double mouseY) {
        int travel = Math.max(1, barHeight - thumbHeight);
        double position = Mth.clamp((mouseY - barTop - thumbHeight / 2.0) / travel, 0.0, 1.0);
        setScroll((int) Math.round(position * maxScroll()));
    }
    /**
     * Left empty so no default backdrop is drawn; render paints its own shadow and panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Fills are layered from back to front: offset shadow, outline, brass frame, inner border,
     * body, header and divider. The scissor clips scrolled labels, the preview and the widgets to
     * the panel body, and the scrollbar is drawn after the scissor is lifted.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int right = panelLeft + panelWidth;
        int bottom = panelTop + panelHeight;
        graphics.fill(panelLeft + 4, panelTop + 5, right + 5, bottom + 6, 0x90000000);
        graphics.fill(panelLeft, panelTop, right, bottom, OUTLINE);
        graphics.fill(panelLeft + 2, panelTop + 2, right - 2, bottom - 2, BRASS);
        graphics.fill(panelLeft + 5, panelTop + 5, right - 5, bottom - 5, INNER_BORDER);
        graphics.fill(panelLeft + 7, panelTop + 28, right - 7, bottom - 7, BACKGROUND);
        graphics.fill(panelLeft + 7, panelTop + 7, right - 7, panelTop + 27, HEADER);
        graphics.fill(panelLeft + 8, panelTop + 27, right - 8, panelTop + 29, 0xFF947436);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, panelTop + 12, WHITE);
        graphics.enableScissor(panelLeft + 7, panelTop + 29, right - 7, bottom - 7);
        int left = panelLeft + LEFT_COLUMN;
        int rightColumn = panelLeft + RIGHT_COLUMN;
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_list"), left, cy(38), LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_name"), rightColumn, cy(NAME_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_range"), rightColumn, cy(RANGE_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_angle"), rightColumn, cy(HALF_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_pitch_up"), rightColumn, cy(UP_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_pitch_down"), rightColumn, cy(DOWN_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_hud_place"), rightColumn, cy(HUD_TITLE_TOP), LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_hud_x"), rightColumn, cy(HUD_X_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_hud_y"), rightColumn, cy(HUD_Y_TOP) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_hud_scale"), rightColumn, cy(HUD_SCALE_TOP) + 5, LABEL, false);
        // Sits at 168, just above the preview box at 178.
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_hud_preview"), left, cy(HUD_TITLE_TOP - 28), LABEL, false);
        renderPreview(graphics);
        renderStatus(graphics, left);
        // Reports how many entries have no list row, since only five rows exist.
        int more = SonarSettingsState.size() - LIST_ROWS;
        if (more > 0) {
            graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.sonar_list_more", more), left, cy(150), WARN, false);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
        renderScrollbar(graphics, right, bottom);
    }

    /**
     * When nothing scrolls, the thumb covers the whole bar and nothing is drawn. Otherwise the
     * thumb is sized by panelHeight/contentHeight, at least 16 pixels. Example: 154 × 192/316
     * gives 93, and its top moves (154 − 93)·scroll/124 pixels down.
     */
    private void renderScrollbar(GuiGraphics graphics, int right, int bottom) {
        int max = maxScroll();
        barX = right - 6;
        barTop = panelTop + 31;
        barHeight = Math.max(1, bottom - 7 - barTop);
        if (max <= 0) {
            thumbTop = barTop;
            thumbHeight = barHeight;
            return;
        }
        thumbHeight = Math.max(16, barHeight * panelHeight / Math.max(1, contentHeight()));
        thumbTop = barTop + (barHeight - thumbHeight) * scroll / max;
        graphics.fill(barX, barTop, barX + 3, barTop + barHeight, 0xAA000000);
        graphics.fill(barX, thumbTop, barX + 3, thumbTop + thumbHeight, 0xFF947436);
    }

    /**
     * The same hasSonar test picks both the message and its colour: warning red when no sonar is
     * bound.
     */
    private void renderStatus(GuiGraphics graphics, int left) {
        Component status = Component.translatable(SonarSettingsState.hasSonar()
                ? "message.firecontrolcompat.sonar.status_bound"
                : "message.firecontrolcompat.sonar.status_unbound");
        graphics.drawString(this.font, status, left, cy(FOOTER_TOP - 38), SonarSettingsState.hasSonar() ? LABEL : WARN, false);
    }

    /**
     * Preview geometry is recomputed on every render. previewWidth starts at 0, so previewBox
     * returns null until the first frame has been drawn.
     */
    private int previewLeft;
    private int previewTop;
    private int previewWidth;
    private int previewHeight;
    private int boxLeft;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    /**
     * Each element is {entryIndex, x, y, width, height}, so its coordinates sit one slot later
     * than in previewBox's result.
     */
    private final List<int[]> previewBoxes = new ArrayList<>();
    private boolean dragging;
    private double dragOffsetX;
    private double dragOffsetY;

    /**
     * Draws idle boxes first and the selected box last so it appears on top. The selected box's
     * geometry is kept in boxLeft/boxTop/boxWidth/boxHeight for clicks that miss every box.
     */
    private void renderPreview(GuiGraphics graphics) {
        previewLeft = panelLeft + LEFT_COLUMN;
        previewTop = cy(PREVIEW_TOP);
        previewWidth = COLUMN_WIDTH;
        previewHeight = PREVIEW_HEIGHT;
        int innerLeft = previewLeft + 2;
        int innerTop = previewTop + 2;
        int innerWidth = previewWidth - 4;
        int innerHeight = previewHeight - 4;
        graphics.fill(previewLeft, previewTop, previewLeft + previewWidth, previewTop + previewHeight, SCREEN_BORDER);
        graphics.fill(innerLeft, innerTop, innerLeft + innerWidth, innerTop + innerHeight, SCREEN_FILL);
        boxWidth = 0;
        boxHeight = 0;
        boxLeft = 0;
        boxTop = 0;
        previewBoxes.clear();
        int count = SonarSettingsState.size();
        for (int index = 0; index < count; index++) {
            int[] box = previewBox(index);
            if (box == null) {
                continue;
            }
            previewBoxes.add(new int[]{index, box[0], box[1], box[2], box[3]});
            if (index == selected) {
                continue;
            }
            drawBox(graphics, box, BOX_BORDER_IDLE, BOX_FILL_IDLE);
        }
        int[] box = previewBox(selected);
        if (box == null) {
            return;
        }
        boxLeft = box[0];
        boxTop = box[1];
        boxWidth = box[2];
        boxHeight = box[3];
        drawBox(graphics, box, BOX_BORDER, BOX_FILL);
    }

    private void drawBox(GuiGraphics graphics, int[] box, int border, int fill) {
        graphics.fill(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, border);
        graphics.fill(box[0], box[1], box[0] + box[2], box[1] + box[3], fill);
    }

    // Scales the HUD panel from screen size down into the preview area: {x, y, width, height}.
    private int[] previewBox(int index) {
        SonarSettingsState.Entry entry = SonarSettingsState.entry(index);
        if (entry == null || previewWidth <= 0) {
            return null;
        }
        int innerWidth = previewWidth - 4;
        int innerHeight = previewHeight - 4;
        // Panel size comes from SonarHudRenderer for the current window width and the entry's
        // scale, then shrinks by one ratio for both axes.
        int panel = SonarHudRenderer.panelWidth(this.width, entry.hudScale());
        int height = SonarHudRenderer.panelHeight(panel);
        // The smaller axis ratio keeps the aspect ratio. Example: a 400×240 window and a 146×64
        // inner area give min(0.365, 0.267) = 0.267, so a 100-pixel panel draws 27 wide.
        double ratio = Math.min((double) innerWidth / Math.max(1, this.width),
                (double) innerHeight / Math.max(1, this.height));
        // The minimum of 3×2 pixels keeps very small panels visible and clickable.
        int drawWidth = Math.max(3, (int) Math.round(panel * ratio));
        int drawHeight = Math.max(2, (int) Math.round(height * ratio));
        int spareX = Math.max(0, innerWidth - drawWidth);
        int spareY = Math.max(0, innerHeight - drawHeight);
        // hudX and hudY are percentages of the free travel. Example: spareX 146 − 27 = 119 at hudX
        // 50 gives round(59.5) = 60 pixels from the inner left edge.
        int x = previewLeft + 2 + (int) Math.round(spareX * entry.hudX() / 100.0);
        int y = previewTop + 2 + (int) Math.round(spareY * entry.hudY() / 100.0);
        return new int[]{x, y, drawWidth, drawHeight};
    }

    /**
     * Searches from the last recorded box back to the first, so where boxes overlap, the one with
     * the higher entry index is returned.
     */
    private int[] boxAt(double mouseX, double mouseY) {
        for (int index = previewBoxes.size() - 1; index >= 0; index--) {
            int[] box = previewBoxes.get(index);
            if (mouseX >= box[1] && mouseX < box[1] + box[3]
                    && mouseY >= box[2] && mouseY < box[2] + box[4]) {
                return box;
            }
        }
        return null;
    }

    /**
     * The scrollbar hit zone runs two pixels wider on each side than the 3-pixel bar. Widgets are
     * tried next. A left click in the preview then starts a drag, and if it lands on another
     * entry's box, that entry is selected first.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && maxScroll() > 0
                && mouseX >= barX - 2 && mouseX < barX + 5
                && mouseY >= barTop && mouseY < barTop + barHeight) {
            draggingBar = true;
            dragScrollbar(mouseY);
            return true;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0 || entry() == null || !inPreview(mouseX, mouseY)) {
            return false;
        }
        int[] hit = boxAt(mouseX, mouseY);
        if (hit != null && hit[0] != selected) {
            select(hit[0]);
        }
        // A click on empty preview space uses the selected box's geometry from the last render.
        int[] target = hit != null ? hit : new int[]{selected, boxLeft, boxTop, boxWidth, boxHeight};
        boolean inside = mouseX >= target[1] && mouseX < target[1] + target[3]
                && mouseY >= target[2] && mouseY < target[2] + target[4];
        dragging = true;
        // A grab inside the box keeps the pointer's offset so the box does not jump. A click
        // outside centres the box on the pointer at once.
        dragOffsetX = inside ? mouseX - target[1] : target[3] / 2.0;
        dragOffsetY = inside ? mouseY - target[2] : target[4] / 2.0;
        applyDrag(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingBar) {
            dragScrollbar(mouseY);
            return true;
        }
        if (dragging) {
            applyDrag(mouseX, mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Releasing the scrollbar is handled here without passing the event on. Any other release ends
     * a preview drag.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingBar) {
            draggingBar = false;
            return true;
        }
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean inPreview(double mouseX, double mouseY) {
        return mouseX >= previewLeft && mouseX < previewLeft + previewWidth
                && mouseY >= previewTop && mouseY < previewTop + previewHeight;
    }

    /**
     * Inverts previewBox's mapping. Example: innerLeft 20, offset 13.5, a 27-pixel box (travel
     * 119) and mouse 100 give (100 − 13.5 − 20)/119 × 100 ≈ 55.9. The fields then show whatever
     * value the entry holds, except a field being typed in.
     */
    private void applyDrag(double mouseX, double mouseY) {
        SonarSettingsState.Entry entry = entry();
        if (entry == null) {
            return;
        }
        int[] box = previewBox(selected);
        if (box == null) {
            return;
        }
        int innerLeft = previewLeft + 2;
        int innerTop = previewTop + 2;
        // At least 1, so a box as wide or tall as the preview does not divide by zero.
        int maxTravelX = Math.max(1, previewWidth - 4 - box[2]);
        int maxTravelY = Math.max(1, previewHeight - 4 - box[3]);
        double hudX = (mouseX - dragOffsetX - innerLeft) / maxTravelX * 100.0;
        double hudY = (mouseY - dragOffsetY - innerTop) / maxTravelY * 100.0;
        entry.hudX(hudX);
        entry.hudY(hudY);
        touch();
        filling = true;
        if (!hudXBox.isFocused()) {
            hudXBox.setValue(format(entry.hudX()));
        }
        if (!hudYBox.isFocused()) {
            hudYBox.setValue(format(entry.hudY()));
        }
        filling = false;
    }

    /**
     * Returns to the parent only. Unsent edits are not sent here, which is what the Back button
     * relies on.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private void saveAndClose() {
        sendDirty();
        onClose();
    }

    /**
     * Without a controller position, pending edits are dropped rather than sent. Otherwise each
     * dirty index still present sends one payload carrying the entry's full state. The set is
     * cleared either way.
     */
    private void sendDirty() {
        if (controllerPos == null) {
            dirty.clear();
            return;
        }
        for (Integer index : dirty) {
            SonarSettingsState.Entry entry = SonarSettingsState.entry(index);
            if (entry == null) {
                continue;
            }
            PacketDistributor.sendToServer(new SonarSettingsPayload(controllerPos,
                    controllerSubLevel,
                    entry.pos(),
                    entry.subLevel(),
                    entry.range(),
                    entry.halfAngle(),
                    entry.elevationUp(),
                    entry.elevationDown(),
                    entry.activeMode(),
                    entry.hudX(),
                    entry.hudY(),
                    entry.hudScale(),
                    entry.name()));
        }
        dirty.clear();
    }

    /**
     * Reads entry() twice. A null entry shows the passive label.
     */
    private Component modeText() {
        return Component.translatable(entry() != null && entry().activeMode()
                ? "gui.firecontrolcompat.sonar_active"
                : "gui.firecontrolcompat.sonar_passive");
    }

    /**
     * Names are capped at 16 characters. The responder passes each change on only when the change
     * did not come from code.
     */
    private EditBox stringBox(int left, int top, Consumer<String> consumer) {
        EditBox box = new EditBox(this.font, left, top, FIELD_WIDTH, 18, Component.empty());
        box.setMaxLength(16);
        box.setValue("");
        box.setResponder(text -> {
            if (!filling) {
                consumer.accept(text);
            }
        });
        addRenderableWidget(box);
        return box;
    }

    /**
     * Values are capped at 7 characters. Text that does not parse, such as empty, "-" or ".", is
     * dropped and leaves the entry unchanged until a parsable value is typed.
     */
    private EditBox numberBox(int left, int top, double value, DoubleConsumer consumer) {
        EditBox box = new EditBox(this.font, left, top, FIELD_WIDTH, 18, Component.literal(format(value)));
        box.setMaxLength(7);
        box.setValue(format(value));
        box.setResponder(text -> {
            if (filling) {
                return;
            }
            try {
                consumer.accept(Double.parseDouble(text.trim()));
            } catch (NumberFormatException exception) {
            }
        });
        addRenderableWidget(box);
        return box;
    }

    /**
     * Shows whole numbers with HALF_UP rounding and Locale.ROOT, so a dragged hudX of 55.9 shows
     * as "56" and 12.5 as "13". The stored value keeps its fraction until the field is edited.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }
}
