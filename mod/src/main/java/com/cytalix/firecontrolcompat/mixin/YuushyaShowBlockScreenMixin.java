/*
 * Adds a cannon-type cycle button to the show-block screen once its init finishes, provided the
 * compat layer reports itself available and offers at least two selectable types. Whenever the
 * chosen type changes, the button is resized to its new label, re-positioned, and the type's
 * ordinal is sent to the server along with the block position. Any other cycle button whose shown
 * text matches the translation of either FOREIGN key is removed right after init. It is removed
 * again at the head of every render once our own selector exists, so that only this selector stays
 * on screen.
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

@Mixin(ShowBlockScreen.class)
public abstract class YuushyaShowBlockScreenMixin extends Screen {
    /**
     * Translation keys for the selector that gets removed; they are compared only after
     * translation, so a match depends on the client's current language.
     */
    @Unique
    private static final String firecontrolcompat$FOREIGN_NONE =
            "gui.create_fire_control.yuushya_cannon_type.none";
    @Unique
    private static final String firecontrolcompat$FOREIGN_MEDIUM =
            "gui.create_fire_control.yuushya_cannon_type.medium_barrel";
    /**
     * Stays null until init adds the button; the render hook treats non-null as the signal to keep
     * pruning, and the prune loop skips this exact instance.
     */
    @Unique
    private CycleButton<YuushyaCannonType> firecontrolcompat$cannonSelector;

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
        if (types.size() < 2) {
            // Nothing to choose between, so no selector is added.
            return;
        }

        // If the block's current type is not among the offered types, the first listed type is
        // used instead, so the button starts on a value it can cycle through.
        YuushyaCannonType initial = YuushyaBigCannonCompat.currentType(blockEntity.getBlockState());
        if (!types.contains(initial)) {
            initial = types.get(0);
        }
        // The starting width comes from the initial label so the button fits its text from the
        // first frame.
        final int width = firecontrolcompat$buttonWidth(initial);
        final CycleButton<YuushyaCannonType> selector = CycleButton
                .<YuushyaCannonType>builder(this::firecontrolcompat$cannonTypeText)
                .displayOnlyValue()
                .withValues(types)
                .withInitialValue(initial)
                .withTooltip(type -> Tooltip.create(Component.translatable(
                        "gui.firecontrolcompat.yuushya_cannon_type.tooltip")))
                .create(firecontrolcompat$buttonX(width), 10, width, 20, Component.empty(),
                        (button, type) -> {
                            // The width and position are recomputed from the new label, for
                            // example a 88 px label gives a 100 px button, with x then derived
                            // from that width.
                            final int newWidth = firecontrolcompat$buttonWidth(type);
                            button.setWidth(newWidth);
                            button.setX(firecontrolcompat$buttonX(newWidth));
                            // Only the ordinal is sent, so the server has to read it against the
                            // same YuushyaCannonType order.
                            PacketDistributor.sendToServer(new YuushyaCannonTypePayload(
                                    blockEntity.getBlockPos(), type.ordinal()));
                        });

        firecontrolcompat$cannonSelector = selector;
        addRenderableWidget(selector);
        // Prunes immediately so a foreign selector added earlier in init never shows.
        firecontrolcompat$dropForeignSelector();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void firecontrolcompat$mergeCannonTypeSelector(final GuiGraphics graphics,
            final int mouseX, final int mouseY, final float partialTick,
            final CallbackInfo ci) {
        // Foreign selectors may be added after our init hook; remove them again before rendering.
        if (firecontrolcompat$cannonSelector != null) {
            firecontrolcompat$dropForeignSelector();
        }
    }

    @Unique
    private void firecontrolcompat$dropForeignSelector() {
        // Each pass removes at most one widget and then starts over, and the loop ends after a
        // full pass that removes nothing.
        boolean removed;
        do {
            removed = false;
            for (final GuiEventListener child : children()) {
                // Our own selector, non-cycle widgets and cycle buttons with other text are all
                // kept.
                if (child == firecontrolcompat$cannonSelector || !(child instanceof CycleButton<?> button)
                        || !firecontrolcompat$isForeignSelector(button)) {
                    continue;
                }
                // Screen.removeWidget mutates children; avoid ConcurrentModificationException by
                // rescanning after every single foreign selector removal.
                removeWidget(child);
                removed = true;
                break;
            }
        } while (removed);
    }

    @Unique
    private static boolean firecontrolcompat$isForeignSelector(final CycleButton<?> button) {
        // Matching is by rendered message text, not by widget type or origin.
        final String message = button.getMessage().getString();
        return message.equals(Component.translatable(firecontrolcompat$FOREIGN_NONE).getString())
                || message.equals(Component.translatable(firecontrolcompat$FOREIGN_MEDIUM).getString());
    }

    @Unique
    private Component firecontrolcompat$cannonTypeText(final YuushyaCannonType type) {
        // A barrel display name from the compat layer wins, and the fallback is one key per type,
        // with every other type showing the none key.
        final Component barrelName = YuushyaBigCannonCompat.barrelDisplayName(type);
        if (barrelName != null) {
            return barrelName;
        }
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
        // Adds 12 px of padding around the label text.
        return this.font.width(firecontrolcompat$cannonTypeText(type)) + 12;
    }

    @Unique
    private int firecontrolcompat$buttonX(final int width) {
        // Centres the button but never lets it start left of x = 252, for example a 400 px screen
        // and a 100 px button gives (400 - 100) / 2 = 150, so 252 is used.
        return Math.max(252, (this.width - width) / 2);
    }
}
