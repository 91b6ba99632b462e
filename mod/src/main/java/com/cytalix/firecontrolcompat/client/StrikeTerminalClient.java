package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.cytalix.firecontrolcompat.StrikeTerminalItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * CLIENT-side open entry for {@link StrikeTerminalItem}.
 */
@OnlyIn(Dist.CLIENT)
public final class StrikeTerminalClient {
    private StrikeTerminalClient() {
    }

    /**
     * Opens the terminal GUI bound to the stored controller. No-op if the stack carries no
     * valid bound controller.
     */
    public static void open(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        BindingRef controller = StrikeTerminalItem.controller(stack);
        // A stack with no bound controller opens nothing. Neither does a missing client instance.
        if (controller == null || mc == null) {
            return;
        }
        mc.setScreen(new StrikeTerminalScreen(controller, stack));
    }
}
