/*
 * Intercepts the controller's next-aircraft-missile fire on the server when the air-to-ground
 * direct weapon is selected. It walks the bound missile racks in round-robin order from the shared
 * fire cursor, skipping null entries and racks not holding that weapon type. The first matching
 * rack decides the outcome. A native rack hands the call back to the original method, while an
 * ATGM air rack is released here, the cursor moves past it and the original fire is cancelled. Any
 * exception is logged and the original method runs.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.AtgmAirRack;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 空对地直射武器的发射入口。服务端按发射游标轮询挂架，下一个空对地挂架若是红外反坦克挂架，
 * 则由本侧投放并取消原版发射；若是原生挂架或没有可用挂架，则交回原版处理。
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class AircraftAtgmRackFireMixin {
    /**
     * Shared with the original firing code as the next rack index to try; it may be negative or
     * past the end of the list, so it is reduced with floorMod before use.
     */
    @Shadow private int aircraftMissileFireCursor;
    @Shadow private boolean hasInputConfigured(int inputIndex) { throw new AbstractMethodError(); }
    @Shadow private void removeInvalidBindings() { throw new AbstractMethodError(); }
    @Shadow private void notifyMissileOperator(net.minecraft.network.chat.Component message) { throw new AbstractMethodError(); }

    /**
     * With require = 0 a missing target method leaves this hook unapplied instead of failing the
     * load.
     */
    @Inject(method = "fireNextAircraftMissile", at = @At("HEAD"), cancellable = true, require = 0)
    private void firecontrolcompat$releaseAtgm(CallbackInfo callback) {
        try {
            StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) (Object) this;
            Level level = controller.getLevel();
            // Client side, or input index 6 not configured, returns without cancelling, so the
            // original method runs unchanged.
            if (!(level instanceof ServerLevel) || !hasInputConfigured(6)) return;
            if (controller.getSelectedAircraftWeapon() != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) return;
            // Stale bindings are pruned first so the rack list, its size and the cursor arithmetic
            // below all see the same current list.
            removeInvalidBindings();
            List<BindingRef> racks = controller.getAircraftMissileRacks();
            int size = racks == null ? 0 : racks.size();
            if (size == 0) return;
            // Example: cursor 7 with 3 racks starts at index 1, and a cursor of -1 starts at index
            // 2.
            int start = Math.floorMod(aircraftMissileFireCursor, size);
            for (int offset = 0; offset < size; offset++) {
                // Wraps around the list, so a start of 1 with 3 racks visits 1, 2, 0.
                int index = (start + offset) % size;
                BindingRef ref = racks.get(index);
                if (ref == null || MianbaoAircraftCompat.weaponAt(level, ref) != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) continue;
                // 下一个空对地挂架是原生挂架时不拦截，交给原版发射。
                if (!AtgmAirRack.isAirAtgmRack(level, ref.pos())) {
                    FireControlCompat.LOGGER.info("ir-atgm air: press left to the pack reason=native-rack-ahead rack={} index={} of={}",
                            ref.pos(), index, size);
                    return;
                }
                // The cursor moves before the release, so the next press starts at the following
                // rack even if this release fails; index 2 of 3 moves the cursor to 0.
                aircraftMissileFireCursor = (index + 1) % size;
                Level rackLevel = level;
                BlockEntity resolved = ref.resolve(level);
                // The resolved block entity's own level is preferred, with the controller's level
                // as the fallback.
                if (resolved != null && resolved.getLevel() != null) rackLevel = resolved.getLevel();
                boolean released = AtgmAirRack.release(rackLevel, ref.pos());
                controller.setChanged();
                FireControlCompat.LOGGER.info("ir-atgm air: rack={} index={} of={} released={} route=air",
                        ref.pos(), index, size, released);
                // A failed release still cancels the original call below, so no native round is
                // fired in its place.
                if (!released) notifyMissileOperator(Component.literal("红外反坦克导弹发射失败"));
                callback.cancel();
                return;
            }
            // Reached only when no rack holds an air-to-ground direct weapon; the cursor is left
            // as it was and the original method proceeds.
            FireControlCompat.LOGGER.info("ir-atgm air: press left to the pack reason=no-atgm-rack racks={} cursor={}",
                    size, start);
        } catch (Throwable throwable) {
            // Nothing has been cancelled at this point unless cancel itself threw, so the original
            // fire normally goes ahead.
            FireControlCompat.LOGGER.info("ir-atgm air: fire hook skipped: {}", throwable.toString());
        }
    }
}
