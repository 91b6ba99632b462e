package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.StabilizerControllerScreen;
import com.hooya.stabilizedturret.network.OpenControllerPayload;
import com.cytalix.firecontrolcompat.client.CompatToggleButton;
import com.cytalix.firecontrolcompat.client.FireControlEyeSettingsScreen;
import com.cytalix.firecontrolcompat.client.SonarSettingsScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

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
 * Adds the Sonar Settings and Eye Settings buttons to the stock controller
 * home page, moving the Done/Cancel footer down and growing the panel to make
 * room for them.
 */
@Mixin(StabilizerControllerScreen.class)
public abstract class ControllerSonarMixin extends Screen {
    @Unique private BlockPos compat$controllerPos;
    @Unique private UUID compat$controllerSubLevel;
    /** True once buildHomePage runs, until the next page build, so the home-only tweaks don't leak to other pages. */
    @Unique private boolean compat$sonarRow;

    @Shadow private double scrollOffset;

    protected ControllerSonarMixin(Component title) { super(title); }

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void compat$initSonarPage(OpenControllerPayload payload, CallbackInfo ci) {
        this.compat$controllerPos = payload.pos();
        this.compat$controllerSubLevel = payload.controllerSubLevelId();
    }

    @Inject(method = "buildPage", at = @At("HEAD"), require = 0)
    private void compat$clearSonarRow(CallbackInfo ci) {
        // Cleared on every page build, so a non-home page never keeps the home-only panel and
        // scroll growth.
        this.compat$sonarRow = false;
    }

    @Inject(method = "buildHomePage", at = @At("HEAD"), require = 0)
    private void compat$claimSonarRow(CallbackInfo ci) {
        this.compat$sonarRow = true;
    }

    /** Adds Sonar Settings on the left and Eye Settings on the right, on the row
     *  the footer occupied before it was moved down. */
    @Inject(method = "buildHomePage", at = @At("TAIL"), require = 0)
    private void compat$addSonarButton(CallbackInfo ci) {
        // Must run before the buttons are added: it finds the footer's old row and moves
        // Done/Cancel down, and the new buttons then take that row.
        int rowY = compat$shiftFooter();
        // Two 120-wide buttons with a 10 gap span 250, so they are centred. For example, at width
        // 400 they sit at 75 and 205 and end at 325.
        int left = this.width / 2 - 125;
        addRenderableWidget(new CompatToggleButton(
                left, rowY, 120, 20,
                Component.translatable("gui.firecontrolcompat.sonar_settings"), button -> {
                compat$openSonarPage();
        }));
        addRenderableWidget(new CompatToggleButton(
                left + 130, rowY, 120, 20,
                Component.translatable("gui.firecontrolcompat.eye_settings"), button -> {
                compat$openEyePage();
            }));
    }

    /** Moves the Done/Cancel footer down by one row to make room for the new
     *  buttons. Returns the footer's original y (the new row's y). */
    @Unique
    private int compat$shiftFooter() {
        String done = Component.translatable("gui.done").getString();
        String cancel = Component.translatable("gui.cancel").getString();
        // Fallback row when no Done/Cancel widget is found; nothing is moved then.
        int free = compat$homeTop() + 90;
        boolean found = false;
        for (var child : this.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage() != null) {
                String label = widget.getMessage().getString();
                if (done.equals(label) || cancel.equals(label)) {
                    // The first match in children order sets the row, so Done and Cancel are
                    // expected to share one y.
                    if (!found) { free = widget.getY(); found = true; }
                    // A 30 shift, matching the 30 added to the panel and to the scroll range.
                    widget.setY(widget.getY() + 30);
                }
            }
        }
        return free;
    }

    /**
     * Only applies while the literal in desiredPanelSize stays 214. With require = 0, a change
     * makes it skip silently.
     */
    @ModifyConstant(method = "desiredPanelSize", constant = @Constant(intValue = 214), require = 0)
    private int compat$growHomePanel(int base) {
        // Room for the extra button row, on the home page only.
        return this.compat$sonarRow ? base + 30 : base;
    }

    @Inject(method = "maximumScrollOffset", at = @At("RETURN"), cancellable = true, require = 0)
    private void compat$homeScrollRoom(CallbackInfoReturnable<Double> cir) {
        // When stock computes no scroll range, allow one row of scrolling for
        // the added buttons.
        if (this.compat$sonarRow && cir.getReturnValueD() <= 0) {
            // Replaces only a non-positive range; a positive stock range is left unextended.
            cir.setReturnValue(30.0);
        }
    }

    @Unique
    private void compat$openEyePage() {
        // Passes this screen as parent so the settings screen can return to the controller.
        Minecraft.getInstance().setScreen(new FireControlEyeSettingsScreen(
                this, this.compat$controllerPos, this.compat$controllerSubLevel));
    }

    @Unique
    private void compat$openSonarPage() {
        Minecraft.getInstance().setScreen(new SonarSettingsScreen(
                this, this.compat$controllerPos, this.compat$controllerSubLevel));
    }

    /** Top of the home page rows, following the panel top and scroll offset. */
    @Unique
    private int compat$homeTop() {
        int margin = Mth.clamp(this.height / 28, 10, 24);
        // 244 is the grown home panel (214 + 30). For example, at height 300: margin 10,
        // panelHeight 244, top 28, rows at 28 + 42 = 70.
        int panelHeight = Math.min(244, Math.max(8, this.height - margin * 2));
        return (this.height - panelHeight) / 2 + 6 + 36 - (int) Math.round(this.scrollOffset);
    }
}
