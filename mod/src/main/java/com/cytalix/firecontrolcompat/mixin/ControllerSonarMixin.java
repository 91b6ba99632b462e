/*
 * Adds two buttons to the stabilizer controller's home page that open the sonar settings and eye
 * settings screens for the controller whose position and sub-level id came from the open payload.
 * The constructor hook stores those ids. The buildPage head clears a home-page flag and the
 * buildHomePage head sets it, so the panel-height and scroll-room changes apply only while that
 * flag is set. After the home page is built, the done/cancel footer moves down 30 pixels and the
 * two buttons take its old row. They are then added to the screen's contentWidgets list by
 * reflection so they scroll with the content.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.client.StabilizerControllerScreen;
import com.hooya.stabilizedturret.network.OpenControllerPayload;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.client.CompatToggleButton;
import com.cytalix.firecontrolcompat.client.FireControlEyeSettingsScreen;
import com.cytalix.firecontrolcompat.client.SonarSettingsScreen;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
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
 * Adds the sonar and eye settings entries on the controller home page.
 */
@Mixin(StabilizerControllerScreen.class)
public abstract class ControllerSonarMixin extends Screen {

    protected ControllerSonarMixin(Component title) {
        super(title);
    }

    /**
     * The two ids are handed unchanged to whichever settings screen is opened later, so both
     * screens target this controller.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void compat$initSonarPage(OpenControllerPayload payload, CallbackInfo info) {
        this.compat$controllerPos = payload.pos();
        this.compat$controllerSubLevel = payload.controllerSubLevelId();
    }

    /**
     * Clearing here means a page other than home keeps its normal panel height and scroll range
     * until buildHomePage sets the flag again.
     */
    @Inject(method = "buildPage", at = @At("HEAD"), require = 0)
    private void compat$clearSonarRow(CallbackInfo info) {
        compat$sonarRow = false;
    }

    @Inject(method = "buildHomePage", at = @At("HEAD"), require = 0)
    private void compat$claimSonarRow(CallbackInfo info) {
        compat$sonarRow = true;
    }

    @Inject(method = "buildHomePage", at = @At("TAIL"), require = 0)
    private void compat$addSonarButton(CallbackInfo info) {
        // The two entries take the footer's former row.
        int footerY = compat$shiftFooter();
        // Two 120-pixel buttons with a 10-pixel gap span 250 pixels centred on the screen; with
        // width 400 they cover 75..195 and 205..325.
        int left = this.width / 2 - 125;
        CompatToggleButton sonar = this.addRenderableWidget(new CompatToggleButton(
                left, footerY, 120, 20,
                Component.translatable("gui.firecontrolcompat.sonar_settings"),
                button -> compat$openSonarPage()));
        CompatToggleButton camera = this.addRenderableWidget(new CompatToggleButton(
                left + 130, footerY, 120, 20,
                Component.translatable("gui.firecontrolcompat.eye_settings"),
                button -> compat$openEyePage()));
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] home entries: sonar=({},{} {}x{}) eye=({},{} {}x{}) window={}x{} homeTop={}",
                sonar.getX(), sonar.getY(), sonar.getWidth(), sonar.getHeight(),
                camera.getX(), camera.getY(), camera.getWidth(), camera.getHeight(),
                this.width, this.height, compat$homeTop());
        // Until they are in contentWidgets, the buttons keep their built Y while the rest of the
        // page scrolls.
        compat$followScroll(sonar, camera);
    }

    @ModifyConstant(method = "desiredPanelSize", constant = @Constant(intValue = 214), require = 0)
    private int compat$growHomePanel(int desiredHeight) {
        // Grows the literal 214 to 244 only for the home page, making room for the extra 30-pixel
        // row; 244 is also the cap used in compat$homeTop.
        return compat$sonarRow ? desiredHeight + 30 : desiredHeight;
    }

    @Inject(method = "maximumScrollOffset", at = @At("RETURN"), cancellable = true, require = 0)
    private void compat$homeScrollRoom(CallbackInfoReturnable<Double> cir) {
        // Only a non-positive maximum is replaced, giving 30 pixels of scroll; a positive maximum
        // is left unchanged.
        if (compat$sonarRow && cir.getReturnValueD() <= 0) cir.setReturnValue(30D);
    }

    @Unique
    private void compat$openEyePage() {
        Minecraft.getInstance().setScreen(new FireControlEyeSettingsScreen(
                this, compat$controllerPos, compat$controllerSubLevel));
    }

    @Unique
    private void compat$openSonarPage() {
        Minecraft.getInstance().setScreen(new SonarSettingsScreen(
                this, compat$controllerPos, compat$controllerSubLevel));
    }

    @Unique
    private int compat$shiftFooter() {
        // Moves the "done"/"cancel" buttons down one row and returns the Y of the first
        // one found, or a position below the home top if there is none.
        String done = Component.translatable("gui.done").getString();
        String cancel = Component.translatable("gui.cancel").getString();
        // Fallback Y used only when no done or cancel button is found.
        int sourceY = compat$homeTop() + 90;
        boolean found = false;
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractWidget widget) || widget.getMessage() == null) continue;
            String text = widget.getMessage().getString();
            // Buttons are matched by their translated label text. Every match moves down 30, but
            // only the first match's Y, read before its move, is returned.
            if (done.equals(text) || cancel.equals(text)) {
                if (!found) {
                    sourceY = widget.getY();
                    found = true;
                }
                widget.setY(widget.getY() + 30);
            }
        }
        return sourceY;
    }

    @Unique
    private int compat$homeTop() {
        // Example with height 300: marginY = clamp(10, 10, 24) = 10, panelHeight = min(244, 280) =
        // 244, top = (300 - 244) / 2 = 28, result 70 minus the rounded scroll offset.
        int marginY = Mth.clamp(this.height / 28, 10, 24);
        int panelHeight = Math.min(244, Math.max(8, this.height - marginY * 2));
        return (this.height - panelHeight) / 2 + 42 - (int) Math.round(this.scrollOffset);
    }

    @Unique
    private void compat$followScroll(Object... widgets) {
        try {
            for (Field field : this.getClass().getDeclaredFields()) {
                // getDeclaredFields only sees fields declared on the runtime class itself, and the
                // loop stops after the first field named contentWidgets. If that field's value
                // isn't a List, nothing is added.
                if (!"contentWidgets".equals(field.getName()) || !List.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                Object raw = field.get(this);
                if (!(raw instanceof List<?> rawList)) return;
                List<Object> list = (List<Object>) rawList;
                for (Object widget : widgets) {
                    // The contains check keeps a rebuilt page from adding the same widget twice.
                    if (!list.contains(widget)) list.add(widget);
                }
                return;
            }
        } catch (Throwable ignored) {
            // Without access to contentWidgets the entries simply don't follow scrolling.
        }
    }

    @Unique
    private boolean compat$sonarRow;
    @Unique
    private BlockPos compat$controllerPos;
    @Unique
    private UUID compat$controllerSubLevel;

    @Shadow private double scrollOffset;
}
