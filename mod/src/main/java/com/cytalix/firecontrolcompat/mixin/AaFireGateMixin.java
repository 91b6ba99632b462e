/*
 * Intercepts the stabilizer controller's AA missile firing and ground-weapon selection to add
 * per-rail fire cadence and per-kind arsenal slots. At the head of fireNextAaMissile it cancels
 * the shot while every eligible loaded rail is cooling down, may realign the controller's family
 * to the loaded round, and then lets the kind-aware fire path take the shot, cancelling the
 * original when that path handles it. selectBoundWeapon is wrapped at head and return: the head
 * chooses a kind and parks it in static pending fields, and the return writes that kind's family
 * into the controller's private field. The private field and method handles are looked up once and
 * cached in statics. All statics are shared by every controller instance.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.hooya.stabilizedturret.content.controller.FireControlWeaponInputs.GroundWeapon;
import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.AaFireCadence;
import com.cytalix.firecontrolcompat.AaWeaponSlots;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.MianbaoAaFireCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gates AA missile fire on the stabilizer controller by per-kind cadence and
 * fires the selected arsenal kind itself when one is selected.
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class AaFireGateMixin {

    /**
     * Number of calls that are always logged before press and gate logging is throttled to at most
     * once per 1000 ms; each of the two uses its own counter and timestamp.
     */
    private static final int PRESS_PROBE_CALLS = 8;
    /**
     * Call counters and last-log times for the press and gate diagnostics; a timestamp of 0 means
     * no throttled log has happened yet.
     */
    private static int firecontrolcompat$pressProbes;
    private static long firecontrolcompat$lastPress;
    private static int firecontrolcompat$gateProbes;
    private static long firecontrolcompat$lastGate;
    /**
     * Cached reflection handles, each with a "looked" flag set before the lookup so a failed
     * lookup is never retried; a null handle then turns the matching write, read or message into a
     * silent no-op.
     */
    private static Field firecontrolcompat$groundWeaponField;
    private static boolean firecontrolcompat$groundWeaponLooked;
    private static Method firecontrolcompat$operator;
    private static boolean firecontrolcompat$operatorLooked;

    /** Kind chosen at the head of selectBoundWeapon, settled at its return. */
    private static AaWeaponSlots.Kind firecontrolcompat$pendingKind;
    /**
     * Family of the pending kind, captured with it at the head so the return step does not have to
     * derive it again.
     */
    private static GroundWeapon firecontrolcompat$pendingFamily;

    /**
     * Diagnostic only. The first 8 calls always log; later ones log at most once per second.
     * Example: call 9 at t=5000 with lastPress 0 logs and stores 5000, and call 10 at t=5400
     * returns without logging.
     */
    @Inject(method = "fireSelectedGroundWeapon", at = @At("HEAD"))
    private void firecontrolcompat$press(CallbackInfo ci) {
        try {
            firecontrolcompat$pressProbes++;
            if (firecontrolcompat$pressProbes > PRESS_PROBE_CALLS) {
                long now = System.currentTimeMillis();
                if (firecontrolcompat$lastPress != 0L && now - firecontrolcompat$lastPress < 1000L) return;
                firecontrolcompat$lastPress = now;
            }
            // The double cast through Object is needed because the mixin class is not statically a
            // subtype of the controller; at runtime this is the controller.
            StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
            GroundWeapon selected = self.getSelectedGroundWeapon();
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-press: selected={} aaLaunchers={} level={} call={}",
                    selected == null ? "none" : selected.name(),
                    self.getAaMissileLaunchers().size(),
                    self.getLevel() == null ? "null" : "ok",
                    firecontrolcompat$pressProbes);
        } catch (Throwable ignored) {
            // Diagnostics must never break control.
        }
    }

    /**
     * Runs before the original AA fire. It can cancel it for cadence, and it can cancel it when
     * the kind-aware path has handled the shot. Any Throwable leaves the original fire to run.
     */
    @Inject(method = "fireNextAaMissile", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$gate(CallbackInfo ci) {
        try {
            StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
            Level level = self.getLevel();
            if (level == null) return;
            List<BindingRef> launchers = self.getAaMissileLaunchers();
            GroundWeapon selected0 = self.getSelectedGroundWeapon();

            /* Cadence window: cancel the shot while every eligible loaded
             * rail is still cooling down. */
            AaWeaponSlots.Kind selectedWindow = AaWeaponSlots.selected(self);
            // With no slot selected, selectedWindow is null and every loaded rail the family
            // accepts takes part in the cadence check.
            boolean windowedExists = false;
            boolean windowedReady = false;
            AaFireCadence.Kind firstWindowedKind = null;
            BlockPos firstWindowedPos = null;
            for (BindingRef ref : launchers) {
                int rawAmmo = MianbaoAirDefenseCompat.getAmmoCount(level, ref);
                boolean ordinary = MianbaoAirDefenseCompat.hasOrdinaryRound(level, ref);
                // Ammo is reported to the cadence tracker for every rail, empty or filtered out,
                // before any filter applies, so the tracker sees each rail's count change.
                AaFireCadence.observeAmmo(level, ref.pos(), rawAmmo);
                if (rawAmmo <= 0) continue;
                // Rails whose round the selected family rejects are left out, so their cooldowns
                // cannot hold up or release the shot.
                if (selected0 != null && !selected0.acceptsAaRound(ordinary)) continue;
                if (selectedWindow != null
                        && AaWeaponSlots.kindOf(level, ref) != selectedWindow) continue;
                // A failed block-entity lookup counts as a missing rail, which passes a null round
                // name to the cadence kind lookup.
                BlockEntity rail = null;
                try {
                    rail = level.getBlockEntity(ref.pos());
                } catch (Throwable ignored) {}
                AaFireCadence.Kind kind = AaFireCadence.kindOf(ordinary,
                        rail == null ? null : MianbaoAaFireCompat.roundName(rail));
                windowedExists = true;
                // The first eligible rail is remembered only so the cancel log has a position and
                // kind to report.
                if (firstWindowedPos == null) {
                    firstWindowedPos = ref.pos();
                    firstWindowedKind = kind;
                }
                // One ready rail is enough to let the shot through. Example: rail A cooling and
                // rail B ready gives windowedReady true, so nothing is cancelled.
                if (AaFireCadence.ready(level, ref.pos(), kind)) {
                    windowedReady = true;
                }
            }
            // If no rail was eligible, nothing is cancelled here and the later steps decide.
            if (windowedExists && !windowedReady) {
                AaFireCadence.log(level, firstWindowedPos, firstWindowedKind, false);
                ci.cancel();
                return;
            }
            // The second pass ignores the slot window. It counts every loaded rail, counts those
            // the selected family accepts, and takes the round type from the first loaded rail in
            // list order.
            int loaded = 0;
            int accepted = 0;
            boolean ordinaryRound = false;
            boolean roundSeen = false;
            for (BindingRef ref : launchers) {
                if (MianbaoAirDefenseCompat.getAmmoCount(level, ref) <= 0) continue;
                boolean ordinary = MianbaoAirDefenseCompat.hasOrdinaryRound(level, ref);
                if (!roundSeen) {
                    roundSeen = true;
                    ordinaryRound = ordinary;
                }
                loaded++;
                if (selected0 != null && selected0.acceptsAaRound(ordinary)) accepted++;
            }
            // selected0 is kept for the log so a realign shows as old->new. The fire step below
            // reads the controller again, so it sees any family that realign wrote.
            GroundWeapon selected = selected0;
            // Realign applies only when no kind slot is selected; once a kind is chosen, the kind
            // path sets the family itself.
            boolean kindAware = selectedWindow != null;
            selected = kindAware ? selected
                    : firecontrolcompat$realign(self, selected, loaded, accepted, ordinaryRound);
            // Same throttle rule as the press log, with separate counter and timestamp.
            boolean logGate = true;
            firecontrolcompat$gateProbes++;
            if (firecontrolcompat$gateProbes > PRESS_PROBE_CALLS) {
                long now = System.currentTimeMillis();
                if (firecontrolcompat$lastGate != 0L && now - firecontrolcompat$lastGate < 1000L) {
                    logGate = false;
                } else {
                    firecontrolcompat$lastGate = now;
                }
            }
            if (logGate) {
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] aa-gate: launchers={} loaded={} accepted={} selected={} round={} radar={} lock={} guidance={} realign={} call={}",
                        launchers.size(), loaded, accepted,
                        selected0 == null ? "none" : selected0.name(),
                        loaded == 0 ? "-" : ordinaryRound ? "ordinary" : "pack-native",
                        self.isRadarActive(), self.getRadarLockedSubLevel() != null,
                        self.isOrdinaryAaGuidanceReady(),
                        selected0 == selected ? "none"
                                : (selected0 == null ? "none" : selected0.name()) + "->"
                                + (selected == null ? "none" : selected.name()),
                        firecontrolcompat$gateProbes);
            }
            /* When the kind-aware path handles the shot, the original
             * fire is cancelled. */
            if (firecontrolcompat$fireSelectedKind(self, level, self.getSelectedGroundWeapon())) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // Diagnostics must never break control.
        }
    }

    /**
     * Fires the selected arsenal kind. Returns true when this method handles
     * the shot, whether or not a missile was released.
     *
     *  - without a selection, a kind is seeded only when no rail of unknown
     *    kind is loaded and at least two kinds of the family are loaded;
     *    otherwise false;
     *  - if no rail holds the selected kind, the selection is retargeted once
     *    to a loaded AA kind; if still none, false.
     */
    private static boolean firecontrolcompat$fireSelectedKind(
            StabilizerControllerBlockEntity self, Level level, GroundWeapon selected) {
        // Anti-tank and a missing selection always fall through to the original fire.
        if (self == null || level == null || selected == null
                || selected == GroundWeapon.ANTI_TANK) {
            return false;
        }
        List<BindingRef> launchers = self.getAaMissileLaunchers();
        if (launchers == null || launchers.isEmpty()) return false;
        // The kind slot selected on this controller; null means no slot has been chosen yet.
        AaWeaponSlots.Kind kind = AaWeaponSlots.selected(self);
        if (kind == null) {
            /* Don't seed a slot while a rail of unknown kind is loaded. */
            for (BindingRef ref : launchers) {
                // A loaded rail whose kind cannot be told apart would make seeding ambiguous, so
                // the original fire handles the shot.
                if (AaWeaponSlots.kindOf(level, ref) == null
                        && MianbaoAirDefenseCompat.getAmmoCount(level, ref) > 0) {
                    return false;
                }
            }
            /* No slot selected yet. Seed only when at least two kinds of
             * this family are loaded. */
            List<AaWeaponSlots.Kind> seedReady =
                    AaWeaponSlots.loaded(level, launchers, selected);
            // Example: if only one kind of this family is loaded, seedReady has size 1 and false
            // is returned, so the original fire runs unchanged.
            if (seedReady.size() < 2) return false;
            AaWeaponSlots.Kind seed = AaWeaponSlots.first(selected, seedReady);
            if (seed == null) return false;
            // No kind->family write here.
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] weapon cycle: from=none to={} family={} candidates={} reason=no-selection",
                    seed.id(), selected.name(), firecontrolcompat$kindList(seedReady));
            // The seeded slot is stored on the controller. The family is left as is here and
            // aligned further down, before the walk.
            AaWeaponSlots.select(self, seed);
            kind = seed;
        }
        List<BindingRef> sameKind = new java.util.ArrayList<>();
        List<BindingRef> withAmmo = new java.util.ArrayList<>();
        // At most two passes. Pass 0 gathers rails of the current kind. If there are none, the
        // slot is retargeted and pass 1 gathers again. The stale > 0 break prevents a second
        // retarget. Example: kind X no longer on any rail, fallback [Y,Z], first picks Y, and pass
        // 1 collects Y rails.
        for (int stale = 0; stale < 2; stale++) {
            sameKind.clear();
            withAmmo.clear();
            for (BindingRef ref : launchers) {
                if (AaWeaponSlots.kindOf(level, ref) != kind) continue;
                sameKind.add(ref);
                if (MianbaoAirDefenseCompat.getAmmoCount(level, ref) > 0) {
                    withAmmo.add(ref);
                }
            }
            if (!sameKind.isEmpty() || stale > 0) break;
            /* No rail holds the selected kind any more; retarget once to a
             * loaded AA kind. */
            List<AaWeaponSlots.Kind> fallback = AaWeaponSlots.loadedAntiAir(level, launchers);
            if (fallback.isEmpty()) break;
            AaWeaponSlots.Kind retarget = AaWeaponSlots.first(selected, fallback);
            // Retargeting to the same kind would gather the same empty list again, so the loop
            // stops.
            if (retarget == null || retarget == kind) break;
            // No kind->family write here.
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] ground-select: from={} to={} candidates={} ammo={} reason=selection-retired launchers={} family={}",
                    kind.id(), retarget.id(), firecontrolcompat$kindList(fallback),
                    AaWeaponSlots.ammoSummary(level, launchers, fallback), launchers.size(),
                    retarget.family().name());
            AaWeaponSlots.select(self, retarget);
            kind = retarget;
        }
        // Still no rail of the kind after the retry, so false is returned and the original fire
        // handles the shot.
        if (sameKind.isEmpty()) {
            List<AaWeaponSlots.Kind> loadedKinds = AaWeaponSlots.loadedAntiAir(level, launchers);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] ground-select: from={} to=none candidates={} ammo={} reason=stale-selection launchers={} family={}",
                    kind.id(), firecontrolcompat$kindList(loadedKinds),
                    AaWeaponSlots.ammoSummary(level, launchers,
                            AaWeaponSlots.loadedAntiAir(level, launchers)),
                    launchers.size(), selected.name());
            return false;
        }
        // Rails of the kind exist but all are empty. The operator is told the kind is depleted.
        if (withAmmo.isEmpty()) {
            firecontrolcompat$tellOperator(self,
                    "message.create_fire_control.aa_missile.depleted");
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-kind: released=none kind={} type={} rails={} matches-selected=true fired=false reason=no-rounds-of-kind others={}",
                    kind.id(), kind.family().name(), sameKind.size(),
                    AaWeaponSlots.ammoSummary(level, launchers,
                            AaWeaponSlots.loadedAntiAir(level, launchers)));
            /* Handled even with nothing to fire, so the shot is not passed
             * on to rails of other kinds. */
            return true;
        }
        // size is at least 1 because an empty launcher list returned earlier, so the modulo steps
        // below cannot divide by zero.
        int size = launchers.size();
        GroundWeapon family = kind.family();

        /* Align the controller's family with the selected kind. */
        if (selected != family) {
            // The family is written before any rail is chosen, so the controller's family changes
            // even when nothing ends up firing.
            firecontrolcompat$writeFamily(self, family);
        }
        // A missing cursor field reads as -1 and becomes start 0. Example: cursor 7 with 5
        // launchers gives start 2.
        int start = Math.floorMod(Math.max(0, firecontrolcompat$cursor(self)), size);
        BindingRef chosen = null;
        String blocked = "message.create_fire_control.aa_missile.depleted";
        // Walks every launcher once, round-robin from start, and takes the first loaded rail of
        // the kind whose guidance is ready. Example: size 4, start 2 visits 2, 3, 0, 1. blocked
        // keeps the reason from the last rail that was rejected.
        for (int step = 0; step < size; step++) {
            BindingRef ref = launchers.get((start + step) % size);
            if (!firecontrolcompat$sameRail(ref, withAmmo)) continue;
            boolean ordinary = MianbaoAirDefenseCompat.hasOrdinaryRound(level, ref);
            // The rail's actual round must match the kind's ordinary flag and be accepted by the
            // family.
            if (ordinary != kind.ordinary() || !family.acceptsAaRound(ordinary)) continue;
            // Ordinary rounds need beam guidance; pack-native rounds need an active radar with a
            // locked sub-level.
            if (ordinary) {
                if (self.isOrdinaryAaGuidanceReady()) {
                    chosen = ref;
                    break;
                }
                blocked = "message.create_fire_control.aa_missile.beam_missing";
            } else if (!self.isRadarActive()) {
                blocked = "message.create_fire_control.aa_missile.radar_inactive";
            } else if (self.getRadarLockedSubLevel() != null) {
                chosen = ref;
                break;
            } else {
                blocked = "message.create_fire_control.aa_missile.target_missing";
            }
        }
        // No rail passed, so the operator gets the last blocking reason. True is still returned so
        // the original fire does not try other kinds.
        if (chosen == null) {
            firecontrolcompat$tellOperator(self, blocked);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-kind: released=none kind={} type={} rails={} reason={} matches-selected=true fired=false",
                    kind.id(), family.name(), withAmmo.size(), blocked);
            return true;
        }
        // The cadence kind comes from the selected kind's own word here, whereas the gate derives
        // it from each rail's round name.
        AaFireCadence.Kind cadenceKind =
                AaFireCadence.kindOf(kind.ordinary(), kind.cadenceWord());
        // A cooling rail returns true without firing or moving the cursor.
        if (!AaFireCadence.ready(level, chosen.pos(), cadenceKind)) {
            AaFireCadence.log(level, chosen.pos(), cadenceKind, false);
            return true;
        }
        // Finds the chosen rail's index by identity or position. It is always found because chosen
        // was taken from launchers.
        int chosenIndex = 0;
        for (int i = 0; i < launchers.size(); i++) {
            if (launchers.get(i) == chosen
                    || firecontrolcompat$sameRail(launchers.get(i), List.of(chosen))) {
                chosenIndex = i;
                break;
            }
        }
        // The cursor moves one past the chosen rail before firing, so the next walk starts after
        // it even if this fire fails. Example: index 3 of 4 sets the cursor to 0.
        firecontrolcompat$setCursor(self, (chosenIndex + 1) % size);
        // The count is read before firing and is only logged as the ammo that rail held.
        int removed = MianbaoAirDefenseCompat.getAmmoCount(level, chosen);
        boolean fired = MianbaoAirDefenseCompat.fireOne(level, chosen, self);
        self.setChanged();
        // Cooldown starts only on a successful release, so a failed fire does not delay the next
        // attempt.
        if (fired) AaFireCadence.noteFired(level, chosen.pos());
        if (!fired) {
            firecontrolcompat$tellOperator(self,
                    "message.create_fire_control.aa_missile.fire_failed");
        }
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] aa-kind: released={} kind={} type={} ammo={} fired={} rails={} matches-selected=true walk-start={}",
                chosen.pos(), kind.id(), family.name(), removed, fired,
                withAmmo.size(), start);
        return true;
    }

    /** Writes the controller's selected ground weapon through reflection. */
    private static boolean firecontrolcompat$writeFamily(
            StabilizerControllerBlockEntity self, GroundWeapon family) {
        // Returns false for null input, a missing field, or a failed set; on success the
        // controller is marked changed so the new family is saved.
        if (self == null || family == null) return false;
        java.lang.reflect.Field f = firecontrolcompat$groundWeaponField();
        if (f == null) return false;
        try {
            f.set(self, family);
            self.setChanged();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches by identity or equal position. A reference without a position never matches, and
     * null list entries are skipped.
     */
    private static boolean firecontrolcompat$sameRail(BindingRef a, List<BindingRef> list) {
        if (a == null || a.pos() == null) return false;
        for (BindingRef b : list) {
            if (b == a) return true;
            if (b != null && a.pos().equals(b.pos())) return true;
        }
        return false;
    }

    /**
     * Formats kind ids for logs, e.g. [a,b]; an empty list gives [].
     */
    private static String firecontrolcompat$kindList(List<AaWeaponSlots.Kind> kinds) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < kinds.size(); i++) {
            if (i > 0) out.append(',');
            out.append(kinds.get(i).id());
        }
        return out.append(']').toString();
    }

    /**
     * Calls the controller's private notifyMissileOperator with a translatable key. Because the
     * call runs the real method, the operatorMessage hook below also logs it.
     */
    private static void firecontrolcompat$tellOperator(
            StabilizerControllerBlockEntity self, String key) {
        Method method = firecontrolcompat$operatorMethod();
        if (method == null || self == null || key == null) return;
        try {
            method.invoke(self, net.minecraft.network.chat.Component.translatable(key));
        } catch (Throwable ignored) {
            // Optional feedback only.
        }
    }

    /**
     * Same as tellOperator, but for a message already built, such as one with arguments.
     */
    private static void firecontrolcompat$tellOperatorComponent(
            StabilizerControllerBlockEntity self, net.minecraft.network.chat.Component message) {
        Method method = firecontrolcompat$operatorMethod();
        if (method == null || self == null || message == null) return;
        try {
            method.invoke(self, message);
        } catch (Throwable ignored) {
            // Optional feedback only.
        }
    }

    /**
     * Looks up notifyMissileOperator once and makes it accessible; after a failure it stays null
     * and every operator message is skipped.
     */
    private static Method firecontrolcompat$operatorMethod() {
        if (!firecontrolcompat$operatorLooked) {
            firecontrolcompat$operatorLooked = true;
            try {
                Method method = StabilizerControllerBlockEntity.class.getDeclaredMethod(
                        "notifyMissileOperator", net.minecraft.network.chat.Component.class);
                method.setAccessible(true);
                firecontrolcompat$operator = method;
            } catch (Throwable ignored) {
                firecontrolcompat$operator = null;
            }
        }
        return firecontrolcompat$operator;
    }

    /**
     * Failures are ignored, leaving the cursor unchanged.
     */
    private static void firecontrolcompat$setCursor(StabilizerControllerBlockEntity self, int value) {
        java.lang.reflect.Field f = firecontrolcompat$cursorField();
        if (f == null) return;
        try {
            f.setInt(self, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * When an AA family is selected, picks the first loaded AA kind or cycles
     * to the next one, and remembers it for the settle step.
     */
    @Inject(method = "selectBoundWeapon(I)V", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$selectKind(int logicalGroup, CallbackInfo ci) {
        // Pending values are cleared first, so any early return below leaves nothing for the
        // return step to write.
        firecontrolcompat$pendingKind = null;
        firecontrolcompat$pendingFamily = null;
        try {
            // The logical group maps to a family. Null or anti-tank leaves selection entirely to
            // the original method.
            GroundWeapon selectedFamily = FireControlWeaponInputs.groundWeapon(logicalGroup);
            if (selectedFamily == null || selectedFamily == GroundWeapon.ANTI_TANK) return;
            StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
            Level level = self.getLevel();
            if (level == null) return;
            List<BindingRef> launchers = self.getAaMissileLaunchers();
            if (launchers == null || launchers.isEmpty()) return;
            // All loaded AA kinds are gathered, not only those of this family; first and next are
            // given the family to choose from them.
            List<AaWeaponSlots.Kind> loaded =
                    AaWeaponSlots.loadedAntiAir(level, launchers);
            if (loaded.isEmpty()) {
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] ground-select: from={} to=none candidates=[] ammo=- reason=no-aa-round action={} family={}",
                        firecontrolcompat$kindName(AaWeaponSlots.selected(self)),
                        logicalGroup,
                        selectedFamily.name());
                return;
            }
            AaWeaponSlots.Kind current = AaWeaponSlots.selected(self);
            AaWeaponSlots.Kind chosen;
            String reason;
            // If the current slot is still loaded, pressing again cycles to the next kind;
            // otherwise the first kind for the family is taken. Example: current Y with loaded
            // [X,Y,Z] gives reason cycle.
            if (current != null && loaded.contains(current)) {
                chosen = AaWeaponSlots.next(selectedFamily, current, loaded);
                reason = "cycle";
            } else {
                chosen = AaWeaponSlots.first(selectedFamily, loaded);
                reason = "first";
            }
            if (chosen == null) return;
            AaWeaponSlots.select(self, chosen);
            // Pending values are set only after the slot is stored, so the return step writes a
            // family only for a slot that was actually selected.
            firecontrolcompat$pendingKind = chosen;
            firecontrolcompat$pendingFamily = chosen.family();
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] ground-select: from={} to={} candidates={} ammo={} action={} family={}->{} reason={} changed={}",
                    firecontrolcompat$kindName(current), chosen.id(),
                    firecontrolcompat$kindList(loaded),
                    AaWeaponSlots.ammoSummary(level, launchers, loaded), logicalGroup,
                    selectedFamily.name(), chosen.family().name(), reason, chosen != current);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] weapon cycle: from={} to={} family={} candidates={} reason={}",
                    firecontrolcompat$kindName(current), chosen.id(), chosen.family().name(),
                    firecontrolcompat$kindList(loaded), reason);
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] weapon slot: kind={} type={} ammo={} selected={} name={} action={}",
                    chosen.id(),
                    chosen.family().name(),
                    AaWeaponSlots.ammoOfKind(level, launchers, chosen),
                    chosen != current,
                    chosen.label(), logicalGroup);
        } catch (Throwable ignored) {
            // Keep the base Create action usable if state inspection fails.
        }
    }

    /** After the original selection has run, writes the pending kind's
     *  family and tells the operator. Without a pending kind nothing is
     *  written. */
    @Inject(method = "selectBoundWeapon(I)V", at = @At("RETURN"), require = 0)
    private void firecontrolcompat$selectKindSettled(int logicalGroup, CallbackInfo ci) {
        // Pending values are read and cleared before any early return, so a value from this call
        // cannot carry over into a later selection.
        AaWeaponSlots.Kind selected = firecontrolcompat$pendingKind;
        GroundWeapon family = firecontrolcompat$pendingFamily;
        firecontrolcompat$pendingKind = null;
        firecontrolcompat$pendingFamily = null;
        if (selected == null || family == null) return;
        try {
            StabilizerControllerBlockEntity self =
                    (StabilizerControllerBlockEntity) (Object) this;
            java.lang.reflect.Field field = firecontrolcompat$groundWeaponField();
            GroundWeapon current = self.getSelectedGroundWeapon();
            if (field == null) return;
            // If the family already matches, nothing is written and the operator gets no message.
            if (current == family) return;
            field.set(self, family);
            self.setChanged();
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] ground-select: family written kind={} selected={}->{}",
                    selected.id(),
                    current == null ? "none" : current.name(), family.name());
            // The operator is told only when the family actually changed, with the kind's label as
            // the argument.
            firecontrolcompat$tellOperatorComponent(self,
                    net.minecraft.network.chat.Component.translatable(
                            "message.create_fire_control.weapon.selected",
                            net.minecraft.network.chat.Component.literal(selected.label())));
        } catch (Throwable ignored) {
            // Optional selection bookkeeping.
        }
    }

    /**
     * Null shows as none in logs.
     */
    private static String firecontrolcompat$kindName(AaWeaponSlots.Kind selected) {
        return selected == null ? "none" : selected.id();
    }

    /**
     * Logs operator messages, skipping a message whose text equals the previous one. A null
     * message is logged as "-".
     */
    @Inject(method = "notifyMissileOperator", at = @At("HEAD"), require = 0)
    private void firecontrolcompat$operatorMessage(
            net.minecraft.network.chat.Component message, CallbackInfo ci) {
        try {
            String summary = message == null ? "-" : message.getString();
            if (summary.equals(firecontrolcompat$lastOperatorMessage)) return;
            firecontrolcompat$lastOperatorMessage = summary;
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-loop: operator message={}", summary);
        } catch (Throwable ignored) {
            // Optional evidence only.
        }
    }

    /**
     * Text of the last logged operator message, shared across all controllers; it starts empty, so
     * the first message is logged unless its text is also empty.
     */
    private static String firecontrolcompat$lastOperatorMessage = "";

    /**
     * Cached handle for the controller's AA fire cursor field, looked up once.
     */
    private static java.lang.reflect.Field firecontrolcompat$cursor;
    private static boolean firecontrolcompat$cursorLooked;

    /**
     * Diagnostic after the original fire returns; it logs the cursor so round-robin movement can
     * be followed.
     */
    @Inject(method = "fireNextAaMissile", at = @At("RETURN"), require = 0)
    private void firecontrolcompat$walkDone(CallbackInfo ci) {
        try {
            StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] aa-loop: walk done launchers={} cursor={} selected={}",
                    self.getAaMissileLaunchers().size(),
                    firecontrolcompat$cursor(self),
                    self.getSelectedGroundWeapon() == null ? "none"
                            : self.getSelectedGroundWeapon().name());
        } catch (Throwable ignored) {
            // Diagnostics only.
        }
    }

    /**
     * Returns -1 when the field is missing or unreadable; the walk treats that as start 0.
     */
    private static int firecontrolcompat$cursor(StabilizerControllerBlockEntity self) {
        java.lang.reflect.Field f = firecontrolcompat$cursorField();
        if (f == null) return -1;
        try {
            return f.getInt(self);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Looks up aaMissileFireCursor once and makes it accessible; a failure leaves it null and is
     * not retried.
     */
    private static java.lang.reflect.Field firecontrolcompat$cursorField() {
        if (!firecontrolcompat$cursorLooked) {
            firecontrolcompat$cursorLooked = true;
            try {
                java.lang.reflect.Field f =
                        StabilizerControllerBlockEntity.class.getDeclaredField("aaMissileFireCursor");
                f.setAccessible(true);
                firecontrolcompat$cursor = f;
            } catch (Throwable t) {
                firecontrolcompat$cursor = null;
            }
        }
        return firecontrolcompat$cursor;
    }

    /**
     * Only when a non-anti-tank family is selected, rails are loaded and the family accepts none
     * of them. It then switches to AIR_DEFENSE if the first loaded rail holds an ordinary round,
     * otherwise to HIGH_SPEED_AIR_DEFENSE. If the write fails, the old family is returned.
     */
    private static GroundWeapon firecontrolcompat$realign(
            StabilizerControllerBlockEntity self, GroundWeapon selected,
            int loaded, int accepted, boolean ordinaryRound) {
        if (selected == null || loaded <= 0 || accepted > 0
                || selected == GroundWeapon.ANTI_TANK) return selected;
        GroundWeapon matching = ordinaryRound
                ? GroundWeapon.AIR_DEFENSE
                : GroundWeapon.HIGH_SPEED_AIR_DEFENSE;
        if (matching == selected) return selected;
        java.lang.reflect.Field field = firecontrolcompat$groundWeaponField();
        if (field == null) return selected;
        return firecontrolcompat$writeFamily(self, matching) ? matching : selected;
    }

    /**
     * Looks up selectedGroundWeapon once and makes it accessible; a failure leaves every family
     * write a no-op.
     */
    private static java.lang.reflect.Field firecontrolcompat$groundWeaponField() {
        if (!firecontrolcompat$groundWeaponLooked) {
            firecontrolcompat$groundWeaponLooked = true;
            try {
                java.lang.reflect.Field f =
                        StabilizerControllerBlockEntity.class.getDeclaredField("selectedGroundWeapon");
                f.setAccessible(true);
                firecontrolcompat$groundWeaponField = f;
            } catch (Throwable t) {
                firecontrolcompat$groundWeaponField = null;
            }
        }
        return firecontrolcompat$groundWeaponField;
    }
}
