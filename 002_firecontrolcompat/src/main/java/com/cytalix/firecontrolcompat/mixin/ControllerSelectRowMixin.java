package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.ControllerKeyMappingCompat;
import com.hooya.stabilizedturret.client.StabilizerControllerScreen;
import com.hooya.stabilizedturret.content.controller.DriveByWireCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.hooya.stabilizedturret.network.OpenControllerPayload;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.client.CompatToggleButton;
import com.cytalix.firecontrolcompat.network.SonarSelectBindPayload;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputState;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds a select row to the controller's inputs page, below the block rows and
 * above Back.
 *
 * The row carries buttons that bind the first / second frequency and buttons
 * that capture which remote key fires the normal / advanced weapon.
 *
 * Key capture handles keyboard keys and mouse buttons in
 * keyPressed/mouseClicked, and mouse scroll in mouseScrolled.
 */
@Mixin(StabilizerControllerScreen.class)
public abstract class ControllerSelectRowMixin extends Screen {
    @Unique
    private static final int COMPAT_SELECT_ROW = 15;
    /** Panel height added for the select row. */
    @Unique
    private static final int COMPAT_SELECT_ROOM = 96;
    private static final int COMPAT_SUB_ROW = 22;

    // Geometry of the stock inputs page.
    @Unique
    private static final int COMPAT_INPUTS_PANEL = 640 + 320;
    @Unique
    private static final int COMPAT_INPUTS_WIDTH = 328;
    @Unique
    private static final int COMPAT_INPUTS_TOP = 48;
    @Unique
    private static final int COMPAT_ROW_STEP = 58;
    @Shadow private double scrollOffset;

    @Shadow @Final private List<AbstractWidget> contentWidgets;
    @Shadow @Final private List<AbstractWidget> fixedWidgets;

    /** Row y, published for renderLabels to draw its "选择" header. */
    @Unique private int compat$selectRowY;
    @Unique private long compat$lastRowProbe;
    /** Set once buildInputsPage runs (until the next page build), so panel and
     *  scroll math reserve the row's room only for the inputs view. */
    @Unique private boolean compat$selectPage;

    @Unique private BlockPos compat$selectPos;
    @Unique private UUID compat$selectSubLevel;
    /** Non-null while waiting for the next press of that remote key type. */
    @Unique private RemoteControllerCompat.Type compat$selectCapture;
    @Unique private CompatToggleButton compat$selectFirstButton;
    @Unique private CompatToggleButton compat$selectSecondButton;
    @Unique private CompatToggleButton compat$selectNormalButton;
    @Unique private CompatToggleButton compat$selectAdvancedButton;
    @Unique private String compat$selectShown;
    /** Extra scroll room the row needs when it extends past Back. */
    @Unique private int compat$selectExtraRoom;

    protected ControllerSelectRowMixin(Component title) {
        super(title);
    }

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void compat$initSelectRow(OpenControllerPayload payload, CallbackInfo ci) {
        this.compat$selectPos = payload.pos();
        this.compat$selectSubLevel = payload.controllerSubLevelId();
    }

    @Inject(method = "buildPage", at = @At("HEAD"), require = 0)
    private void compat$clearSelectRow(CallbackInfo ci) {
        // Reset the flag for other pages so desiredPanelSize/maximumScrollOffset
        // only grow for the inputs view.
        this.compat$selectPage = false;
        this.compat$selectCapture = null;
        this.compat$selectShown = "";
        this.compat$selectFirstButton = null;
        this.compat$selectSecondButton = null;
        this.compat$selectNormalButton = null;
        this.compat$selectAdvancedButton = null;
    }

    @Inject(method = "buildInputsPage", at = @At("HEAD"), require = 0)
    private void compat$claimSelectRow(CallbackInfo ci) {
        // Marks the inputs page so the panel and scroll math grow for it.
        this.compat$selectPage = true;
    }

