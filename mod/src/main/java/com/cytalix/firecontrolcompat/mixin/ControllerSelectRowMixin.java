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

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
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
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Key capture for the remote normal/advanced bindings on the controller's inputs page.
 * Captured keys are sent to the server as select bind requests.
 */
@Mixin(StabilizerControllerScreen.class)
public abstract class ControllerSelectRowMixin extends Screen {

    protected ControllerSelectRowMixin(Component title) {
        super(title);
    }

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void compat$initSelectRow(OpenControllerPayload payload, CallbackInfo info) {
        this.compat$selectPos = payload.pos();
        this.compat$selectSubLevel = payload.controllerSubLevelId();
    }

    @Inject(method = "buildPage", at = @At("HEAD"), require = 0)
    private void compat$clearSelectRow(CallbackInfo info) {
        compat$selectPage = false;
        compat$selectCapture = null;
        compat$selectShown = "";
        compat$selectFirstButton = null;
        compat$selectSecondButton = null;
        compat$selectNormalButton = null;
        compat$selectAdvancedButton = null;
    }

    @Inject(method = "buildInputsPage", at = @At("HEAD"), require = 0)
    private void compat$claimSelectRow(CallbackInfo info) {
        compat$selectPage = true;
    }

    @Inject(method = "buildInputsPage", at = @At("TAIL"), require = 0)
    private void compat$addSelectRow(CallbackInfo info) {
        // No extra row is added to the inputs page.
        return;
    }

    @Inject(method = "maximumScrollOffset", at = @At("RETURN"), cancellable = true, require = 0)
    private void compat$selectScrollRoom(CallbackInfoReturnable<Double> cir) {
        if (!compat$selectPage || compat$selectExtraRoom <= 0) return;
        cir.setReturnValue(cir.getReturnValueD() + compat$selectExtraRoom);
    }

