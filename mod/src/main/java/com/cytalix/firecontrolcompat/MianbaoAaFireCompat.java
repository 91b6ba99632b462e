/*
 * Launches one portable anti-air round from a launcher bound by a BindingRef. tryFire resolves the
 * launcher and, when no owner is passed, the controller that lists it. It reads muzzle and aim,
 * creates the round in the first usable server level and sets its velocity from aim plus carrier
 * motion. It then marks the round for the controller, hands it to guidance, adds it to the world
 * and removes one item from slot 0. Nearly every external call is wrapped in a catch, so a thrown
 * exception or missing class gives a logged refusal and false. The helpers are static and hold no
 * state.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseLauncher;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.iff.FireControlMissileOwnership;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fires one of 面包学's portable anti-air rounds from a bound launcher, marks it for the
 * owning controller and takes one round from the launcher's first slot.
 */
public final class MianbaoAaFireCompat {
    private MianbaoAaFireCompat() {}

    /**
     * Returns true only after the world accepts the round; each refusal logs a reason through
     * report and returns false without taking ammunition.
     */
    public static boolean tryFire(Level level, BindingRef launcherRef, StabilizerControllerBlockEntity owner) {
        if (level == null || launcherRef == null) return false;
        try {
            BlockEntity launcher = launcherAt(level, launcherRef);
            if (launcher == null) {
                report(launcherRef, "no-launcher");
                return false;
            }

            // A null owner falls back to scanning loaded controllers; claimant can still be null,
            // and the round then launches unmarked.
            StabilizerControllerBlockEntity claimant = owner != null ? owner : ownerOf(level, launcherRef);
            // Sampled before the muzzle check but acted on after it, so a missing muzzle or
            // direction is reported ahead of a pack-native round.
            boolean portableRound = OrdinaryAirDefenseLauncher.hasRound(launcher);
            // Used only for the log line; -1 means the launcher has no container slots.
            int ammoBefore = slotCount(launcher);
            Vec3 muzzle = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, launcherRef);
            Vec3 direction = MianbaoAirDefenseCompat.getLauncherDirection(level, launcherRef);
            if (muzzle == null || direction == null) {
                report(launcherRef, "no-muzzle muzzle=" + (muzzle != null) + " dir=" + (direction != null));
                return false;
            }

            if (!portableRound) {
                report(launcherRef, "pack-native-round");
                return false;
            }

            Entity missile = spawn(level, launcher, muzzle);
            if (missile == null) return false;

            // Aim scaled by 2 gives speed relative to the carrier, and carrier velocity is added
            // on top. Example: aim (0,1,0) on a carrier moving (3,0,0) gives (3,2,0), length about
            // 3.6, under the cap.
            Vec3 relativeVelocity = direction.scale(2.0);
            Vec3 carry = carryVelocity(level, launcherRef, launcher);
            Vec3 launchVelocity = relativeVelocity.add(carry);
            // Clamps only the magnitude and keeps the direction, e.g. (0,0,20) becomes
            // (0,0,17.015).
            if (launchVelocity.length() > 17.015) {
                launchVelocity = launchVelocity.normalize().scale(17.015);
            }
            MianbaoMissileCompat.setWorldVelocity(missile, launchVelocity);
            // Persistent flag recording on the round that carrier motion was already folded into
            // its velocity here.
            missile.getPersistentData().putBoolean("MianbaoCarrierMotionApplied", true);
            missile.setSilent(true);
            missile.setNoGravity(true);
            if (missile instanceof AbstractArrow arrow) {
                arrow.setBaseDamage(15);
                // Pickup disallowed so players cannot collect the round as an item after it lands.
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            }

            // Only feeds the iff field of the success log.
            boolean ownershipMarked = false;
            if (claimant != null) {
                try {
                    FireControlMissileOwnership.markController(missile, claimant);
                    ownershipMarked = true;
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            // Adoption runs even with a null claimant; a failure is swallowed and the launch goes
            // on.
            try {
                // Hand the round to the ordinary air-defense guidance.
                OrdinaryAirDefenseGuidance.adopt(missile, claimant);
                // Counts as marked when adoption succeeds with a claimant, even if markController
                // above threw.
                ownershipMarked = ownershipMarked || claimant != null;
            } catch (RuntimeException | LinkageError ignored) {
            }
            // spawn creates the entity only in ServerLevel instances taken from levelsOf, so this
            // cast holds.
            ServerLevel missileLevel = (ServerLevel) missile.level();
            // A refused entity is discarded and the launcher keeps its ammunition.
            if (!missileLevel.addFreshEntity(missile)) {
                try { missile.discard(); } catch (RuntimeException | LinkageError ignored) {}
                report(launcherRef, "add-fresh-entity-refused level=" + missileLevel.dimension().location());
                return false;
            }
            // Ammunition is taken only once the round is in the world.
            takeOne(launcher);
            FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: fired by us ref={} ammo {}->{} entity={} level={} muzzle={} iff={} owner={}",
                    launcherRef.pos(), ammoBefore, slotCount(launcher), missile.getType(),
                    missileLevel.dimension().location(), muzzle,
                    ownershipMarked ? "friendly" : "unmarked",
                    claimant == null ? "-" : claimant.getBlockPos().toShortString());
            return true;
        } catch (Throwable error) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: our launch failed ref={} reason={}",
                    launcherRef.pos(), error.toString());
            return false;
        }
    }

    /**
     * Returns the first loaded controller whose AA launcher list matches the reference, or null;
     * an exception during the scan also yields null.
     */
    private static StabilizerControllerBlockEntity ownerOf(Level level, BindingRef launcherRef) {
        try {
            for (StabilizerControllerBlockEntity candidate : ControllerTracker.loadedControllers()) {
                if (candidate == null || candidate.getLevel() == null) continue;
                // Match by identity, then by stored position, then by resolved position.
                for (BindingRef stored : candidate.getAaMissileLaunchers()) {
                    if (stored == launcherRef) return candidate;
                    if (stored.pos() != null && stored.pos().equals(launcherRef.pos())) return candidate;
                    // Last check for bindings whose stored pos is null or differs; matches decides
                    // using the level and the reference position.
                    if (stored.matches(level, launcherRef.pos())) return candidate;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return null;
    }

    /**
     * Creates the entity and places it at the muzzle but does not add it to the world; returns
     * null when the entity type is unavailable or no candidate level produces an entity.
     */
    private static Entity spawn(Level level, BlockEntity launcher, Vec3 muzzle) {
        EntityType<?> type = null;
        // Guarded so a missing entity registration yields null instead of an error.
        try { type = MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get(); }
        catch (RuntimeException | LinkageError ignored) {}
        if (type == null) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: 面包学 does not register the portable anti-air round here");
            return null;
        }
        // The first level where create succeeds wins, so a launcher inside a Sable sub-level gets
        // its round in that sub-level.
        for (ServerLevel missileLevel : levelsOf(level, launcher)) {
            Entity missile = type.create(missileLevel);
            if (missile == null) continue;
            missile.setPos(muzzle.x, muzzle.y, muzzle.z);
            return missile;
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: no server level to spawn the round in (level={})",
                level == null ? "-" : level.dimension().location());
        return null;
    }

    /**
     * Candidate server levels to spawn the round into, in order: the Sable sub-level containing
     * the launcher, the launcher's own level, then the given level and its server counterpart.
     */
    private static List<ServerLevel> levelsOf(Level level, BlockEntity launcher) {
        // LinkedHashSet keeps priority order and drops repeats, e.g. when the launcher's level,
        // the given level and the server lookup are the same ServerLevel.
        LinkedHashSet<ServerLevel> levels = new LinkedHashSet<>();
        if (launcher != null && launcher.getLevel() != null) {
            try {
                // Any throwable from the Sable query only skips the sub-level candidate.
                SubLevel container = Sable.HELPER.getContaining(launcher.getLevel(), launcher.getBlockPos());
                if (container != null && !container.isRemoved()
                        && container.getLevel() instanceof ServerLevel serverSubLevel) {
                    levels.add(serverSubLevel);
                }
            } catch (Throwable ignored) {}
        }
        try {
            if (launcher != null && launcher.getLevel() instanceof ServerLevel owner) levels.add(owner);
        } catch (RuntimeException | LinkageError ignored) {}
        try {
            if (level instanceof ServerLevel serverLevel) levels.add(serverLevel);
            MinecraftServer server = level == null ? null : level.getServer();
            // Fetches the server's level for the same dimension, so a non-server Level argument
            // still yields a candidate.
            ServerLevel fromServer = server == null || level == null ? null : server.getLevel(level.dimension());
            if (fromServer != null) levels.add(fromServer);
        } catch (RuntimeException | LinkageError ignored) {}
        // Can be empty, in which case spawn logs and returns null.
        return new ArrayList<>(levels);
    }

    /** Velocity of the carrier at the launcher's block centre, or zero if unavailable. */
    private static Vec3 carryVelocity(Level level, BindingRef launcherRef, BlockEntity attachedTo) {
        try {
            // Sampled at the block centre; on failure the round keeps only its aimed velocity.
            Vec3 blockCentre = Vec3.atCenterOf(attachedTo.getBlockPos());
            return MianbaoAircraftCompat.carrierVelocityAtPoint(level, launcherRef, blockCentre);
        } catch (RuntimeException | LinkageError ignored) {
            return Vec3.ZERO;
        }
    }

    /**
     * Direct resolution first, then the rebuilt-launcher lookup when that returns null or throws;
     * null if both fail.
     */
    private static BlockEntity launcherAt(Level level, BindingRef launcherRef) {
        try {
            BlockEntity found = launcherRef.resolve(level);
            if (found != null) return found;
        } catch (RuntimeException | LinkageError ignored) {
        }
        try { return launcherRef.resolveRebuiltAirDefenseLauncher(level); }
        catch (RuntimeException | LinkageError ignored) { return null; }
    }

    /**
     * Count in slot 0, 0 when that slot is empty, or -1 when the launcher is not a Container, has
     * no slots, or access throws.
     */
    private static int slotCount(BlockEntity launcher) {
        try {
            if (!(launcher instanceof Container container) || container.getContainerSize() <= 0) return -1;
            ItemStack first = container.getItem(0);
            return first == null || first.isEmpty() ? 0 : first.getCount();
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * Flag 3 on the block update notifies neighbours and sends the changed block to clients after
     * the slot shrinks.
     */
    private static void takeOne(BlockEntity launcher) {
        try {
            if (!(launcher instanceof Container container) || container.getContainerSize() <= 0) return;
            container.removeItem(0, 1);
            launcher.setChanged();
            Level level = launcher.getLevel();
            if (level != null) {
                level.sendBlockUpdated(launcher.getBlockPos(), launcher.getBlockState(), launcher.getBlockState(), 3);
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    private static void report(BindingRef launcherRef, String reason) {
        FireControlCompat.LOGGER.info("[firecontrolcompat] aa-fireone: refused by us ref={} reason={} block={}",
                launcherRef == null ? "-" : launcherRef.pos(), reason, blockName(launcherRef));
    }

    /** The block name stored in the binding, for log output. */
    private static String blockName(BindingRef launcherRef) {
        // Any failure reading the saved binding yields "-".
        try { return launcherRef == null || launcherRef.save() == null ? "-" : launcherRef.save().getString("Block"); }
        catch (RuntimeException | LinkageError ignored) { return "-"; }
    }

    /**
     * Registry id of the item in slot 0 as text, or "none" when there is no slot, the slot is
     * empty, or access throws.
     */
    public static String roundName(BlockEntity launcher) {
        try {
            if (!(launcher instanceof Container container) || container.getContainerSize() <= 0) return "none";
            ItemStack first = container.getItem(0);
            return first == null || first.isEmpty() ? "none" : String.valueOf(BuiltInRegistries.ITEM.getKey(first.getItem()));
        } catch (RuntimeException | LinkageError ignored) {
            return "none";
        }
    }
}