    @Inject(method = "buildInputsPage", at = @At("TAIL"), require = 0)
    private void compat$addSelectRow(CallbackInfo ci) {
        int backY = this.compat$backButtonY();
        int[] layout = this.compat$selectLayout();
        int row = 18;
        int left = layout[0];
        int buttonWidth = layout[1];
        int gap = layout[2];

        // Anchor at the real bottom of the block rows, measured from every
        // block widget, so the row stays clear of them.
        int lastBottom = compat$lastBlockBottom(backY);
        int baseY = lastBottom > 0 ? lastBottom + 8
                : backY > 0 ? backY + 4 : layout[3];
        compat$selectRowY = baseY;
        int second = left + buttonWidth + gap;
        this.compat$selectFirstButton = addRenderableWidget(new CompatToggleButton(
                left, baseY + row, buttonWidth, 20,
                Component.empty(), button -> compat$bindFrequency(true)));
        this.compat$selectSecondButton = addRenderableWidget(new CompatToggleButton(
                second, baseY + row, buttonWidth, 20,
                Component.empty(), button -> compat$bindFrequency(false)));
        this.compat$selectNormalButton = addRenderableWidget(new CompatToggleButton(
                left, baseY + row + 22, buttonWidth, 20,
                Component.empty(), button -> compat$capture(RemoteControllerCompat.Type.NORMAL)));
        this.compat$selectAdvancedButton = addRenderableWidget(new CompatToggleButton(
                second, baseY + row + 22, buttonWidth, 20,
                Component.empty(), button -> compat$capture(RemoteControllerCompat.Type.ADVANCED)));
        int rowBottom = baseY + row + 22 + 20;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] inputs rows: backY={} lastBlock={} base={} extraRoom={} firstButtonY={}",
                backY, lastBottom, baseY, this.compat$selectExtraRoom,
                this.compat$selectFirstButton == null ? -1 : this.compat$selectFirstButton.getY());
        // Stock's scroll math cannot see the rows added here; reserve extra
        // scroll room when they extend past Back.
        this.compat$selectExtraRoom = backY > 0 ? Math.max(0, rowBottom + 30 - backY) : 0;
        // Park Back under the row.
        this.compat$shiftBackButton(backY > 0 ? Math.max(backY, rowBottom + 8) : -1);
        compat$refreshSelectButtons(true);
        compat$send(4, "");
    }

    @ModifyConstant(method = "desiredPanelSize", constant = @Constant(intValue = COMPAT_INPUTS_PANEL), require = 0)
    private int compat$growInputsPanel(int panel) {
        return this.compat$selectPage ? panel + COMPAT_SELECT_ROOM : panel;
    }

    @Inject(method = "maximumScrollOffset", at = @At("RETURN"), cancellable = true, require = 0)
    private void compat$selectScrollRoom(CallbackInfoReturnable<Double> cir) {
        if (this.compat$selectPage && this.compat$selectExtraRoom > 0) {
            cir.setReturnValue(cir.getReturnValueD() + this.compat$selectExtraRoom);
        }
    }

    /** Lowest bottom edge among the non-fixed widgets that are not on Back's
     *  row; capped just above Back. */
    @Unique
    private int compat$lastBlockBottom(int backY) {
        int bottom = 0;
        for (var child : this.children()) {
            if (child instanceof AbstractWidget widget
                    && !this.fixedWidgets.contains(widget)
                    && widget.getY() != backY) {
                bottom = Math.max(bottom, widget.getY() + widget.getHeight());
            }
        }
        return backY > 0 ? Math.min(bottom, backY - 2) : bottom;
    }

    @Inject(method = "renderLabels", at = @At("TAIL"), require = 0)
    private void compat$renderSelectRowLabel(GuiGraphics graphics, CallbackInfo ci) {
        if (!this.compat$selectPage || this.compat$selectFirstButton == null) {
            return;
        }
        this.compat$refreshSelectButtons(false);
        int[] layout = this.compat$selectLayout();
        long now = System.currentTimeMillis();
        if (now - this.compat$lastRowProbe > 2000) {
            this.compat$lastRowProbe = now;
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] inputs rows live: rowY={} scroll={} buttonY={} panelTop?={} extraRoom={}",
                    layout[3], this.scrollOffset,
                    this.compat$selectFirstButton == null ? -1 : this.compat$selectFirstButton.getY(),
                    compat$selectLayout()[3], this.compat$selectExtraRoom);
        }
        // The header follows the scroll offset like the content rows.
        int labelY = layout[3] + 2 - (int) Math.round(this.scrollOffset);
        graphics.drawString(this.font, Component.translatable(
                "gui.firecontrolcompat.select_row_label"),
                layout[0], labelY, 0xFF3D382F, false);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, require = 0)
    private void compat$selectKeyPressed(
            int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        RemoteControllerCompat.Type type = this.compat$selectCapture;
        if (type == null) {
            return;
        }
        cir.setReturnValue(true);
        this.compat$selectCapture = null;
        compat$takeKey(type, ControllerKeyMappingCompat.signalForKeyboardKey(
                type, keyCode, scanCode));
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void compat$selectMouseClicked(
            double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        RemoteControllerCompat.Type type = this.compat$selectCapture;
        if (type == null) {
            return;
        }
        // Every click is swallowed while capturing, even unbindable buttons,
        // rather than falling through to the widgets behind.
        cir.setReturnValue(true);
        AbstractWidget armed = type == RemoteControllerCompat.Type.ADVANCED
                ? this.compat$selectAdvancedButton : this.compat$selectNormalButton;
        if (armed != null && armed.isMouseOver(mouseX, mouseY)) {
            // A click on the armed button itself cancels capture.
            compat$capture(type);
            return;
        }
        this.compat$selectCapture = null;
        compat$takeKey(type, ControllerKeyMappingCompat.signalForMouseButton(type, button));
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true, require = 0)
    private void compat$selectMouseScrolled(
            double mouseX, double mouseY, double deltaX, double deltaY,
            CallbackInfoReturnable<Boolean> cir) {
        RemoteControllerCompat.Type type = this.compat$selectCapture;
        if (type == null) {
            return;
        }
        String token = ControllerKeyMappingCompat.signalForMouseScroll(type, deltaY);
        if (token == null) {
            // No signal for this scroll; keep capture armed.
            return;
        }
        cir.setReturnValue(true);
        this.compat$selectCapture = null;
        compat$takeKey(type, token);
    }

    @Unique
    private void compat$takeKey(RemoteControllerCompat.Type type, String token) {
        if (token == null) {
            // Unbindable input: just exit capture.
            compat$message("message.firecontrolcompat.select_key_unbound");
        } else {
            compat$send(compat$slotOf(type), token);
            compat$message("message.firecontrolcompat.select_bound");
        }
        compat$refreshSelectButtons(true);
    }

    @Unique
    private void compat$bindFrequency(boolean first) {
        compat$send(first ? 0 : 1, "");
        compat$message("message.firecontrolcompat.select_sent");
    }

    @Unique
    private void compat$capture(RemoteControllerCompat.Type type) {
        // A second press of the same button cancels capture.
        this.compat$selectCapture = this.compat$selectCapture == type ? null : type;
        if (this.compat$selectCapture != null) {
            compat$message(type == RemoteControllerCompat.Type.ADVANCED
                    ? "message.firecontrolcompat.select_press_advanced"
                    : "message.firecontrolcompat.select_press_normal");
        }
        compat$refreshSelectButtons(true);
    }

    @Unique
    private void compat$send(int action, String signal) {
        if (this.compat$selectPos == null) {
            return;
        }
        PacketDistributor.sendToServer(new SonarSelectBindPayload(
                this.compat$selectPos, this.compat$selectSubLevel, action, signal));
    }

    @Unique
    private void compat$message(String key) {
        Minecraft minecraft = this.minecraft;
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(key), true);
        }
    }

    @Unique
    private int compat$slotOf(RemoteControllerCompat.Type type) {
        return type == RemoteControllerCompat.Type.ADVANCED ? 3 : 2;
    }

    @Unique
    private void compat$refreshSelectButtons(boolean force) {
        if (this.compat$selectFirstButton == null) {
            return;
        }
        String first = SonarSelectInputState.first();
        String second = SonarSelectInputState.second();
        String normal = SonarSelectInputState.normalKey();
        String advanced = SonarSelectInputState.advancedKey();
        String sig = first + '\u0000' + second + '\u0000' + normal + '\u0000' + advanced
                + '\u0000' + (this.compat$selectCapture == null
                ? "" : this.compat$selectCapture.name());
        if (!force && sig.equals(this.compat$selectShown)) {
            return;
        }
        this.compat$selectShown = sig;
        this.compat$selectFirstButton.setMessage(
                compat$frequencyText("gui.firecontrolcompat.select_first", first));
        this.compat$selectSecondButton.setMessage(
                compat$frequencyText("gui.firecontrolcompat.select_second", second));
        this.compat$selectNormalButton.setMessage(
                compat$remoteText(RemoteControllerCompat.Type.NORMAL, normal));
        this.compat$selectAdvancedButton.setMessage(
                compat$remoteText(RemoteControllerCompat.Type.ADVANCED, advanced));
        this.compat$selectNormalButton.setTone(this.compat$selectCapture
                == RemoteControllerCompat.Type.NORMAL
                ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        this.compat$selectAdvancedButton.setTone(this.compat$selectCapture
                == RemoteControllerCompat.Type.ADVANCED
                ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
    }

    @Unique
    private Component compat$frequencyText(String label, String signal) {
        return Component.translatable(label, signal == null || signal.isEmpty()
                ? Component.translatable("gui.firecontrolcompat.select_none")
                : Component.literal(signal));
    }

    @Unique
    private Component compat$remoteText(
            RemoteControllerCompat.Type type, String token) {
        Component prefix = net.minecraft.network.chat.Component.literal(type == RemoteControllerCompat.Type.ADVANCED ? "A: " : "N: ");
        if (this.compat$selectCapture == type) {
            return prefix.copy().append(Component.translatable("screen.create_fire_control.press_key"));
        }
        if (token == null || token.isEmpty()) {
            return prefix.copy().append(Component.translatable("gui.firecontrolcompat.select_none"));
        }
        net.minecraft.network.chat.Component key;
        try {
            key = ControllerKeyMappingCompat.displayKey(type, token);
        } catch (Throwable ignored) {
            key = net.minecraft.network.chat.Component.literal(token);
        }
        // Action name the signal maps to, if any.
        String actionKey = "";
        try {
            actionKey = DriveByWireCompat.displayTranslationKey(type, token);
        } catch (Throwable ignored) {
            // Display-only: degrade to key-name-only if the mapping can't resolve.
        }
        return actionKey.isEmpty()
                ? prefix.copy().append(key)
                : prefix.copy().append(key).append(" -> ").append(Component.translatable(actionKey));
    }

    /** Inputs-page panel geometry, read live: {left, buttonWidth, gap, rowY}. */
    @Unique
    private int[] compat$selectLayout() {
        int margin = Mth.clamp(this.width / 24, 12, 28);
        int panelTopInset = Mth.clamp(this.height / 28, 10, 24);
        int panelWidth = Math.min(COMPAT_INPUTS_WIDTH, Math.max(8, this.width - margin * 2));
        int panelHeight = Math.min(
                COMPAT_INPUTS_PANEL + COMPAT_SELECT_ROOM, Math.max(8, this.height - panelTopInset * 2));
        int panelLeft = (this.width - panelWidth) / 2;
        int panelTop = (this.height - panelHeight) / 2;
        int left = panelLeft + 14;
        int right = panelLeft + panelWidth - 24;
        int gap = 6;
        int buttonWidth = Math.max(72, (right - left - gap) / 2);
        int rowY = this.compat$selectRowY > 0
                ? this.compat$selectRowY
                : panelTop + COMPAT_INPUTS_TOP + 870; // fallback
        return new int[]{left, buttonWidth, gap, rowY};
    }

    @Unique
    private void compat$shiftBackButton(int targetY) {
        if (targetY <= 0) {
            return;
        }
        String backLabel = Component.translatable("gui.back").getString();
        for (var child : this.children()) {
            if (child instanceof AbstractWidget widget
                    && widget.getMessage() != null
                    && backLabel.equals(widget.getMessage().getString())) {
                widget.setY(targetY);
            }
        }
    }

    /** Y of the lowest Back-labelled widget that is not a fixed widget, or -1. */
    @Unique
    private int compat$backButtonY() {
        String backLabel = Component.translatable("gui.back").getString();
        int y = -1;
        for (var child : this.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null
                    && backLabel.equals(widget.getMessage().getString())
                    && !this.fixedWidgets.contains(widget)) {
                y = Math.max(y, widget.getY());
            }
        }
        return y;
    }
}
