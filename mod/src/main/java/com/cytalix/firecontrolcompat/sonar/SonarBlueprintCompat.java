package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.FireControlCompat;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Keeps a sonar's controller binding across Sable Schematics blueprints.
 *
 * <p>{@link #save} replaces the raw controller position with a blueprint block reference, and
 * {@link #beforeLoadBlockEntity} maps that reference back to the printed controller and rewrites
 * the controller keys, including the delta from this block entity to the controller.</p>
 */
public final class SonarBlueprintCompat implements SableBlueprintBlockMapper {
    /**
     * Key of the portable controller reference; beforeLoadBlockEntity acts only on tags that carry
     * it.
     */
    public static final String PORTABLE = "firecontrolcompat:portable_controller";

    private static final String SUB_LEVEL_ID = "SubLevelId";
    private static final String LOCAL_POS = "LocalPos";
    /**
     * Set only after a successful registration, so repeat calls do nothing and a failed attempt
     * can be retried later.
     */
    private static boolean registered;

    private SonarBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        try {
            SableBlueprintMapperRegistry.register(SonarBlocks.SONAR_BE.get(), new SonarBlueprintCompat());
            registered = true;
            FireControlCompat.LOGGER.info("sonar-binding: registered the blueprint mapper for the sonar set");
        } catch (Throwable t) {
            // Registration failure only disables the mapper; it is logged and otherwise ignored.
            FireControlCompat.LOGGER.warn("sonar-binding: could not register the blueprint mapper: {}", t.toString());
        }
    }

    /**
     * Store the controller as a blueprint reference instead of the raw position and sub-level id.
     * The tag is rewritten in place and returned.
     */
    @Override
    public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag state) {
        // A sonar with no ControllerPos has no binding to carry, so its tag passes through
        // untouched.
        if (state == null || !state.contains("ControllerPos")) {
            return state;
        }
        try {
            // ControllerPos is a BlockPos packed with asLong; the context turns that world
            // position into a blueprint reference.
            Optional<BlueprintBlockRef> ref = context.blockRef(BlockPos.of(state.getLong("ControllerPos")));
            if (ref.isEmpty()) {
                return state; // controller not part of the saved blueprint → tag left unchanged
            }
            BlueprintBlockRef target = ref.get();
            CompoundTag portable = new CompoundTag();
            portable.putInt(SUB_LEVEL_ID, target.subLevelId());
            portable.putLong(LOCAL_POS, target.localPos().asLong());
            state.put(PORTABLE, portable);
            // The raw keys are dropped only after the reference is stored, so a failure before
            // this point leaves the original binding keys in place.
            state.remove("ControllerPos");
            state.remove("ControllerSubLevel");
            state.remove("ControllerDX");
            state.remove("ControllerDY");
            state.remove("ControllerDZ");
            state.remove("ControllerSameBody");

            FireControlCompat.LOGGER.info("sonar-binding: save blueprint be={} portable=[sub={} local={}]",
                    context.localPos().toShortString(), target.subLevelId(),
                    target.localPos().toShortString());
        } catch (Throwable t) {
            FireControlCompat.LOGGER.warn("sonar-binding: could not write the blueprint reference: {}", t.toString());
        }
        return state;
    }

    /**
     * Resolve the reference against the placed blueprint and reinstate the controller keys:
     * position, placed sub-level UUID, the delta {@code ControllerDX/DY/DZ} from this block entity
     * to the controller, and {@code ControllerSameBody}.
     */
    @Override
    public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag state) {
        if (state == null || !state.contains(PORTABLE)) {
            return;
        }
        try {
            CompoundTag portable = state.getCompound(PORTABLE);
            int blueprintId = portable.getInt(SUB_LEVEL_ID);
            BlueprintBlockRef reference = new BlueprintBlockRef(
                    blueprintId,
                    BlockPos.of(portable.getLong(LOCAL_POS)));
            BlockPos target = context.mapBlock(reference);

            // Removed before the null check, so an unresolved reference leaves neither the
            // portable key nor a ControllerPos, and the sonar loads unbound.
            state.remove(PORTABLE);
            if (target == null) {
                FireControlCompat.LOGGER.warn("sonar-binding: blueprint reference be={} sub={} local={} has no printed block",
                        context.storagePos().toShortString(), blueprintId, reference.localPos().toShortString());
                return;
            }

            state.putLong("ControllerPos", target.asLong());
            // With no placed sub-level for this blueprint id, ControllerSubLevel is removed rather
            // than left pointing at a stale UUID.
            ServerSubLevel placed = context.session().placedSubLevel(blueprintId);
            if (placed != null) {
                state.putUUID("ControllerSubLevel", placed.getUniqueId());
            } else {
                state.remove("ControllerSubLevel");
            }
            // Delta to the printed controller.
            BlockPos delta = target.subtract(context.storagePos());
            state.putInt("ControllerDX", delta.getX());
            state.putInt("ControllerDY", delta.getY());
            state.putInt("ControllerDZ", delta.getZ());
            // Whether the controller sits on the same blueprint sub-level as this block entity.
            state.putBoolean("ControllerSameBody", blueprintId == context.blueprintSubLevelId());

            FireControlCompat.LOGGER.info("sonar-binding: remap blueprint be={} -> controller={} sub={}",
                    context.storagePos().toShortString(), target.toShortString(), blueprintId);
        } catch (Throwable t) {
            FireControlCompat.LOGGER.warn("sonar-binding: could not remap the blueprint reference: {}", t.toString());
        }
    }

    /**
     * The mapper is registered for the sonar block entity type, but only SonarBlockEntity
     * instances are notified; any failure is swallowed so placement continues.
     */
    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag state) {
        try {
            if (blockEntity instanceof SonarBlockEntity sonar) {
                sonar.onBlueprintRestored();
            }
        } catch (Throwable ignored) {
        }
    }
}
