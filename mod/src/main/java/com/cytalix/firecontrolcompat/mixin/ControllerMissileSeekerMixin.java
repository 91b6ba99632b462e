/*
 * Runs before the controller's fireNextMissile and decides whether the launcher that would fire
 * next needs an IR seeker lock first. It walks the missile launchers from the shadowed fire cursor
 * and finds the first one with ammo. If that launcher holds IR ammo, it asks IrSeekerSession for a
 * lock using the launcher and controller positions, the muzzle and the facing. Without a lock the
 * shot is cancelled and a hint goes to the operator; with one, the lock is handed to that launcher
 * and the original fire proceeds.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.BeamMissileCompat;
import com.cytalix.firecontrolcompat.IrSeekerSession;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 控制器发射导弹时，若下一个有弹的发射架装的是 IR 弹，先进行红外导引头锁定。 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class ControllerMissileSeekerMixin {

    /**
     * Only read here; it is the starting index of the launcher scan.
     */
    @Shadow private int missileFireCursor;

    @Shadow private boolean hasInputConfigured(int input) { throw new AbstractMethodError(); }

    @Shadow private void removeInvalidBindings() { throw new AbstractMethodError(); }

    @Shadow private void notifyMissileOperator(Component message) { throw new AbstractMethodError(); }

    /** 未锁定目标时提示操作者并取消本次发射；锁定成功则把锁交给该发射架后照常发射。 */
    @Inject(method = "fireNextMissile", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$releaseIrSeeker(CallbackInfo ci) {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
        Level level = self.getLevel();
        // Input 3 must be configured and the level must be server-side; otherwise nothing happens
        // and firing proceeds unchanged.
        if (!hasInputConfigured(3) || !(level instanceof ServerLevel serverLevel)) return;

        // Invalid bindings are pruned before the list is read, so the count and indices below
        // refer to the pruned list.
        removeInvalidBindings();
        List<BindingRef> launchers = self.getMissileLaunchers();
        int count = launchers.size();
        if (count == 0) return;
        // floorMod keeps the start in range even if the cursor is negative or past the end: cursor
        // 5 with 3 launchers starts at 2, and cursor -1 also starts at 2.
        int cursor = Math.floorMod(missileFireCursor, count);
        for (int offset = 0; offset < count; offset++) {
            // Offsets 0 to count-1 visit each launcher once, wrapping around: with cursor 2 and
            // count 3 the order is 2, 0, 1.
            BindingRef launcher = launchers.get((cursor + offset) % count);
            // Empty launchers are skipped; if all are empty the loop ends and the original method
            // runs as usual.
            if (MianbaoMissileCompat.getAmmoCount(level, launcher) <= 0) continue;

            if (BeamMissileCompat.hasIrMissileLauncherAmmo(level, launcher)) {
                IrSeekerSession.Lock lock = IrSeekerSession.press(serverLevel, launcher.pos(), self.getBlockPos(),
                        BeamMissileCompat.missileLauncherMuzzle(level, launcher.pos()),
                        BeamMissileCompat.facing(level, launcher.pos()));
                if (lock == null) {
                    notifyMissileOperator(Component.literal(IrSeekerSession.searchHint(serverLevel)));
                    ci.cancel();
                    return;
                }
                // Reached only with a lock in hand, so the launcher receives it before the
                // uncancelled original fire runs.
                IrSeekerSession.handOver(serverLevel, launcher.pos(), lock);
                return;
            }
            // 首个有弹的发射架不是 IR 弹：交回原逻辑发射。
            return;
        }
    }
}
