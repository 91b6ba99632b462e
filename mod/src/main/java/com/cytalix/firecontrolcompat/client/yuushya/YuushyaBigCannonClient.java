/*
 * Client-only listener on the mod event bus that passes the compat barrel block to
 * YuushyaBarrelModelSwap once baked models can be modified. It does nothing when the compat layer
 * reports it is unavailable.
 */
package com.cytalix.firecontrolcompat.client.yuushya;

import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;

import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class YuushyaBigCannonClient {
    private YuushyaBigCannonClient() {
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        if (!YuushyaBigCannonCompat.isAvailable()) {
            YuushyaBigCannonCompat.logCompatSkippedOnce("model-swap");
            return;
        }
        // A null registry holder and a holder that yields null both end the handler without
        // swapping any model.
        Block barrelBlock = YuushyaBigCannonCompat.SHOW_BIG_CANNON_BARREL == null
                ? null
                : YuushyaBigCannonCompat.SHOW_BIG_CANNON_BARREL.get();
        if (barrelBlock == null) {
            return;
        }
        YuushyaBarrelModelSwap.apply(event, barrelBlock);
    }
}
