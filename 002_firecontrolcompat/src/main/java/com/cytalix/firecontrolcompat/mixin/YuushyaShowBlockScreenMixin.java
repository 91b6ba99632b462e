/*
 * Adds a cannon-type selector to the show-block screen after its init has run. The selector offers
 * the types the compat layer reports as selectable and starts on the block's current type. Each
 * click cycles the value, resizes and re-places the button to fit its new label, and sends the
 * block position and the value's ordinal to the server. A second selector that create_fire_control
 * adds to the same screen is recognised by its label and removed, both right after init and at the
 * head of every render, so only this button remains.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaCannonType;
import com.cytalix.firecontrolcompat.network.YuushyaCannonTypePayload;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.gui.showblock.ShowBlockScreen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 Yuushya 的显示方块（ShowBlockScreen）界面加一个炮型选择按钮：无炮台 /
 * 中型炮管 / 大炮台炮管，选中后发给服务端。
 */
@Mixin(ShowBlockScreen.class)
public abstract class YuushyaShowBlockScreenMixin extends Screen {

    /**
     * Translation keys of the other mod's selector labels; the label check compares against their
     * resolved text, not the keys themselves.
     */
    @Unique
    private static final String firecontrolcompat$FOREIGN_NONE =
            "gui.create_fire_control.yuushya_cannon_type.none";
    @Unique
    private static final String firecontrolcompat$FOREIGN_MEDIUM =
            "gui.create_fire_control.yuushya_cannon_type.medium_barrel";

    /**
     * Stays null when init returns early, and the render hook uses that null to skip the cleanup.
     */
    @Unique
    private CycleButton<YuushyaCannonType> firecontrolcompat$cannonSelector;

    /**
     * The screen's own block entity, read for the starting block state and for the position sent
     * to the server.
     */
    @Shadow
    @Final
    private ShowBlockEntity blockEntity;

    protected YuushyaShowBlockScreenMixin(final Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void firecontrolcompat$addCannonTypeSelector(final CallbackInfo ci) {
        if (!YuushyaBigCannonCompat.isAvailable()) {
            return;
        }
        final List<YuushyaCannonType> types = YuushyaBigCannonCompat.selectableTypes();
        // With fewer than two types there is nothing to cycle through, so no button is added.
        if (types.size() < 2) {
            return;
        }

        YuushyaCannonType initial = YuushyaBigCannonCompat.currentType(this.blockEntity.getBlockState());
        // A block whose current type is not offered starts on the first listed type instead,
        // because the button's initial value must be one of its values.
        if (!types.contains(initial)) {
            initial = types.get(0);
        }
        final int w = this.firecontrolcompat$buttonWidth(initial);
        this.firecontrolcompat$cannonSelector = CycleButton.builder(
                        (final YuushyaCannonType type) -> this.firecontrolcompat$cannonTypeText(type))
                .displayOnlyValue()
                .withValues(types)
                .withInitialValue(initial)
                .withTooltip(v -> Tooltip.create(
                        Component.translatable("gui.firecontrolcompat.yuushya_cannon_type.tooltip")))
                .create(this.firecontrolcompat$buttonX(w), 10, w, 20, Component.empty(),
                        (button, value) -> {
                            button.setWidth(this.firecontrolcompat$buttonWidth(value));
                            button.setX(this.firecontrolcompat$buttonX(
                                    this.firecontrolcompat$buttonWidth(value)));
                            // Only the ordinal goes over the wire, so the receiver must decode it
                            // against the same enum order.
                            PacketDistributor.sendToServer(new YuushyaCannonTypePayload(
                                    this.blockEntity.getBlockPos(), value.ordinal()));
                        });
        this.addRenderableWidget(this.firecontrolcompat$cannonSelector);

        // Runs once here so the other selector is gone before the first frame; the render hook
        // catches any that appear later.
        this.firecontrolcompat$dropForeignSelector();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void firecontrolcompat$mergeCannonTypeSelector(GuiGraphics graphics, int mouseX,
            int mouseY, float partialTick, CallbackInfo ci) {
        if (this.firecontrolcompat$cannonSelector != null) {
            this.firecontrolcompat$dropForeignSelector();
        }
    }

    /** 移除 create_fire_control 加在同一界面的炮型按钮，只留自己这份。 */
    @Unique
    private void firecontrolcompat$dropForeignSelector() {
        // Each pass stops at the first removal, so passes repeat until one finds nothing to
        // remove, which clears every matching button.
        boolean removed = true;
        while (removed) {
            removed = false;
            for (final GuiEventListener child : this.children()) {
                if (child == this.firecontrolcompat$cannonSelector
                        || !(child instanceof CycleButton<?> button)
                        || !firecontrolcompat$isForeignSelector(button)) {
                    continue;
                }
                this.removeWidget(child);
                removed = true;
                break; // children() 列表在修改后失效，重来一轮
            }
        }
    }

    /** 是不是 create_fire_control 的炮型按钮，按当前显示文本识别 */
    @Unique
    private static boolean firecontrolcompat$isForeignSelector(final CycleButton<?> button) {
        // Matches on the displayed text in the current language, so a foreign button showing any
        // other label is not caught.
        final String text = button.getMessage().getString();
        return text.equals(Component.translatable(firecontrolcompat$FOREIGN_NONE).getString())
                || text.equals(Component.translatable(firecontrolcompat$FOREIGN_MEDIUM).getString());
    }

    @Unique
    private Component firecontrolcompat$cannonTypeText(final YuushyaCannonType type) {
        if (type == YuushyaCannonType.MEDIUM) {
            return Component.translatable("gui.firecontrolcompat.yuushya_cannon_type.medium_barrel");
        }
        if (type == YuushyaCannonType.BIG) {
            return Component.translatable("gui.firecontrolcompat.yuushya_cannon_type.big_cannon_barrel");
        }
        return Component.translatable("gui.firecontrolcompat.yuushya_cannon_type.none");
    }

    @Unique
    private int firecontrolcompat$buttonWidth(final YuushyaCannonType type) {
        // Label width plus 12 pixels of padding; for example, a 60-pixel label gives a 72-pixel
        // button.
        return this.font.width(this.firecontrolcompat$cannonTypeText(type)) + 12;
    }

    /**
     * On a 400-wide screen an 80-wide button would centre at 160, so it is pushed to 252; on a
     * 640-wide screen it centres at 280.
     */
    @Unique
    private int firecontrolcompat$buttonX(final int buttonWidth) {
        // 居中，但不小于 252
        return Math.max(252, (this.width - buttonWidth) / 2);
    }
}