    @Inject(method = "renderLabels", at = @At("TAIL"), require = 0)
    private void compat$renderSelectRowLabel(GuiGraphics graphics, CallbackInfo info) {
        if (!compat$selectPage || compat$selectFirstButton == null) return;
        compat$refreshSelectButtons(false);

        int[] row = compat$selectLayout();
        long now = System.currentTimeMillis();
        if (now - compat$lastRowProbe > 2000) {
            compat$lastRowProbe = now;
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] inputs rows live: rowY={} scroll={} buttonY={} panelTop?={} extraRoom={}",
                    row[3], scrollOffset,
                    compat$selectFirstButton == null ? -1 : compat$selectFirstButton.getY(),
                    compat$selectLayout()[3], compat$selectExtraRoom);
        }
        graphics.drawString(font, Component.translatable("gui.firecontrolcompat.select_row_label"),
                row[0], row[3] + 2 - (int) Math.round(scrollOffset), 0xFF3D382F, false);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, require = 0)
    private void compat$selectKeyPressed(int keyCode, int scanCode, int modifiers,
                                         CallbackInfoReturnable<Boolean> cir) {
        RemoteControllerCompat.Type type = compat$selectCapture;
        if (type == null) return;
        cir.setReturnValue(true);
        compat$selectCapture = null;
        compat$takeKey(type, ControllerKeyMappingCompat.signalForKeyboardKey(type, keyCode, scanCode));
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, require = 0)
    private void compat$selectMouseClicked(double mouseX, double mouseY, int button,
                                           CallbackInfoReturnable<Boolean> cir) {
        RemoteControllerCompat.Type type = compat$selectCapture;
        if (type == null) return;
        cir.setReturnValue(true);
        compat$selectCapture = null;
        compat$takeKey(type, ControllerKeyMappingCompat.signalForMouseButton(type, button));
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true, require = 0)
    private void compat$selectMouseScrolled(double mouseX, double mouseY, double scrollX,
                                            double scrollY, CallbackInfoReturnable<Boolean> cir) {
        RemoteControllerCompat.Type type = compat$selectCapture;
        if (type == null) return;
        // Scroll events without a signal leave capture mode active.
        String signal = ControllerKeyMappingCompat.signalForMouseScroll(type, scrollY);
        if (signal == null) return;
        cir.setReturnValue(true);
        compat$selectCapture = null;
        compat$takeKey(type, signal);
    }

    private void compat$onFirstPress(Button button) { compat$bindFrequency(true); }

    private void compat$onSecondPress(Button button) { compat$bindFrequency(false); }

    private void compat$onNormalPress(Button button) { compat$capture(RemoteControllerCompat.Type.NORMAL); }

    private void compat$onAdvancedPress(Button button) { compat$capture(RemoteControllerCompat.Type.ADVANCED); }

    @Unique
    private void compat$takeKey(RemoteControllerCompat.Type type, String signal) {
        if (signal == null) compat$message("message.firecontrolcompat.select_key_unbound");
        else {
            compat$send(compat$slotOf(type), signal);
            compat$message("message.firecontrolcompat.select_bound");
        }
        compat$refreshSelectButtons(true);
    }

    @Unique
    private void compat$bindFrequency(boolean first) {
        // Slot 0 is the first frequency, slot 1 the second; an empty signal is sent.
        compat$send(first ? SonarSelectBindPayload.SLOT_WIRELESS_FIRST : SonarSelectBindPayload.SLOT_WIRELESS_SECOND, "");
        compat$message("message.firecontrolcompat.select_sent");
    }

    @Unique
    private void compat$capture(RemoteControllerCompat.Type type) {
        compat$selectCapture = compat$selectCapture == type ? null : type;
        if (compat$selectCapture != null) {
            compat$message(type == RemoteControllerCompat.Type.ADVANCED
                    ? "message.firecontrolcompat.select_press_advanced"
                    : "message.firecontrolcompat.select_press_normal");
        }
        compat$refreshSelectButtons(true);
    }

    @Unique
    private void compat$send(int slot, String signal) {
        if (compat$selectPos == null) return;
        PacketDistributor.sendToServer(
                new SonarSelectBindPayload(compat$selectPos, compat$selectSubLevel, slot, signal));
    }

    @Unique
    private void compat$message(String key) {
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.displayClientMessage(Component.translatable(key), true);
        }
    }

    @Unique
    private int compat$slotOf(RemoteControllerCompat.Type type) {
        return type == RemoteControllerCompat.Type.ADVANCED
                ? SonarSelectBindPayload.SLOT_REMOTE_ADVANCED : SonarSelectBindPayload.SLOT_REMOTE_NORMAL;
    }

    @Unique
    private void compat$refreshSelectButtons(boolean force) {
        if (compat$selectFirstButton == null) return;
        String first = SonarSelectInputState.first(), second = SonarSelectInputState.second();
        String normal = SonarSelectInputState.normalKey(), advanced = SonarSelectInputState.advancedKey();
        String shown = first + "\u0000" + second + "\u0000" + normal + "\u0000"
                + advanced + "\u0000" + (compat$selectCapture == null ? "" : compat$selectCapture.name());
        if (!force && shown.equals(compat$selectShown)) return;
        compat$selectShown = shown;
        compat$selectNormalButton.setMessage(compat$remoteText(RemoteControllerCompat.Type.NORMAL, normal));
        compat$selectAdvancedButton.setMessage(compat$remoteText(RemoteControllerCompat.Type.ADVANCED, advanced));
        if (compat$selectNormalButton instanceof CompatToggleButton toggle) {
            toggle.setTone(compat$selectCapture == RemoteControllerCompat.Type.NORMAL
                    ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        }
        if (compat$selectAdvancedButton instanceof CompatToggleButton toggle) {
            toggle.setTone(compat$selectCapture == RemoteControllerCompat.Type.ADVANCED
                    ? CompatToggleButton.Tone.GREEN : CompatToggleButton.Tone.NORMAL);
        }
    }

    @Unique
    private Component compat$frequencyText(String key, String value) {
        return Component.translatable(key, value == null || value.isEmpty()
                ? Component.translatable("gui.firecontrolcompat.select_none") : Component.literal(value));
    }

    @Unique
    private Component compat$remoteText(RemoteControllerCompat.Type type, String signal) {
        Component prefix = Component.literal(type == RemoteControllerCompat.Type.ADVANCED ? "A: " : "N: ");
        if (compat$selectCapture == type) return prefix.copy().append(Component.translatable("screen.create_fire_control.press_key"));
        if (signal == null || signal.isEmpty()) return prefix.copy().append(Component.translatable("gui.firecontrolcompat.select_none"));
        Component key = Component.literal(signal);
        try {
            key = ControllerKeyMappingCompat.displayKey(type, signal);
        } catch (Throwable ignored) {
        }
        String mapped = "";
        try {
            mapped = DriveByWireCompat.displayTranslationKey(type, signal);
        } catch (Throwable ignored) {
        }
        return mapped.isEmpty()
                ? prefix.copy().append(key)
                : prefix.copy().append(key).append(" -> ").append(Component.translatable(mapped));
    }

    @Unique
    private int[] compat$selectLayout() {
        int panelWidth = Math.min(COMPAT_INPUTS_WIDTH, Math.max(8, width - Mth.clamp(width / 24, 12, 28) * 2));
        int marginY = Mth.clamp(height / 28, 10, 24);
        int panelHeight = Math.min(1056, Math.max(8, height - marginY * 2));
        int left = (width - panelWidth) / 2, top = (height - panelHeight) / 2;
        int labelX = left + 14, right = left + panelWidth - 24, gap = 6;
        int topButtonWidth = Math.max(72, (right - labelX - gap) / 2);
        int rowY = compat$selectRowY > 0 ? compat$selectRowY : top + COMPAT_INPUTS_TOP + 870;
        // {label x, top button width, gap, row y}
        return new int[]{labelX, topButtonWidth, gap, rowY};
    }

    @Unique
    private void compat$shiftBackButton(int rowY) {
        if (rowY <= 0) return;
        String back = Component.translatable("gui.back").getString();
        for (GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null
                    && back.equals(widget.getMessage().getString())) {
                widget.setY(rowY);
            }
        }
    }

    /**
     * Lowest bottom edge of the scrolling widgets, ignoring widgets on the select row,
     * capped just above that row when it is set.
     */
    @Unique
    private int compat$lastBlockBottom(int selectY) {
        int bottom = 0;
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractWidget widget) || fixedWidgets.contains(widget)
                    || widget.getY() == selectY) {
                continue;
            }
            bottom = Math.max(bottom, widget.getY() + widget.getHeight());
        }
        return selectY > 0 ? Math.min(bottom, selectY - 2) : bottom;
    }

    @Unique
    private int compat$backButtonY() {
        String back = Component.translatable("gui.back").getString();
        int y = -1;
        for (GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null
                    && back.equals(widget.getMessage().getString()) && !fixedWidgets.contains(widget)) {
                y = Math.max(y, widget.getY());
            }
        }
        return y;
    }

    @Unique
    private int compat$packRowBottom(int selectY) {
        int bottom = 0;
        // Also widens the known horizontal span of wide widgets (at least 60px).
        for (Renderable renderable : renderables) {
            if (!(renderable instanceof AbstractWidget widget)) continue;
            if (compat$selectFirstButton == widget || compat$selectSecondButton == widget
                    || compat$selectNormalButton == widget || compat$selectAdvancedButton == widget) {
                continue;
            }
            boolean straySelectRow = selectY > 0 && Math.abs(widget.getY() - selectY) <= 2;
            if (straySelectRow) continue;
            if (widget.getY() > 0) {
                int widgetBottom = widget.getY() + widget.getHeight();
                if (widgetBottom > bottom) bottom = widgetBottom;
            }
            if (widget.getWidth() >= 60) {
                int left = widget.getX(), right = widget.getX() + widget.getWidth();
                if (compat$packRowLeft < 0 || left < compat$packRowLeft) compat$packRowLeft = left;
                if (right > compat$packRowRight) compat$packRowRight = right;
            }
        }
        return bottom;
    }

    @Unique
    private static final int COMPAT_SELECT_ROW = 15, COMPAT_SELECT_ROOM = 96;
    private static final int COMPAT_SUB_ROW = 22;
    @Unique
    private static final int COMPAT_INPUTS_PANEL = 960;
    @Unique
    private static final int COMPAT_INPUTS_WIDTH = 328;
    @Unique
    private static final int COMPAT_INPUTS_TOP = 48;
    @Unique
    private static final int COMPAT_ROW_STEP = 58;

    @Unique
    private Button compat$buttonOrOwn(Component label, Button.OnPress onPress,
                                      int x, int y, int width, int height) {
        // Prefer the host screen's styledButton helper; fall back to an own toggle button.
        try {
            for (Method method : this.getClass().getDeclaredMethods()) {
                if ("styledButton".equals(method.getName()) && method.getParameterCount() == 6) {
                    method.setAccessible(true);
                    Object result = method.invoke(this, label, onPress, x, y, width, height);
                    if (result instanceof Button button) return button;
                }
            }
        } catch (Throwable ignored) {
        }
        return new CompatToggleButton(x, y, width, height, label, onPress);
    }

    @Unique
    private UUID compat$selectSubLevel;
    @Unique
    private BlockPos compat$selectPos;
    @Unique
    private boolean compat$selectPage;
    @Unique
    private RemoteControllerCompat.Type compat$selectCapture;
    @Unique
    private String compat$selectShown;
    @Unique
    private Button compat$selectFirstButton, compat$selectSecondButton;
    @Unique
    private Button compat$selectNormalButton, compat$selectAdvancedButton;
    @Unique
    private int compat$selectRowY, compat$selectExtraRoom;
    @Unique
    private long compat$lastRowProbe;
    @Unique
    private int compat$packRowLeft = -1, compat$packRowRight = -1;

    @Shadow private double scrollOffset;
    @Shadow @Final private List<AbstractWidget> contentWidgets;
    @Shadow @Final private List<AbstractWidget> fixedWidgets;
}
