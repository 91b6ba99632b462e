/*
 * Client screen for one fire-control controller that edits gun-lead mode, cannon kind and charge,
 * beam launch mode, image lock, a four-character radar name, a four-digit laser code and sonar
 * select bindings; with no controller position, lead settings go to the global settings instead.
 * The constructor seeds local fields from FireControlLeadSettings, and init lays out a content
 * column in panel-relative coordinates and builds widgets shifted by the current scroll. Scroll
 * changes and remote updates rebuild the widgets by running init again. Each frame, render pulls
 * controller state from ControllerLeadClientState, BeamLaunchModeState and SonarSelectInputState
 * for any part the user has not yet edited. Cannon kind, charge, launch mode, saved name and sonar
 * binds reach the server at once; the rest is sent only by Done.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.client.ControllerKeyMappingCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.cytalix.firecontrolcompat.BeamLaunchModeState;
import com.cytalix.firecontrolcompat.ControllerLeadClientState;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.FireControlLeadSettings;
import com.cytalix.firecontrolcompat.LeadCannonKind;
import com.cytalix.firecontrolcompat.RadarNameState;
import com.cytalix.firecontrolcompat.network.BeamLaunchModePayload;
import com.cytalix.firecontrolcompat.network.ControllerLeadPayload;
import com.cytalix.firecontrolcompat.network.LaserCodePayload;
import com.cytalix.firecontrolcompat.network.LeadSettingsPayload;
import com.cytalix.firecontrolcompat.network.RadarNamePayload;
import com.cytalix.firecontrolcompat.network.SonarSelectBindPayload;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputState;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class FireControlEyeSettingsScreen extends Screen {
    /**
     * Preferred panel size. init shrinks it to fit the window, to no less than 160x120 and no more
     * than these values.
     */
    private static final int PANEL_WIDTH = 330;
    private static final int PANEL_HEIGHT = 340;
    /**
     * CONTENT_TOP is the panel-relative y of the first section header, just below the title band
     * that render paints down to CONTENT_TOP - 5.
     */
    private static final int CONTENT_LEFT = 18;
    private static final int CONTENT_TOP = 32;
    /**
     * STEP is the distance between consecutive rows and also the number of pixels one wheel notch
     * scrolls. ROW_HEIGHT is each widget's height, so adjacent rows keep a 2-pixel gap.
     */
    private static final int STEP = 20;
    private static final int ROW_HEIGHT = 18;
    private static final int SECTION_HEIGHT = 10;
    private static final int GROUP_GAP = 3;
    private static final int FIELD_WIDTH = 90;
    private static final int LABEL_WIDTH = 44;

    /**
     * ARGB colours for the layered panel frame, the header band and the label text.
     */
    private static final int OUTLINE = 0xFF342F28;
    private static final int BRASS = 0xFFB8903D;
    private static final int INNER_BORDER = 0xFF76664A;
    private static final int BACKGROUND = 0xFFF2E7CE;
    private static final int HEADER = 0xFF6B6152;
    private static final int LABEL = 0xFF3D382F;
    private static final int WHITE = 0xFFFFFF;
    private static final int DIMMED = 0xFF808080;

    /**
     * Screen restored when this one closes.
     */
    private final Screen parent;
    /**
     * Target controller and its sub-level. When the position is null, lead values go only into the
     * local global settings and every controller payload is skipped.
     */
    private final BlockPos controllerPos;
    private final UUID controllerSubLevel;
    /**
     * Local working copies of the settings, seeded in the constructor and written back by Done.
     */
    private boolean gunLead;
    private boolean verticalLaunch;
    private boolean imageLock;
    private LeadCannonKind cannonKind = LeadCannonKind.SMALL_CANNON;
    /**
     * Propellant charge used only with BIG_CANNON; the charge button cycles it 1 to 8.
     */
    private int bigCharge = 4;
    private Button cannonKindWidget;
    /**
     * Set once the user changes cannon kind or charge. After that, neither init nor render
     * overwrites them with the controller's reported values.
     */
    private boolean leadEdited;

    /**
     * launchEdited and nameEdited likewise stop the per-frame syncing of launch mode and of the
     * name box after a user edit.
     */
    private boolean launchEdited;
    private boolean nameEdited;
/**
 * Digits typed into the laser box. Keeping them in a field lets a rebuild recreate the box with
 * the same text.
 */
