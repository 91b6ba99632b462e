/*
 * On the client, during model baking, replaces each baked block-state model of the show big cannon
 * barrel with a NeoShowBlockModel. Each replacement is built from that state's horizontal facing
 * and the original baked model. The handler is subscribed to the mod event bus through the
 * annotation, and it does nothing when the barrel holder is absent or resolves to no block.
 */
package com.cytalix.firecontrolcompat.client.yuushya;

import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;
import com.yuushya.modelling.client.NeoShowBlockModel;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class YuushyaBigCannonClient {
    private YuushyaBigCannonClient() {
    }

    @SubscribeEvent
    public static void onModifyBakingResult(final ModelEvent.ModifyBakingResult event) {
        // Both a null holder and a null block end the handler early, so no model is wrapped.
        Block block = YuushyaBigCannonCompat.SHOW_BIG_CANNON_BARREL == null
                ? null
                : YuushyaBigCannonCompat.SHOW_BIG_CANNON_BARREL.get();
        if (block == null) {
            return;
        }

        // Wrap every baked state model of the barrel so it renders through the show-block model
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
            BakedModel model = event.getModels().get(location);
            // States with no baked model under their location are skipped, because there is
            // nothing to pass into the wrapper.
            if (model == null) {
                continue;
            }

            // Every barrel state must carry HORIZONTAL_FACING, because getValue throws for a state
            // without that property.
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // Putting the wrapper under the same location replaces the original model, which is
            // passed into the wrapper.
            event.getModels().put(location, new NeoShowBlockModel(facing, model));
        }
    }
}
