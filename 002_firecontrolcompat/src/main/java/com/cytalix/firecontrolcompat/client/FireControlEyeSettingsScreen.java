/*
 * Edits a fire-control eye's settings in a scrollable panel and, on Done, writes them to the local
 * lead settings and to the server. The constructor seeds the toggles and range from
 * FireControlLeadSettings; init lays every widget out from design rows of LABEL_TOP plus STEP
 * times a row index, shifted by the scroll offset through cy. Scrolling changes that offset and
 * rebuilds the widgets, so the screen's fields, not the widgets, carry the edit state across
 * rebuilds. Each frame, render also pulls a server-side radar name or launch mode into the panel
 * unless the user has already edited that value.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.BeamLaunchModeState;
import com.cytalix.firecontrolcompat.FireControlLeadSettings;
import com.cytalix.firecontrolcompat.RadarNameState;
import com.cytalix.firecontrolcompat.network.BeamLaunchModePayload;
import com.cytalix.firecontrolcompat.network.LaserCodePayload;
import com.cytalix.firecontrolcompat.network.LeadSettingsPayload;
import com.cytalix.firecontrolcompat.network.RadarNamePayload;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class FireControlEyeSettingsScreen extends Screen {
    private static final int PANEL_WIDTH = 330;
    private static final int PANEL_HEIGHT = 300;
    private static final int CONTENT_LEFT = 18;
    private static final int LABEL_TOP = 40;
    private static final int STEP = 30;
    private static final int FIELD_WIDTH = 90;
    private static final int FIELD_X = CONTENT_LEFT + 182;
    private static final int FOOTER_GAP = 16;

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

    private boolean gunLead;
    private boolean verticalLaunch;
    private double proximityRange;
    private String laserCode = "";
    /**
     * Set only by the laser box responder; while false, Done sends no laser code payload at all,
     * so merely opening and closing the screen leaves the controller's code untouched.
     */
    private boolean laserTouched;
    private boolean imageLock;
    private CompatToggleButton launchButton;
    private EditBox proximityBox;
    private EditBox nameBox;
    private EditBox laserBox;
    private CompatToggleButton nameSaveButton;
    /**
     * Set when the user types in the name box while it has focus, and cleared by saving; while
     * true, the per-frame sync stops replacing the typed name.
     */
    private boolean nameEdited;
    /**
     * Set once the launch toggle is clicked; from then on the per-frame sync no longer follows
     * BeamLaunchModeState.
     */
    private boolean launchEdited;

    private int panelLeft;
    private int panelTop;
    private int panelWidth = PANEL_WIDTH;
    private int panelHeight = PANEL_HEIGHT;
    /**
     * Vertical scroll offset in pixels, subtracted from every design y by cy; it survives rebuilds
     * because init only clamps it.
     */
    private int scroll;

    public FireControlEyeSettingsScreen(Screen parent, BlockPos controllerPos, UUID controllerSubLevel) {
        super(Component.translatable("gui.firecontrolcompat.eye_settings"));
        this.parent = parent;
        this.controllerPos = controllerPos;
        this.controllerSubLevel = controllerSubLevel;
        this.gunLead = FireControlLeadSettings.gunLeadEnabled();
        this.verticalLaunch = FireControlLeadSettings.beamVerticalLaunch();
        this.proximityRange = FireControlLeadSettings.beamProximityRange();
        this.imageLock = FireControlLeadSettings.imageLockEnabled();
    }

    @Override
    protected void init() {
        // The panel shrinks to fit small windows with a 10-pixel margin on each side, but never
        // below 160 by 120; a 250-pixel-high window gives min(300, max(120, 230)) = 230.
        panelWidth = Math.min(PANEL_WIDTH, Math.max(160, width - 20));
        panelHeight = Math.min(PANEL_HEIGHT, Math.max(120, height - 20));
        panelLeft = Math.max(0, (width - panelWidth) / 2);
        panelTop = Math.max(2, (height - panelHeight) / 2);
        // A resize can shrink the allowed scroll, so the kept value is clamped.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));

        int contentX = panelLeft + CONTENT_LEFT;
        int fieldX = panelLeft + FIELD_X;

        // 表格式平铺排版：y = LABEL_TOP + STEP*i，标签写在左侧 panelTop 顶栏下的行内。
        addRenderableWidget(compat$toggle(contentX, cy(LABEL_TOP + STEP * 1), "gui.firecontrolcompat.gun_lead",
                gunLead, value -> gunLead = value));
        // The launch toggle is kept in a field so syncLaunch can tell whether init has run yet;
        // its label comes from compat$launchText instead of an on/off key.
        launchButton = compat$toggle(contentX, cy(LABEL_TOP + STEP * 2), this::compat$launchText,
                verticalLaunch, value -> {
                    verticalLaunch = value;
                    launchEdited = true;
                });
        addRenderableWidget(launchButton);

        proximityBox = new EditBox(font, fieldX, cy(LABEL_TOP + STEP * 3), FIELD_WIDTH, 18, Component.literal(""));
        proximityBox.setMaxLength(5);
        // The text is set before the responder is attached, so this initial value does not pass
        // through the range check.
        proximityBox.setValue(String.format(Locale.ROOT, "%.1f", proximityRange));
        proximityBox.setResponder(text -> {
            try {
                double value = Double.parseDouble(text.trim());
                // Values outside 2 to 40 are ignored and the last valid range stays; typing 15
                // passes through 1, which is rejected, before 15 is accepted, and the box may
                // still show rejected text.
                if (value >= 2.0D && value <= 40.0D) {
                    proximityRange = value;
                }
            } catch (NumberFormatException ignored) {
                // 输入过程中非法字符不影响其它修改。
            }
        });
        addRenderableWidget(proximityBox);

        addRenderableWidget(compat$toggle(contentX, cy(LABEL_TOP + STEP * 4), "gui.firecontrolcompat.ir_image_lock",
                imageLock, value -> imageLock = value));

        // Radar name field with its own save button.
        int nameY = cy(LABEL_TOP + STEP * 5);
        int nameFieldX = contentX + 82;
        int saveWidth = 58;
        int gap = 6;
        // With the full 330-pixel panel the field is 330 - 54 - 82 - 66 = 128 pixels wide, leaving
        // room for the 6-pixel gap and the 58-pixel save button; narrow panels keep at least 60.
        int fieldWidth = Math.max(60, panelWidth - CONTENT_LEFT * 3 - 82 - 66);
        nameBox = new EditBox(font, nameFieldX, nameY, fieldWidth, 18, Component.literal(""));
        nameBox.setMaxLength(4);
        nameBox.setValue(RadarNameState.screenName());
        nameBox.setResponder(text -> {
            // setValue also fires this responder, so only changes made while the box has focus
            // count as user edits; this keeps the updates from compat$syncNameBox, which run
            // unfocused, from marking the name edited.
            if (nameBox != null && nameBox.isFocused()) {
                nameEdited = true;
                // Any edit after a save turns the save button back to its plain label and tone.
                compat$resetNameButton();
            }
        });
        addRenderableWidget(nameBox);
        nameSaveButton = new CompatToggleButton(nameFieldX + fieldWidth + gap, nameY, saveWidth, 18,
                Component.translatable("gui.firecontrolcompat.save_name"),
                button -> compat$saveName());
        addRenderableWidget(nameSaveButton);

        laserBox = new EditBox(font, fieldX, cy(LABEL_TOP + STEP * 6), FIELD_WIDTH, 18,
                Component.translatable("gui.firecontrolcompat.laser_code"));
        laserBox.setMaxLength(4);
        laserBox.setHint(Component.translatable("gui.firecontrolcompat.laser_code_hint"));
        // laserCode is restored before the responder is attached, so a rebuild does not by itself
        // set laserTouched.
        laserBox.setValue(laserCode);
        laserBox.setResponder(text -> {
            // 只允许输入数字：非数字字符直接过滤掉。
            if (!text.isEmpty() && !text.chars().allMatch(Character::isDigit)) {
                // Replacing the text re-enters this responder with digits only, and that nested
                // call stores laserCode and sets laserTouched; returning here avoids storing the
                // unfiltered text, so typing 12a leaves 12.
                laserBox.setValue(text.replaceAll("[^0-9]", ""));
                return;
            }
            laserCode = text;
            laserTouched = true;
        });
        addRenderableWidget(laserBox);

        // Done saves and closes; Cancel only returns to the parent screen, dropping every change
        // not already sent by the name save button.
        int footerY = cy(compat$footerTop());
        addRenderableWidget(new CompatToggleButton(contentX, footerY, 140, 20,
                Component.translatable("gui.done"), button -> compat$saveAndClose()));
        addRenderableWidget(new CompatToggleButton(panelLeft + panelWidth - CONTENT_LEFT - 140, footerY, 140, 20,
                Component.translatable("gui.cancel"), button -> compat$close()));
    }

    private void compat$saveAndClose() {
        // A non-finite range is replaced by the currently stored setting before it is applied or
        // sent.
        double range = Double.isFinite(proximityRange) ? proximityRange : FireControlLeadSettings.beamProximityRange();
        // The same values go into the local settings and the LeadSettingsPayload; the three
        // torpedo values are read back from the current settings and passed through unchanged, and
        // the fourth and fifth arguments are always false and 0.0 from this screen.
        FireControlLeadSettings.apply(gunLead, verticalLaunch, range, false, 0.0D, imageLock,
                FireControlLeadSettings.torpedoHoldDepth(), FireControlLeadSettings.torpedoDepth(),
                FireControlLeadSettings.torpedoActivationDistance());
        PacketDistributor.sendToServer(new LeadSettingsPayload(gunLead, verticalLaunch, range, false, 0.0D,
                imageLock, FireControlLeadSettings.torpedoHoldDepth(), FireControlLeadSettings.torpedoDepth(),
                FireControlLeadSettings.torpedoActivationDistance()));
        // Controller-specific payloads need a position; without one only the shared lead settings
        // are saved.
        if (controllerPos != null) {
            PacketDistributor.sendToServer(new BeamLaunchModePayload(controllerPos, controllerSubLevel, verticalLaunch));
            // The name is sent again on Done, even if it was already saved with its own button.
            PacketDistributor.sendToServer(new RadarNamePayload(controllerPos, controllerSubLevel,
                    nameBox == null ? "" : nameBox.getValue().trim()));
            if (laserTouched) {
                int code = 0;
                String text = laserBox == null ? laserCode : laserBox.getValue().trim();
                if (text != null && !text.isEmpty()) {
                    try {
                        // Parsed codes are clamped to 0..9999; an empty or unparsable text sends
                        // 0, and 0420 sends 420.
                        code = Math.max(0, Math.min(9999, Integer.parseInt(text)));
                    } catch (NumberFormatException ignored) {
                        code = 0;
                    }
                }
                PacketDistributor.sendToServer(new LaserCodePayload(controllerPos, controllerSubLevel, code));
            }
        }
        compat$close();
    }

    /**
     * Sends the trimmed name at once, independent of Done, then mirrors it locally and marks the
     * button green with the saved label; clearing nameEdited lets later server updates show in the
     * box again.
     */
    private void compat$saveName() {
        String name = nameBox == null ? "" : nameBox.getValue().trim();
        if (controllerPos != null) {
            PacketDistributor.sendToServer(new RadarNamePayload(controllerPos, controllerSubLevel, name));
        }
        RadarNameState.applyScreenName(name);
        // The box is rewritten only when trimming changed the text.
        if (nameBox != null && !name.equals(nameBox.getValue())) {
            nameBox.setValue(name);
        }
        nameEdited = false;
        if (nameSaveButton != null) {
            nameSaveButton.setMessage(Component.translatable("gui.firecontrolcompat.save_name_done"));
            nameSaveButton.setTone(CompatToggleButton.Tone.GREEN);
        }
    }

    private void compat$resetNameButton() {
        if (nameSaveButton == null) {
            return;
        }
        nameSaveButton.setMessage(Component.translatable("gui.firecontrolcompat.save_name"));
        nameSaveButton.setTone(CompatToggleButton.Tone.NORMAL);
    }

    private void compat$close() {
        // Returns to the parent rather than closing outright; onClose routes Escape here, so
        // Escape behaves like Cancel.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void onClose() {
        compat$close();
    }

    private CompatToggleButton compat$toggle(int x, int y, String labelKey, boolean initial,
                                             Consumer<Boolean> onToggle) {
        // Builds an on/off label by passing the options.on or options.off text as the argument of
        // labelKey.
        return compat$toggle(x, y,
                value -> Component.translatable(labelKey, Component.translatable(value ? "options.on" : "options.off")),
                initial, onToggle);
    }

    private CompatToggleButton compat$toggle(int x, int y, Function<Boolean, Component> messageFn,
                                             boolean initial, Consumer<Boolean> onToggle) {
        // The one-element array lets the click lambda flip and keep its own copy of the state,
        // starting from initial; onToggle mirrors each new value into the screen's field so a
        // rebuilt button starts from it.
        boolean[] state = new boolean[]{initial};
        // Toggles span the panel interior less both content margins, 294 pixels at full width.
        int width = panelWidth - CONTENT_LEFT * 2;
        CompatToggleButton button = new CompatToggleButton(x, y, width, 20, messageFn.apply(initial), clicked -> {
            state[0] = !state[0];
            onToggle.accept(state[0]);
            clicked.setMessage(messageFn.apply(state[0]));
            ((CompatToggleButton) clicked).setTone(state[0]
                    ? CompatToggleButton.Tone.GREEN
                    : CompatToggleButton.Tone.NORMAL);
        });
        // Green marks on and the plain tone marks off, both at creation and after each click.
        button.setTone(initial ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        return button;
    }

    private Component compat$launchText(boolean vertical) {
        return Component.translatable("gui.firecontrolcompat.beam_launch_mode", Component.translatable(
                vertical ? "gui.firecontrolcompat.vertical_launch" : "gui.firecontrolcompat.horizontal_launch"));
    }

    // Footer row sits one gap below the last content row.
    private int compat$footerTop() {
        // 40 + 30 * 7 + 16 = 266 in design pixels, below the laser code row at 220.
        return LABEL_TOP + STEP * 7 + FOOTER_GAP;
    }

    private int contentHeight() {
        // One more STEP covers the 20-pixel footer buttons; the total is 296, so the full
        // 300-pixel panel never scrolls.
        return compat$footerTop() + STEP;
    }

    private int cy(int designY) {
        // Converts a design y, measured from the panel top, into a screen y; with panelTop 20 and
        // scroll 30, row 70 lands at 60.
        return panelTop + designY - scroll;
    }

    private int maxScroll() {
        // With a 180-pixel panel this is 296 - 180 = 116.
        return Math.max(0, contentHeight() - panelHeight);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll() > 0) {
            // One wheel notch with scrollY of 1 moves 30 pixels, toward the top for positive and
            // down for negative, clamped to 0..maxScroll; the rebuild reruns init so every widget
            // is placed at the new offset.
            scroll = (int) Math.max(0, Math.min(maxScroll(), scroll - scrollY * STEP));
            rebuildWidgets();
            return true;
        }
        // When nothing overflows, the event falls through to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 自绘底板；不调用 super，不铺原版遮罩。
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen-wide dim overlay is drawn here, since renderBackground draws nothing.
        graphics.fill(0, 0, width, height, 0x68000000);
        int right = panelLeft + panelWidth;
        int bottom = panelTop + panelHeight;

        // 多层叠加相框：投影 -> 暗框 -> 黄铜相框 -> 内边 -> 底色 -> 标题条。
        graphics.fill(panelLeft + 4, panelTop + 5, right + 5, bottom + 6, 0x90000000);
        graphics.fill(panelLeft, panelTop, right, bottom, OUTLINE);
        graphics.fill(panelLeft + 2, panelTop + 2, right - 2, bottom - 2, BRASS);
        graphics.fill(panelLeft + 5, panelTop + 5, right - 5, bottom - 5, INNER_BORDER);
        graphics.fill(panelLeft + 7, panelTop + 28, right - 7, bottom - 7, BACKGROUND);
        graphics.fill(panelLeft + 7, panelTop + 7, right - 7, panelTop + 27, HEADER);
        graphics.fill(panelLeft + 8, panelTop + 27, right - 8, panelTop + 29, 0xFF947436);
        graphics.drawCenteredString(font, title, width / 2, panelTop + 12, WHITE);

        // 内容区裁剪：超出部分随滚轮滚动隐藏。
        graphics.enableScissor(panelLeft + 7, panelTop + 29, right - 7, bottom - 7);
        int labelX = panelLeft + CONTENT_LEFT;
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.beam_proximity_range"),
                labelX, cy(LABEL_TOP + STEP * 3) + 5, LABEL, false);
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.radar_name"),
                labelX, cy(LABEL_TOP + STEP * 5) + 5, LABEL, false);
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.laser_code"),
                labelX, cy(LABEL_TOP + STEP * 6) + 5, LABEL, false);
        // The hint line sits 14 pixels above the footer row.
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.eye_settings_hint"),
                labelX, cy(compat$footerTop() - 14), DIMMED, false);
        // Widgets are drawn inside the scissor, so those scrolled past the inner area are clipped
        // along with the labels.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();

        // 若内容溢出，绘制细滚动条。
        compat$renderScrollbar(graphics, right, bottom);
        // Both syncs run after drawing; a rebuild triggered by syncLaunch shows from the next
        // frame.
        compat$syncNameBox();
        compat$syncLaunch();
    }

    private void compat$renderScrollbar(GuiGraphics graphics, int right, int bottom) {
        int maxScroll = maxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int trackTop = panelTop + 30;
        int trackHeight = panelHeight - 42;
        int trackBottom = trackTop + trackHeight;
        int trackX = right - 12;
        graphics.fill(trackX, trackTop, trackX + 6, trackBottom, 0xFF252525);
        // Thumb size follows the visible fraction: a 180-pixel panel gives a 138-pixel track and
        // 138 * 180 / 296 = 83 pixels, never below 16.
        int thumbHeight = Math.max(16, trackHeight * panelHeight / Math.max(1, contentHeight()));
        // The long product avoids int overflow; at scroll 116 of 116 the thumb top is 55 pixels
        // down, so its bottom meets the track bottom.
        int thumbY = trackTop + (int) ((long) (trackHeight - thumbHeight) * scroll / maxScroll);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbHeight, 0xFF947436);
    }

    private void compat$syncNameBox() {
        // Skips while the user owns the name: after an unsaved edit or while the box has focus.
        if (nameBox == null || nameEdited || nameBox.isFocused()) {
            return;
        }
        String current = RadarNameState.screenName();
        if (!current.equals(nameBox.getValue())) {
            nameBox.setValue(current);
        }
    }

    private void compat$syncLaunch() {
        if (launchEdited || launchButton == null) {
            return;
        }
        // Follows the reported launch mode until the user clicks the toggle; a change rebuilds the
        // widgets so the toggle's label and tone are recreated from verticalLaunch.
        boolean current = BeamLaunchModeState.screenVertical();
        if (current != verticalLaunch) {
            verticalLaunch = current;
            rebuildWidgets();
        }
    }
}