private String laserCode = "";
    /**
     * Done sends a LaserCodePayload only when this is true.
     */
    private boolean laserTouched;
    private CompatToggleButton launchButton;
    private EditBox nameBox;
    private EditBox laserBox;
    private CompatToggleButton nameSaveButton;
    /**
     * Sonar binding type waiting for the next key press, or null when no capture is running.
     * keyPressed consumes it.
     */
    private RemoteControllerCompat.Type sonarCapturing;
    private CompatToggleButton sonarNormalButton;
    private CompatToggleButton sonarAdvancedButton;
    private CompatToggleButton sonarWirelessButton;
    private CompatToggleButton sonarRedstoneFirstButton;
    private CompatToggleButton sonarRedstoneSecondButton;
    /**
     * Guards the one-off request sent from init, so rebuilds caused by scrolling do not repeat it.
     */
    private boolean sonarRefreshSent;
    /**
     * Panel origin and size in screen pixels, recomputed by each init.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth = PANEL_WIDTH;
    private int panelHeight = PANEL_HEIGHT;

    /**
     * Scroll offset in pixels, which cy subtracts from every content y. init clamps it to
     * 0..maxScroll.
     */
    private int scroll;
    private int step = STEP;
    /**
     * Panel-relative y of each section header and row, filled in by init. These are unscrolled
     * content coordinates.
     */
    private int sectionWeapons;
    private int sectionCallsign;
    private int sectionSonar;
    private int rowLead;
    private int rowBeam;
    private int rowName;
    private int rowLaser;
    private int rowSonarA;
    private int rowSonarB;

    /**
     * Space between the sonar rows and the footer: a 2-pixel gap, one 9-pixel hint line and a
     * 3-pixel gap, 14 pixels in all.
     */
    private static final int FOOTER_HINT_GAP = 2;

    private static final int HINT_HEIGHT = 9;

    private static final int HINT_FOOTER_GAP = 3;

    private static final int FOOTER_ROOM = FOOTER_HINT_GAP + HINT_HEIGHT + HINT_FOOTER_GAP;

    /**
     * Height reserved for the footer button row, both in contentHeight and in the visible-area
     * limits.
     */
    private static final int FOOTER_HEIGHT = 22;

    /**
     * True from a left press on the scrollbar track until its release. It drives mouseDragged and
     * the lighter thumb colour.
     */
    private boolean barDragging;

    /**
     * Panel-relative top of the footer row in unscrolled content coordinates; it stays 0 until
     * init runs.
     */
    private int footerRowTop;
    /**
     * Latest name typed or saved. When filling the name box it is preferred over RadarNameState,
     * so rebuilds do not lose unsaved text.
     */
    private String pendingName;
    /**
     * Starts from the current global settings. Per-controller lead values may replace kind and
     * charge later in init.
     */
    public FireControlEyeSettingsScreen(Screen parent, BlockPos controllerPos, UUID controllerSubLevel) {
        super(Component.translatable("gui.firecontrolcompat.eye_settings"));
        this.parent = parent;
        this.controllerPos = controllerPos;
        this.controllerSubLevel = controllerSubLevel;
        this.gunLead = FireControlLeadSettings.gunLeadEnabled();
        this.verticalLaunch = FireControlLeadSettings.beamVerticalLaunch();
        this.imageLock = FireControlLeadSettings.imageLockEnabled();
        this.cannonKind = FireControlLeadSettings.leadCannonKind();
        this.bigCharge = FireControlLeadSettings.bigCannonCharge();
    }

    /**
     * Runs on open, on resize and through rebuildWidgets. It recomputes the layout, clamps scroll
     * and recreates every widget from the fields.
     */
    @Override
    protected void init() {
        FireControlCompat.LOGGER.info("[firecontrolcompat] eye-page init entered pos={} sub={} window={}x{} scroll={}", controllerPos, controllerSubLevel, width, height, scroll);
        // Example: a 300x200 window gives panelWidth 280 and panelHeight 180, which puts both
        // panelLeft and panelTop at 10.
        this.panelWidth = Math.min(PANEL_WIDTH, Math.max(160, this.width - 20));
        this.panelHeight = Math.min(PANEL_HEIGHT, Math.max(120, this.height - 20));
        this.panelLeft = Math.max(0, (this.width - this.panelWidth) / 2);
        this.panelTop = Math.max(2, (this.height - this.panelHeight) / 2);
        this.step = STEP;
        // Lays out the column top-down. With the constants, sections sit at 32, 85 and 138, and
        // rows at 42, 62, 95, 115, 148 and 168.
        int y = CONTENT_TOP;
        this.sectionWeapons = y;
        y += SECTION_HEIGHT;
        this.rowLead = y;
y += this.step;
        this.rowBeam = y;
y += this.step;
        y += GROUP_GAP;
        this.sectionCallsign = y;
        y += SECTION_HEIGHT;
        this.rowName = y;
y += this.step;
        this.rowLaser = y;
y += this.step;
        y += GROUP_GAP;
        this.sectionSonar = y;
        y += SECTION_HEIGHT;
        this.rowSonarA = y;
y += this.step;
        this.rowSonarB = y;

        // The footer starts below the last row plus the hint room: 168 + 18 + 14 = 200, which
        // makes contentHeight 222.
        this.footerRowTop = this.rowSonarB + ROW_HEIGHT + FOOTER_ROOM;
        // Clamped here because a resize can shrink maxScroll below the scroll kept from before.
        this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll()));
        int contentLeft = panelLeft + CONTENT_LEFT;
        // Controller values are adopted before the cannon buttons are built, so their labels and
        // whether the charge button exists match those values.
        compat$adoptControllerLead();
        FireControlCompat.LOGGER.info("[firecontrolcompat] lead-open pos={} sub={} kind={} charge={} panelTop={} panelHeight={} footerTop={}", controllerPos, controllerSubLevel, cannonKind, bigCharge, panelTop, panelHeight, compat$footerTop());
        int cy = cy(rowLead);
        int leadWidth = 84;
        int kindWidth = 116;
        int chargeWidth = 74;
        int chargeRight = panelLeft + panelWidth - 12;
        // The lead toggle only flips the local flag and its label; its value is saved by Done.
        addRenderableWidget(new CompatToggleButton(contentLeft, cy, leadWidth, ROW_HEIGHT,
                Component.literal("提前量：" + (gunLead ? "开" : "关")), button -> {
            this.gunLead = !this.gunLead;
            button.setMessage(Component.literal("提前量：" + (this.gunLead ? "开" : "关")));
        }));
        // Changing the kind saves at once and rebuilds the widgets, because the charge button
        // exists only for BIG_CANNON.
        this.cannonKindWidget = addRenderableWidget(new CompatToggleButton(contentLeft + leadWidth + 8, cy, kindWidth, ROW_HEIGHT,
                compat$cannonKindText(), button -> {
            this.cannonKind = compat$nextCannonKind(this.cannonKind);
            this.leadEdited = true;
            compat$saveLead("cannon-kind");
            this.rebuildWidgets();
        }));
        // The charge button sits right-aligned, 12 pixels in from the panel edge.
        if (this.cannonKind == LeadCannonKind.BIG_CANNON) {
            addRenderableWidget(new CompatToggleButton(chargeRight - chargeWidth, cy, chargeWidth, ROW_HEIGHT,
                    Component.literal("装药" + this.bigCharge), button -> {
                // Charge cycles 1 through 8; any value of 8 or more wraps to 1.
                this.bigCharge = this.bigCharge >= 8 ? 1 : this.bigCharge + 1;
                this.leadEdited = true;
                compat$saveLead("cannon-charge");
                button.setMessage(Component.literal("装药" + this.bigCharge));
            }));
        }

        // Two half-width buttons with a 6-pixel gap: a 330-pixel panel gives 144 pixels each.
        int toggleWidth = Math.max(70, (panelWidth - 36 - 6) / 2);
        int beamRowY = cy(rowBeam);
        // Launch mode goes to the controller at once. It also sets launchEdited, so per-frame
        // syncing stops overriding it.
        this.launchButton = compat$toggle(contentLeft, beamRowY, toggleWidth, this::compat$launchText, verticalLaunch, value -> {
            this.verticalLaunch = value;
            this.launchEdited = true;
            if (this.controllerPos != null) {
                PacketDistributor.sendToServer(new BeamLaunchModePayload(this.controllerPos, this.controllerSubLevel, value));
            }
        });
        addRenderableWidget(this.launchButton);
        // Image lock stays local until Done.
        addRenderableWidget(compat$toggle(contentLeft + toggleWidth + 6, beamRowY, toggleWidth, "gui.firecontrolcompat.ir_image_lock", imageLock, value -> imageLock = value));

        int nameRowY = cy(rowName);
        int fieldLeft = contentLeft + LABEL_WIDTH;
        int nameButtonWidth = 56;
        // The name box takes what is left of the row after the label and the Save button: 330 - 36
        // - 44 - 56 - 6 = 188 pixels.
        int nameFieldWidth = Math.max(60, panelWidth - 36 - LABEL_WIDTH - nameButtonWidth - 6);
        this.nameBox = new EditBox(this.font, fieldLeft, nameRowY, nameFieldWidth, ROW_HEIGHT, Component.literal(""));
        this.nameBox.setMaxLength(4);
        this.nameBox.setHint(Component.literal("最多4字符"));
        // The value is filled in before the responder is set, so loading it does not mark the name
        // as edited.
        this.nameBox.setValue(compat$nameValue());
        // Every change is recorded in pendingName, but only a change made while the box is focused
        // counts as a user edit. Such an edit also turns the Save button back from its saved look.
        this.nameBox.setResponder(value -> {
            this.pendingName = value;

            if (this.nameBox != null && this.nameBox.isFocused()) {
                this.nameEdited = true;

                compat$resetNameButton();
            }
        });
        addRenderableWidget(this.nameBox);
        this.nameSaveButton = new CompatToggleButton(fieldLeft + nameFieldWidth + 6, nameRowY, nameButtonWidth, ROW_HEIGHT,
                Component.translatable("gui.firecontrolcompat.save_name"), button -> compat$saveName());
        addRenderableWidget(this.nameSaveButton);
        this.laserBox = new EditBox(this.font, fieldLeft, cy(rowLaser), FIELD_WIDTH, ROW_HEIGHT,
                Component.translatable("gui.firecontrolcompat.laser_code"));
        this.laserBox.setMaxLength(4);
        this.laserBox.setHint(Component.translatable("gui.firecontrolcompat.laser_code_hint"));
        // Restored from the field before the responder is attached, so a rebuild does not set
        // laserTouched.
        this.laserBox.setValue(laserCode);
        this.laserBox.setResponder(value -> {
            // Strips every non-digit and writes the cleaned text back; the return keeps the
            // rejected text out of laserCode. Example: typing 12a leaves 12.
            if (!value.isEmpty() && !value.chars().allMatch(Character::isDigit)) {
                this.laserBox.setValue(value.replaceAll("[^0-9]", ""));
                return;
            }
            this.laserCode = value;
            this.laserTouched = true;
        });
        addRenderableWidget(this.laserBox);

        // The redstone row is split in halves and the key row in thirds, with 6-pixel gaps: a
        // 330-pixel panel gives 144 and 94 pixels.
        int redstoneWidth = Math.max(90, (panelWidth - 36 - 6) / 2);
        int sonarWidth = Math.max(60, (panelWidth - 36 - 12) / 3);
        int sonarRowY = cy(rowSonarA);
        int redstoneRowY = cy(rowSonarB);
        // Done and Cancel sit on the pinned footer row, which stays inside the panel while the
        // content scrolls; see compat$pinnedFooterRow.
        int footerY = panelTop + compat$pinnedFooterRow();
        int panelBottomInner = panelTop + panelHeight - 7;
        this.sonarNormalButton = addRenderableWidget(new CompatToggleButton(contentLeft, sonarRowY, sonarWidth, ROW_HEIGHT,
                compat$sonarText(RemoteControllerCompat.Type.NORMAL), button -> compat$captureSonarKey(RemoteControllerCompat.Type.NORMAL)));
        this.sonarAdvancedButton = addRenderableWidget(new CompatToggleButton(contentLeft + sonarWidth + 6, sonarRowY, sonarWidth, ROW_HEIGHT,
                compat$sonarText(RemoteControllerCompat.Type.ADVANCED), button -> compat$captureSonarKey(RemoteControllerCompat.Type.ADVANCED)));
        this.sonarWirelessButton = addRenderableWidget(new CompatToggleButton(contentLeft + (sonarWidth + 6) * 2, sonarRowY, sonarWidth, ROW_HEIGHT,
                compat$sonarText(RemoteControllerCompat.Type.WIRELESS), button -> compat$captureSonarKey(RemoteControllerCompat.Type.WIRELESS)));
        this.sonarRedstoneFirstButton = addRenderableWidget(new CompatToggleButton(contentLeft, redstoneRowY, redstoneWidth, ROW_HEIGHT,
                compat$sonarFrequencyText(true), button -> compat$bindSonarRedstone(true)));
        this.sonarRedstoneSecondButton = addRenderableWidget(new CompatToggleButton(contentLeft + redstoneWidth + 6, redstoneRowY, redstoneWidth, ROW_HEIGHT,
                compat$sonarFrequencyText(false), button -> compat$bindSonarRedstone(false)));

        addRenderableWidget(new CompatToggleButton(contentLeft, footerY, 140, 20, Component.translatable("gui.done"), button -> compat$saveAndClose()));
        addRenderableWidget(new CompatToggleButton(panelLeft + panelWidth - CONTENT_LEFT - 140, footerY, 140, 20, Component.translatable("gui.cancel"), button -> compat$close()));
        // Applies the capture tones and current labels to the newly built sonar buttons.
        compat$refreshSonarKeys();
        // The hint sits one font line above the footer, with a 3-pixel gap. render draws it with
        // the same formula.
        int hintBaseY = panelTop + compat$pinnedFooterRow() - HINT_FOOTER_GAP;
        int hintY = hintBaseY - this.font.lineHeight;
        // Only a diagnostic log. The booleans test whether each sonar row and the footer lie
        // between panelTop + 29 and the inner bottom edge, and whether the hint fits between the
        // sonar rows and the footer.
        FireControlCompat.LOGGER.info("[firecontrolcompat] eye-rows built sections={},{},{} rows={},{},{},{},{},{} sonarLine1={} sonarLine2={} footer={} hint={} hintTop={} hintBottom={} sonarBottom={} panelTop={} panelHeight={} scroll={} step={} contentHeight={} visible={} maxScroll={} line1in={} line2in={} footerIn={} hintClear={} bar={}", sectionWeapons, sectionCallsign, sectionSonar, rowLead, rowBeam, rowName, rowLaser, rowSonarA, rowSonarB, sonarRowY, redstoneRowY, footerY, compat$pinnedFooterRow(), hintY, hintY + this.font.lineHeight, Math.max(sonarRowY, redstoneRowY) + ROW_HEIGHT, panelTop, panelHeight, scroll, step, contentHeight(), visibleContentBottom(), maxScroll(), sonarRowY >= panelTop + 29 && sonarRowY + ROW_HEIGHT <= panelBottomInner, redstoneRowY >= panelTop + 29 && redstoneRowY + ROW_HEIGHT <= panelBottomInner, footerY >= panelTop + 29 && footerY + 20 <= panelBottomInner, hintY >= Math.max(sonarRowY, redstoneRowY) + ROW_HEIGHT && hintY + this.font.lineHeight <= footerY, maxScroll() > 0);
        // Sends kind 5 with an empty signal once per screen instance. The flag survives rebuilds
        // because init never resets it.
        if (this.controllerPos != null && !this.sonarRefreshSent) {
            this.sonarRefreshSent = true;
            PacketDistributor.sendToServer(new SonarSelectBindPayload(this.controllerPos, this.controllerSubLevel, 5, ""));
        }
    }

    /**
     * Without a controller, kind and charge go straight into the global lead target. With one,
     * only a ControllerLeadPayload is sent and the local settings are untouched. The reason
     * argument only labels the log line.
     */
    private void compat$saveLead(String reason) {
        if (this.controllerPos == null) {
            FireControlLeadSettings.applyLeadTarget(this.cannonKind, this.bigCharge);
            FireControlCompat.LOGGER.info("[firecontrolcompat] lead-save client source=global-fallback (no controller) reason={} kind={} charge={}", reason, this.cannonKind, this.bigCharge);
            return;
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] lead-save client send reason={} pos={} sub={} kind={} charge={}", reason, this.controllerPos, this.controllerSubLevel, this.cannonKind, this.bigCharge);
        PacketDistributor.sendToServer(new ControllerLeadPayload(this.controllerPos, this.controllerSubLevel, this.cannonKind.name(), this.bigCharge));
    }

    private void compat$saveAndClose() {
// Beam range is not editable here, so its current value is read back and passed through unchanged,
// as are the three torpedo values.
double beamRange = FireControlLeadSettings.beamProximityRange();
        if (this.controllerPos == null) {
            FireControlLeadSettings.applyLeadTarget(this.cannonKind, this.bigCharge);
            FireControlCompat.LOGGER.info("[firecontrolcompat] lead-save client source=global-fallback (no controller) kind={} charge={}", this.cannonKind, this.bigCharge);
        } else {
            FireControlCompat.LOGGER.info("[firecontrolcompat] lead-save client send pos={} sub={} kind={} charge={}", this.controllerPos, this.controllerSubLevel, this.cannonKind, this.bigCharge);
        }
// Applies the values locally, then sends the same nine values to the server, so both sides hold
// the global settings chosen here.
FireControlLeadSettings.apply(gunLead, verticalLaunch, beamRange, false, 0.0, imageLock, FireControlLeadSettings.torpedoHoldDepth(), FireControlLeadSettings.torpedoDepth(), FireControlLeadSettings.torpedoActivationDistance());
        PacketDistributor.sendToServer(new LeadSettingsPayload(gunLead, verticalLaunch, beamRange, false, 0.0, imageLock, FireControlLeadSettings.torpedoHoldDepth(), FireControlLeadSettings.torpedoDepth(), FireControlLeadSettings.torpedoActivationDistance()));
        // Kind and charge are sent again even though each click already sent them, so Done leaves
        // the controller with the final values.
        if (this.controllerPos != null) {
            compat$saveLead("done");
        }
if (this.controllerPos != null) {
            // The name is sent on Done whether or not Save was pressed; a missing box sends an
            // empty name.
            PacketDistributor.sendToServer(new RadarNamePayload(this.controllerPos, this.controllerSubLevel, this.nameBox == null ? "" : this.nameBox.getValue().trim()));
            // Without a laser edit, no code is sent and the screen closes here.
            if (!this.laserTouched) {
                compat$close();
                return;
            }

            int code = 0;

            // Empty text sends code 0. Other text is clamped to 0..9999, and unparsable text also
            // stays 0.
            String text = this.laserBox == null ? this.laserCode : this.laserBox.getValue().trim();
            if (text != null && !text.isEmpty()) {

                try {

                    code = Math.max(0, Math.min(9999, Integer.parseInt(text)));

                } catch (NumberFormatException ignored) {}
            }
            PacketDistributor.sendToServer(new LaserCodePayload(this.controllerPos, this.controllerSubLevel, code));
        }
compat$close();
    }

    /**
     * Sends the trimmed name to the controller and applies it to RadarNameState on this client
     * even without a controller. The button then shows green as saved until the next focused edit.
     */
    private void compat$saveName() {
        String text = this.nameBox == null ? "" : this.nameBox.getValue().trim();
        this.pendingName = text;
        if (this.controllerPos != null) {
            PacketDistributor.sendToServer(new RadarNamePayload(this.controllerPos, this.controllerSubLevel, text));
        }

        RadarNameState.applyScreenName(text);
if (this.nameBox != null && !text.equals(this.nameBox.getValue())) this.nameBox.setValue(text);
// Clearing nameEdited lets compat$syncNameBox resume updating the box from state once the box
// loses focus.
this.nameEdited = false;
if (this.nameSaveButton != null) {
            this.nameSaveButton.setMessage(Component.translatable("gui.firecontrolcompat.save_name_done"));
            this.nameSaveButton.setTone(CompatToggleButton.Tone.GREEN);
        }
    }
    /**
     * Restores the Save button's normal label and tone after a new edit.
     */
    private void compat$resetNameButton() {
        if (this.nameSaveButton == null) return;
        this.nameSaveButton.setMessage(Component.translatable("gui.firecontrolcompat.save_name"));
        this.nameSaveButton.setTone(CompatToggleButton.Tone.NORMAL);
    }

    /**
     * Returns to the parent screen. Any Done-only value not yet sent is dropped.
     */
    private void compat$close() {
        FireControlCompat.LOGGER.info("[firecontrolcompat] lead-close pos={} kind={} charge={} edited={}", controllerPos, cannonKind, bigCharge, leadEdited);
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Escape arrives here through the default key handling, so it acts like Cancel.
     */
    @Override
    public void onClose() {
        compat$close();
    }

    /**
     * Toggle overloads. A translation key is filled with on/off text, and a call without a width
     * gets the full content width.
     */
    private CompatToggleButton compat$toggle(int x, int y, String key, boolean initial, Consumer<Boolean> changed) {
        return compat$toggle(x, y, compat$fullWidth(), key, initial, changed);
    }

    private CompatToggleButton compat$toggle(int x, int y, int width, String key, boolean initial, Consumer<Boolean> changed) {
        return compat$toggle(x, y, width, value -> Component.translatable(key, Component.translatable(value ? "options.on" : "options.off")), initial, changed);
    }

    private CompatToggleButton compat$toggle(int x, int y, Function<Boolean, Component> text, boolean initial, Consumer<Boolean> changed) {
        return compat$toggle(x, y, compat$fullWidth(), text, initial, changed);
    }

    /**
     * The state lives in a one-element array so the press lambda can flip it. The callback
     * receives the new value before the label and tone update, with green meaning on.
     */
    private CompatToggleButton compat$toggle(int x, int y, int width, Function<Boolean, Component> text,
                                             boolean initial, Consumer<Boolean> changed) {
        final boolean[] value = new boolean[]{initial};
        CompatToggleButton button = new CompatToggleButton(x, y, width, ROW_HEIGHT, text.apply(initial), pressed -> {
            value[0] = !value[0];
            changed.accept(value[0]);
            pressed.setMessage(text.apply(value[0]));
            ((CompatToggleButton) pressed).setTone(
                    value[0] ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        });
        button.setTone(initial ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        return button;
    }

    /**
     * Content width inside the 18-pixel margins on both sides.
     */
    private int compat$fullWidth() {
        return panelWidth - 36;
    }

    private Component compat$launchText(boolean vertical) {
        return Component.translatable("gui.firecontrolcompat.beam_launch_mode", Component.translatable(vertical ? "gui.firecontrolcompat.vertical_launch" : "gui.firecontrolcompat.horizontal_launch"));
    }


    /**
     * Falls back to 46 before init has set footerRowTop.
     */
    private int compat$footerTop() {
        return footerRowTop > 0 ? footerRowTop : 46;
    }

    /**
     * Total content height in panel-relative pixels: the footer top plus the footer height, 222
     * with the current rows.
     */
    private int contentHeight() {
        return compat$footerRowTop() + FOOTER_HEIGHT;
    }

    private int compat$footerRowTop() {
        return this.footerRowTop > 0 ? this.footerRowTop : compat$footerTop();
    }

    /**
     * Lowest footer top that still fits the 22-pixel footer and its gap above the inner bottom
     * edge (7 pixels), and never less than CONTENT_TOP + 29. For panelHeight 180 this is 149.
     */
    private int compat$footerRowLimit() {

        return Math.max(CONTENT_TOP + 29, panelHeight - 7 - FOOTER_HEIGHT - FOOTER_HINT_GAP);
    }

    /**
     * The footer follows the content as it scrolls but is capped at the limit, so it stays
     * visible. In a 180-pixel panel at scroll 0 it sits at 149 instead of 200; at scroll 85 it
     * moves up to 115.
     */
    private int compat$pinnedFooterRow() {
        return Math.max(CONTENT_TOP + 29, Math.min(compat$footerRowTop() - this.scroll, compat$footerRowLimit()));
    }

    /**
     * Bottom of the scrolled area. When all content fits, 4 pixels are left above the footer;
     * otherwise the hint room is subtracted as well. It never goes below 80. A 340 panel gives
     * 307, where the content fits; a 180 panel gives 137.
     */
    private int visibleContentBottom() {

        int desiredBottom = Math.max(SECTION_HEIGHT * 8, panelHeight - 7 - FOOTER_HEIGHT - 4);
        if (contentHeight() <= desiredBottom) return desiredBottom;
        return Math.max(SECTION_HEIGHT * 8, panelHeight - 7 - FOOTER_HEIGHT - FOOTER_ROOM);
    }

    /**
     * Maps a content y to a screen y. Example: panelTop 10, row 148 and scroll 20 give 138.
     */
    private int cy(int contentY) {
        return panelTop + contentY - this.scroll;
    }

    /**
     * Example: a 180 panel gives 222 - 137 = 85. A full 340 panel gives 0, which hides the
     * scrollbar and turns off wheel and bar handling.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight() - visibleContentBottom());
    }

    /**
     * One wheel notch moves STEP pixels, and a positive scrollY (wheel up) reduces scroll; scroll
     * 50 with scrollY 1 becomes 30. Widgets are rebuilt only when the value changed, but the event
     * is consumed whenever scrolling is possible.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = this.maxScroll();
        if (maxScroll > 0) {
            int before = this.scroll;
            this.scroll = (int) Math.max(0, Math.min(maxScroll, this.scroll - scrollY * this.step));
            if (this.scroll != before) {
                this.rebuildWidgets();
            }
            FireControlCompat.LOGGER.info("[firecontrolcompat] scrollbar: kind=wheel from={} to={} max={} bar={}", before, this.scroll, maxScroll, compat$barThumb());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The track as {x, y, width, height}: 12 pixels in from the right edge, 2 pixels above the
     * content top, and panelHeight - 42 tall.
     */
    private int[] compat$barTrack() {
        int x = panelLeft + panelWidth - 12;
        int y = panelTop + CONTENT_TOP - 2;
        int height = panelHeight - 42;
        return new int[]{x, y, 6, height};
    }

    /**
     * Thumb length is the track height scaled by visible over full content, kept between 16 and
     * the track height. A 180 panel gives 138 * 137 / 222 = 85.
     */
    private int compat$barThumb() {
        int[] track = compat$barTrack();
        int visible = visibleContentBottom();
        int full = contentHeight();
        int thumbHeight = (int) ((long) track[3] * visible / Math.max(1, full));
        return Math.max(16, Math.min(track[3], thumbHeight));
    }

    /**
     * Inverse of compat$thumbY: the thumb top's position within the track's free travel becomes a
     * 0..1 ratio of maxScroll, which is then rounded. In a 180 panel the travel is 53, so a thumb
     * top 18 pixels down gives round(18 / 53 * 85) = 29.
     */
    private int compat$scrollForThumbY(int thumbY) {
        int[] track = compat$barTrack();
        int thumbHeight = compat$barThumb();
        int travel = Math.max(1, track[3] - thumbHeight);
        double ratio = Math.max(0, Math.min(1, (thumbY - track[1]) / (double) travel));
        return (int) Math.round(ratio * this.maxScroll());
    }

    /**
     * A click within 3 pixels of either side of the track starts a drag. A click off the thumb
     * first jumps so that the thumb centres on the pointer. The click is consumed, so widgets
     * under the track never receive it.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && maxScroll() > 0) {
            int[] track = compat$barTrack();
            boolean onTrack = mouseX >= track[0] - 3 && mouseX <= track[0] + track[2] + 3
                    && mouseY >= track[1] && mouseY <= track[1] + track[3];
            if (onTrack) {
                int before = this.scroll;
                this.barDragging = true;
                int thumbHeight = compat$barThumb();
                int thumbTop = compat$thumbY();
                boolean onThumb = mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight;
                if (!onThumb) {
                    this.scroll = compat$scrollForThumbY((int) mouseY - thumbHeight / 2);
                    this.rebuildWidgets();
                }
                FireControlCompat.LOGGER.info("[firecontrolcompat] scrollbar: kind={} from={} to={} max={}", onThumb ? "thumb" : "track", before, this.scroll, this.maxScroll());
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Each drag event re-centres the thumb on the pointer and rebuilds the widgets, so they follow
     * the bar.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        if (this.barDragging && button == 0) {
            int before = this.scroll;
            this.scroll = compat$scrollForThumbY((int) mouseY - compat$barThumb() / 2);
            this.rebuildWidgets();
            if (before != this.scroll) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] scrollbar: kind=thumb from={} to={} max={}", before, this.scroll, this.maxScroll());
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Ends a scrollbar drag; other releases go to the default handling.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.barDragging) {
            this.barDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The thumb top moves linearly from the track top at scroll 0 to the track bottom minus the
     * thumb at maxScroll. Long arithmetic avoids overflow, and max(1, …) avoids a division by
     * zero.
     */
    private int compat$thumbY() {
        int[] track = compat$barTrack();
        int thumbHeight = compat$barThumb();
        int travel = Math.max(1, track[3] - thumbHeight);
        int max = maxScroll();
        return track[1] + (int) ((long) travel * this.scroll / Math.max(1, max));
    }

    /**
     * Left empty because render paints its own dim overlay over the whole window.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Pulls remote state before drawing, which may rebuild widgets within this frame. It draws the
     * shadow, frame layers and title first. Section labels, field labels, widgets and the hint are
     * then clipped to the content area, so scrolled rows are cut at the panel edge. The scrollbar
     * is drawn after the clip ends.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        compat$syncLead();
        compat$syncLaunchMode();
        compat$refreshSonarKeys();
        graphics.fill(0, 0, this.width, this.height, 0x68000000);
        int right = panelLeft + panelWidth;
        int bottom = panelTop + panelHeight;
        graphics.fill(panelLeft + 4, panelTop + 5, right + 5, bottom + 6, 0x90000000);
        graphics.fill(panelLeft, panelTop, right, bottom, OUTLINE);
        graphics.fill(panelLeft + 2, panelTop + 2, right - 2, bottom - 2, BRASS);
        graphics.fill(panelLeft + 5, panelTop + 5, right - 5, bottom - 5, INNER_BORDER);
        graphics.fill(panelLeft + 7, panelTop + CONTENT_TOP - 4, right - 7, bottom - 7, BACKGROUND);
        graphics.fill(panelLeft + 7, panelTop + 7, right - 7, panelTop + CONTENT_TOP - 5, HEADER);
        graphics.fill(panelLeft + 8, panelTop + CONTENT_TOP - 5, right - 8, panelTop + CONTENT_TOP - 3, 0xFF947436);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, panelTop + 12, WHITE);
        graphics.enableScissor(panelLeft + 7, panelTop + CONTENT_TOP - 3, right - 7, bottom - 7);
        int contentLeft = panelLeft + CONTENT_LEFT;
        compat$section(graphics, contentLeft, sectionWeapons, "gui.firecontrolcompat.section_weapons");
        compat$section(graphics, contentLeft, sectionCallsign, "gui.firecontrolcompat.section_callsign");
        compat$section(graphics, contentLeft, sectionSonar, "gui.firecontrolcompat.section_sonar");
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.radar_name"), contentLeft, cy(rowName) + 5, LABEL, false);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.laser_code"), contentLeft, cy(rowLaser) + 5, LABEL, false);
        // Widgets are drawn inside the clip, so rows scrolled past the content area are hidden.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(this.font, Component.translatable("gui.firecontrolcompat.eye_settings_hint"), contentLeft, panelTop + compat$pinnedFooterRow() - HINT_FOOTER_GAP - this.font.lineHeight, DIMMED, false);
        graphics.disableScissor();
        compat$renderScrollbar(graphics, right, bottom);
        // Name box syncing runs after drawing, so a changed name shows on the next frame.
        compat$syncNameBox();
    }

    /**
     * Draws a header with a rule from the end of its text to the right margin. A header at content
     * y 0 or less is skipped.
     */
    private void compat$section(GuiGraphics graphics, int x, int contentY, String key) {
        int y = cy(contentY);
        if (contentY <= 0) {
            return;
        }

        graphics.drawString(this.font, Component.translatable(key), x, y, LABEL, false);
        int lineX = x + this.font.width(Component.translatable(key)) + 6;
        int lineY = y + 4;
        if (lineX < panelLeft + panelWidth - CONTENT_LEFT) {
            graphics.fill(lineX, lineY, panelLeft + panelWidth - CONTENT_LEFT, lineY + 1, INNER_BORDER);
        }

    }

    /**
     * Unsaved or last-saved text wins over the stored screen name.
     */
    private String compat$nameValue() {
        if (this.pendingName != null) return this.pendingName;
        return RadarNameState.screenName();
    }

    /**
     * Nothing is drawn while the content fits. The thumb border turns lighter during a drag.
     */
    private void compat$renderScrollbar(GuiGraphics graphics, int right, int bottom) {
        int max = this.maxScroll();
        if (max <= 0) {
            return;
        }

        int[] track = compat$barTrack();
        int thumbHeight = compat$barThumb();
        int thumbY = compat$thumbY();
        graphics.fill(track[0] - 1, track[1] - 1, track[0] + track[2] + 1, track[1] + track[3] + 1, OUTLINE);
        graphics.fill(track[0], track[1], track[0] + track[2], track[1] + track[3], 0xFF252525);
int thumbColor = this.barDragging ? 0xFFE2D2AC : 0xFF947436;
        graphics.fill(track[0], thumbY, track[0] + track[2], thumbY + thumbHeight, thumbColor);
        graphics.fill(track[0] + 1, thumbY + 1, track[0] + track[2] - 1, thumbY + thumbHeight - 1, BRASS);

    }

    /**
     * Leaves the box alone while the user has edited the name or the box has focus; otherwise it
     * mirrors compat$nameValue.
     */
    private void compat$syncNameBox() {
        if (this.nameBox == null || this.nameEdited || this.nameBox.isFocused()) {
            return;
        }
        String desired = compat$nameValue();
        if (!desired.equals(this.nameBox.getValue())) this.nameBox.setValue(desired);
    }

    /**
     * Runs only if the user has not touched kind or charge and ControllerLeadClientState holds an
     * answer for this exact position and sub-level. A null kind or a negative charge keeps the
     * current value.
     */
    private void compat$adoptControllerLead() {
        if (this.leadEdited || this.controllerPos == null) {
            return;
        }

        if (!ControllerLeadClientState.matches(this.controllerPos, this.controllerSubLevel)) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] lead-adopt pos={} sub={} source=pending (no answer for this computer yet)", this.controllerPos, this.controllerSubLevel);
            return;
        }
LeadCannonKind kind = ControllerLeadClientState.kind();
if (kind != null) {
            this.cannonKind = kind;
        }
int charge = ControllerLeadClientState.charge();
if (charge >= 0) {
            this.bigCharge = charge;
        }
FireControlCompat.LOGGER.info("[firecontrolcompat] lead-adopt pos={} source=controller kind={} charge={}", this.controllerPos, this.cannonKind, this.bigCharge);
    }

    /**
     * Follows the launch-mode state until the user toggles it here. A change rebuilds the widgets
     * so the toggle's label and tone match.
     */
    private void compat$syncLaunchMode() {
        if (this.launchEdited || this.controllerPos == null) {
            return;
        }
boolean value = BeamLaunchModeState.screenVertical();
        if (value != this.verticalLaunch) {
            this.verticalLaunch = value;
            this.rebuildWidgets();
        }
    }


    /**
     * Per-frame version of compat$adoptControllerLead. It rebuilds only when kind or charge
     * actually differ, so a late controller answer updates the buttons.
     */
    private void compat$syncLead() {
        if (this.leadEdited || this.controllerPos == null) {
            return;
        }

        if (!ControllerLeadClientState.matches(this.controllerPos, this.controllerSubLevel)) {
            return;
        }
LeadCannonKind kind = ControllerLeadClientState.kind();
        int charge = ControllerLeadClientState.charge();
        boolean changed = false;
        if (kind != null && kind != this.cannonKind) {
            this.cannonKind = kind;
changed = true;
        }
if (charge >= 0 && charge != this.bigCharge) {
            this.bigCharge = charge;
changed = true;
        }
if (changed) {
            this.rebuildWidgets();
        }
    }

    /**
     * Label for the cannon kind button. Any kind other than the three listed gets the default
     * label.
     */
    private Component compat$cannonKindText() {
        return Component.literal(switch (this.cannonKind) {
            case SMALL_CANNON -> "提前量：小炮";
            case MEDIUM_CANNON -> "提前量：中炮";
            case BIG_CANNON -> "提前量：大炮";
            default -> "提前量：机炮";
        });
    }

    /**
     * Cycles SMALL, MEDIUM, BIG and back to SMALL; any other kind restarts at SMALL.
     */
    private LeadCannonKind compat$nextCannonKind(LeadCannonKind kind) {
        return switch (kind) {
            case SMALL_CANNON -> LeadCannonKind.MEDIUM_CANNON;
            case MEDIUM_CANNON -> LeadCannonKind.BIG_CANNON;
            default -> LeadCannonKind.SMALL_CANNON;
        };
    }

    /**
     * Button text for each binding type. WIRELESS and ADVANCED have their own keys, and any other
     * type uses the normal key.
     */
    private Component compat$sonarText(RemoteControllerCompat.Type type) {
        String key = type == RemoteControllerCompat.Type.WIRELESS ? "gui.firecontrolcompat.sonar_key_wireless"
                : type == RemoteControllerCompat.Type.ADVANCED ? "gui.firecontrolcompat.sonar_key_advanced" : "gui.firecontrolcompat.sonar_key_normal";
        return Component.translatable(key, compat$sonarKeyName(type));
    }

    private Component compat$sonarFrequencyText(boolean first) {
        return Component.translatable(first ? "gui.firecontrolcompat.sonar_freq_a" : "gui.firecontrolcompat.sonar_freq_b", compat$sonarRedstoneName(first));
    }

    /**
     * Text for a redstone binding, or the none label when the stored value is null or empty.
     */
    private Component compat$sonarRedstoneName(boolean first) {
        String color = first ? SonarSelectInputState.first() : SonarSelectInputState.second();
        return color == null || color.isEmpty() ? Component.translatable("gui.firecontrolcompat.select_none") : Component.literal(color);
    }

    /**
     * Reads the stored signal for the type and shows it as a key name. Any error while reading
     * counts as unbound, and any error while formatting shows the raw signal.
     */
    private Component compat$sonarKeyName(RemoteControllerCompat.Type type) {
        String signal;
        try {
            signal = type == RemoteControllerCompat.Type.WIRELESS ? SonarSelectInputState.wirelessKey()
                    : type == RemoteControllerCompat.Type.ADVANCED ? SonarSelectInputState.advancedKey() : SonarSelectInputState.normalKey();
        } catch (Throwable ignored) {
            signal = null;
        }
        if (signal == null || signal.isEmpty()) {
            return Component.translatable("gui.firecontrolcompat.select_none");
        }
        try {
            return ControllerKeyMappingCompat.displayKey(type, signal);
        } catch (Throwable ignored) {
            return Component.literal(signal);
        }
    }

    /**
     * Refreshes all five sonar labels from SonarSelectInputState. It is called from init, on every
     * frame and after each capture change; null buttons are skipped.
     */
    private void compat$refreshSonarKeys() {
        compat$tone(this.sonarNormalButton, RemoteControllerCompat.Type.NORMAL);
        compat$tone(this.sonarAdvancedButton, RemoteControllerCompat.Type.ADVANCED);
        compat$tone(this.sonarWirelessButton, RemoteControllerCompat.Type.WIRELESS);
        if (this.sonarRedstoneFirstButton != null) this.sonarRedstoneFirstButton.setMessage(compat$sonarFrequencyText(true));
        if (this.sonarRedstoneSecondButton != null) this.sonarRedstoneSecondButton.setMessage(compat$sonarFrequencyText(false));
    }

    private void compat$tone(CompatToggleButton button, RemoteControllerCompat.Type type) {
        if (button == null) return;
        button.setMessage(compat$sonarText(type));
        button.setTone(this.sonarCapturing == type ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
    }

    /**
     * Clicking the type that is already capturing cancels the capture. Otherwise that type is
     * armed and the action bar asks for a key press.
     */
    private void compat$captureSonarKey(RemoteControllerCompat.Type type) {
        this.sonarCapturing = this.sonarCapturing == type ? null : type;
        if (this.sonarCapturing != null) compat$sonarMessage(type == RemoteControllerCompat.Type.WIRELESS ? "message.firecontrolcompat.select_press_wireless" : type == RemoteControllerCompat.Type.ADVANCED ? "message.firecontrolcompat.select_press_advanced" : "message.firecontrolcompat.select_press_normal");
        compat$refreshSonarKeys();
    }

    /**
     * Binds redstone slot 0 or 1 with an empty signal. The button label comes from
     * SonarSelectInputState on the next refresh.
     */
    private void compat$bindSonarRedstone(boolean first) {
        if (this.controllerPos == null) return;
        PacketDistributor.sendToServer(new SonarSelectBindPayload(this.controllerPos, this.controllerSubLevel, first ? 0 : 1, ""));
        compat$sonarMessage("message.firecontrolcompat.select_redstone_bound");
    }

    /**
     * Payload kinds 2, 3 and 4 carry normal, advanced and wireless key signals. A null signal is
     * sent as empty, which keyPressed uses to clear a binding.
     */
    private void compat$sendSonarKey(RemoteControllerCompat.Type type, String signal) {
        if (this.controllerPos == null) return;
        int kind = type == RemoteControllerCompat.Type.WIRELESS ? 4 : type == RemoteControllerCompat.Type.ADVANCED ? 3 : 2;
        PacketDistributor.sendToServer(new SonarSelectBindPayload(this.controllerPos, this.controllerSubLevel, kind, signal == null ? "" : signal));
    }

    /**
     * The second argument true shows the message in the action bar; nothing is shown without a
     * player.
     */
    private void compat$sonarMessage(String key) {
        if (this.minecraft != null && this.minecraft.player != null) this.minecraft.player.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * While a capture runs, the next key ends it, whatever the key is. Escape, Backspace and
     * Delete clear the binding, and consuming Escape here keeps the screen open. Other keys are
     * mapped through ControllerKeyMappingCompat. A key with no signal, or a failed lookup, only
     * shows a message and sends nothing.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.sonarCapturing == null) return super.keyPressed(keyCode, scanCode, modifiers);
        RemoteControllerCompat.Type type = this.sonarCapturing;
        this.sonarCapturing = null;
        compat$refreshSonarKeys();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) { compat$sendSonarKey(type, ""); compat$sonarMessage("message.firecontrolcompat.select_cleared"); return true; }
        String signal = null;
        try { signal = ControllerKeyMappingCompat.signalForKeyboardKey(type, keyCode, scanCode); } catch (Throwable ignored) {}
        if (signal == null) { compat$sonarMessage("message.firecontrolcompat.select_key_unbound"); return true; }
        compat$sendSonarKey(type, signal); compat$sonarMessage("message.firecontrolcompat.select_bound"); return true;
    }

}
