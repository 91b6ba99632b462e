package com.cytalix.firecontrolcompat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Lead settings of the fire control computer's fire-control page.
 *
 * <p>The live values are kept here and mirrored into a common config, so they carry
 * across game restarts.
 */
public final class FireControlLeadSettings {

    // ---------------------------------------------------------------- Value bounds.

    /** Smallest legacy beam-rider proximity range. */
    public static final double MIN_PROXIMITY_RANGE = 2.0;

    /** Largest legacy beam-rider proximity range. */
    public static final double MAX_PROXIMITY_RANGE = 40.0;

    /** Smallest speed gate threshold the computer will store. */
    public static final double MIN_SPEED_GATE = 1.0;

    /** Largest speed gate threshold the computer will store. */
    public static final double MAX_SPEED_GATE = 500.0;

    /** Shallowest depth an acoustic torpedo may hold. */
    public static final double MIN_TORPEDO_DEPTH = 1.0;

    /** Deepest depth an acoustic torpedo may hold. */
    public static final double MAX_TORPEDO_DEPTH = 64.0;

    /** Shortest activation distance an acoustic torpedo may be given; zero switches it on at once. */
    public static final double MIN_TORPEDO_ACTIVATION = 0.0;

    /** Longest activation distance. */
    public static final double MAX_TORPEDO_ACTIVATION = 1000.0;

    // ---------------------------------------------------------------- Persisted copy.

    private static ModConfigSpec spec;
    private static ModConfigSpec.BooleanValue gunLeadSetting;
    private static ModConfigSpec.BooleanValue verticalLaunchSetting;
    private static ModConfigSpec.DoubleValue proximityRangeSetting;
    private static ModConfigSpec.BooleanValue speedGateSetting;
    private static ModConfigSpec.DoubleValue speedGateSpeedSetting;
    private static ModConfigSpec.BooleanValue imageLockSetting;
    private static ModConfigSpec.BooleanValue torpedoHoldDepthSetting;
    private static ModConfigSpec.DoubleValue torpedoDepthSetting;
    private static ModConfigSpec.DoubleValue torpedoActivationSetting;
    private static ModConfigSpec.EnumValue<LeadCannonKind> leadCannonKindSetting;
    private static ModConfigSpec.IntValue bigCannonChargeSetting;

    // ---------------------------------------------------------------- Live values.

    private static boolean gunLeadEnabled = true;
    private static boolean beamVerticalLaunch = false;

    /**
     * Former beam-rider proximity fuse radius, still stored so an existing config file
     * keeps loading.
     */
    private static final double LEGACY_PROXIMITY_RANGE = 10.0;
    @Deprecated
    private static double beamProximityRange = LEGACY_PROXIMITY_RANGE;
    private static boolean speedGateEnabled = false;
    private static double speedGateSpeed = 10.0;
    private static boolean imageLockEnabled = false;
    private static boolean torpedoHoldDepth = false;
    private static double torpedoDepth = 8.0;
    private static double torpedoActivation = 0.0;

    /** Cannon family the lead solve targets. */
    private static LeadCannonKind leadCannonKind = LeadCannonKind.SMALL_CANNON;

    /** Powder charge of a big cannon shot, one to eight. Four is the sighted charge. */
    private static int bigCannonCharge = 4;

    /** Heaviest charge the computer will solve for. */
    public static final int MAX_BIG_CANNON_CHARGE = 8;

    /** Lightest charge the computer will solve for. */
    public static final int MIN_BIG_CANNON_CHARGE = 1;
    /** Whether config values have been loaded and edits should be written back to disk. */
    private static boolean storedOnDisk;

    private FireControlLeadSettings() {
    }

    // ------------------------------------------------------------------------------
    //  Common config holding the persisted copy of the lead settings.
    // ------------------------------------------------------------------------------

    /** Builds the config spec and registers it with the mod container. */
    public static void register(ModContainer modContainer) {
        // Section and key names below form each value's path in the config file. Renaming or
        // moving one makes an existing file lose the stored value for it.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Lead settings of the fire control computer's fire-control page.",
                "The computer stores them here whenever they change, so the values",
                "that were last used come back when the game is started again.");
        builder.push("leadSettings");

        gunLeadSetting = builder.comment("Draw the cannon lead indicator of the bound gun.")
                .define("gunLeadEnabled", true);
        verticalLaunchSetting = builder
                .comment("Beam riding missile launch mode. True launches vertically, turning",
                        "over with the slow high-G kick, false launches straight along the tube.")
                .define("verticalLaunchEnabled", false);
        // Still defined so older files validate, but beamProximityRange() returns the fixed legacy
        // radius whatever is stored here.
        proximityRangeSetting = builder
                .comment("Unused since 1.70: the beam rider's proximity fuse has a fixed radius",
                        "and the settings page no longer shows this row. The key stays so an",
                        "existing config file still loads without a warning.")
                .defineInRange("beamProximityRange", LEGACY_PROXIMITY_RANGE,
                        FireControlLeadSettings.MIN_PROXIMITY_RANGE, MAX_PROXIMITY_RANGE);
        speedGateSetting = builder.comment("Radar speed gate: hides radar contacts slower than the threshold below.")
                .define("speedGateEnabled", false);
        speedGateSpeedSetting = builder.comment("Radar speed gate threshold, in blocks per second.")
                .defineInRange("speedGateSpeed", 10.0, MIN_SPEED_GATE, MAX_SPEED_GATE);
        imageLockSetting = builder
                .comment("Infrared missile seeker head picked in the fire control computer.",
                        "True switches it to image lock: Sable structures only, daylight under",
                        "a clear sky, one thousand blocks of reach, and a contact that is",
                        "never dropped once the head has taken it.")
                .define("imageLockEnabled", false);
        builder.push("torpedo");
        torpedoHoldDepthSetting = builder
                .comment("Cruise state of an acoustic torpedo that has nothing to chase.",
                        "True holds the run at the depth below; false lets it come up and",
                        "patrol on the surface with its screws still turning.")
                .define("holdDepthEnabled", false);
        torpedoDepthSetting = builder
                .comment("Depth an idle acoustic torpedo is held at, in blocks below the surface.")
                .defineInRange("cruiseDepth", 8.0, MIN_TORPEDO_DEPTH, MAX_TORPEDO_DEPTH);
        torpedoActivationSetting = builder
                .comment("Distance an acoustic torpedo swims before its hydrophones come on,",
                        "in blocks. A run that is switched on at once would hear the hull that",
                        "fired it; zero keeps the old behaviour of listening from the launch.")
                .defineInRange("activationDistance", 0.0,
                        MIN_TORPEDO_ACTIVATION, MAX_TORPEDO_ACTIVATION);

        leadCannonKindSetting = builder
                .comment("Cannon family the lead computer solves for. One at a time:",
                        "SMALL_CANNON, MEDIUM_CANNON or BIG_CANNON. (The autocannon is solved",
                        "by fire control itself since 0.9.3, so it is not listed here.)")
                .defineEnum("leadCannonKind", LeadCannonKind.SMALL_CANNON);

        bigCannonChargeSetting = builder
                .comment("Powder charge of a big cannon shot. Four is the charge the guns",
                        "are sighted for; a heavier charge throws the round faster, a lighter",
                        "one throws it slower, and the lead is solved with that speed.")
                .defineInRange("bigCannonCharge", 4, MIN_BIG_CANNON_CHARGE, MAX_BIG_CANNON_CHARGE);

        // The two pops close torpedo, then leadSettings. leadCannonKind and bigCannonCharge
        // therefore sit inside the torpedo section, and moving them changes their paths.
        builder.pop();
        builder.pop();
        spec = builder.build();
        // Registered as COMMON. loadFromConfig does nothing until this spec reports loaded.
        modContainer.registerConfig(ModConfig.Type.COMMON, spec);
    }

    /** Whether the given spec is the one {@link #register} created. */
    public static boolean owns(ModConfigSpec spec) {
        // The null check stops an unregistered class from claiming a null argument as its own.
        return FireControlLeadSettings.spec != null && FireControlLeadSettings.spec == spec;
    }

    /**
     * Adopts the values currently in the loaded config; every later {@link #apply} writes
     * back into this spec.
     */
    public static synchronized void loadFromConfig() {
        // Before the file is read, the live defaults stay and storedOnDisk stays false, so no
        // apply writes back.
        if (spec == null || !spec.isLoaded()) {
            return;
        }
        // Set before the apply calls below, so those calls write back to the spec. A loaded value
        // that a clamp moves gets saved in its clamped form. The kind and charge are read first,
        // as apply's store writes the live ones into the spec.
        storedOnDisk = true;
        LeadCannonKind kind = leadCannonKindSetting.get();
        int charge = bigCannonChargeSetting.get();
        apply(gunLeadSetting.get(),
                verticalLaunchSetting.get(),
                proximityRangeSetting.get(),
                speedGateSetting.get(),
                speedGateSpeedSetting.get(),
                imageLockSetting.get(),
                torpedoHoldDepthSetting.get(),
                torpedoDepthSetting.get(),
                torpedoActivationSetting.get());
        applyLeadTarget(kind, charge);
    }

    // ------------------------------------------------------------------------------
    //  Live copy.
    // ------------------------------------------------------------------------------

    /** Writes a fire control page apply into the live values and the config (if on disk). */
    public static synchronized void apply(boolean gunLead,
                                          boolean verticalLaunch,
                                          double proximityRange,
                                          boolean speedGate,
                                          double speedGateSpeedValue,
                                          boolean imageLock,
                                          boolean torpedoHoldDepth,
                                          double torpedoDepth,
                                          double torpedoActivation) {
        gunLeadEnabled = gunLead;
        beamVerticalLaunch = verticalLaunch;
        // Clamped to 2..40 without a finiteness check, e.g. 50 becomes 40 and 0.5 becomes 2.
        beamProximityRange = Math.max(MIN_PROXIMITY_RANGE,
                Math.min(MAX_PROXIMITY_RANGE, proximityRange));
        speedGateEnabled = speedGate;
        // clampSpeed keeps the previous threshold for NaN or infinite input.
        speedGateSpeed = clampSpeed(speedGateSpeedValue);
        imageLockEnabled = imageLock;
        FireControlLeadSettings.torpedoHoldDepth = torpedoHoldDepth;
        FireControlLeadSettings.torpedoDepth = clampTorpedoDepth(torpedoDepth);
        FireControlLeadSettings.torpedoActivation = clampTorpedoActivation(torpedoActivation);
        // Every apply ends in store, which saves only when a live value differs from the spec.
        store();
    }

    /** Pins which cannon family the lead computer solves for and writes it to the config. */
    public static synchronized void applyLeadTarget(LeadCannonKind kind, int charge) {
        setLeadCannonKind(kind);
        setBigCannonCharge(charge);
        // Saves the kind and charge as set above, i.e. after the null fallback and the clip.
        store();
    }

    /**
     * Writes live values into the spec and saves it when anything actually changed. Only
     * done once the loaded config has been adopted; any failure is swallowed.
     */
    private static synchronized void store() {
        // Writes are skipped until loadFromConfig has adopted a loaded spec.
        if (!storedOnDisk || spec == null || !spec.isLoaded()) {
            return;
        }
        try {
            // Unboxed comparison, so the doubles compare by value. Any single difference rewrites
            // every key in one save.
            boolean dirty = (leadCannonKindSetting != null && leadCannonKindSetting.get() != leadCannonKind)
                    || (bigCannonChargeSetting != null && bigCannonChargeSetting.get() != bigCannonCharge)
                    || gunLeadSetting.get() != gunLeadEnabled
                    || verticalLaunchSetting.get() != beamVerticalLaunch
                    || proximityRangeSetting.get() != beamProximityRange
                    || speedGateSetting.get() != speedGateEnabled
                    || speedGateSpeedSetting.get() != speedGateSpeed
                    || imageLockSetting.get() != imageLockEnabled
                    || torpedoHoldDepthSetting.get() != torpedoHoldDepth
                    || torpedoDepthSetting.get() != torpedoDepth
                    || torpedoActivationSetting.get() != torpedoActivation;
            // Nothing differs, so the file is left untouched on repeated identical applies.
            if (!dirty) {
                return;
            }
            gunLeadSetting.set(gunLeadEnabled);
            verticalLaunchSetting.set(beamVerticalLaunch);
            proximityRangeSetting.set(beamProximityRange);
            speedGateSetting.set(speedGateEnabled);
            speedGateSpeedSetting.set(speedGateSpeed);
            imageLockSetting.set(imageLockEnabled);
            if (leadCannonKindSetting != null) {
                leadCannonKindSetting.set(leadCannonKind);
            }
            if (bigCannonChargeSetting != null) {
                bigCannonChargeSetting.set(bigCannonCharge);
            }
            torpedoHoldDepthSetting.set(torpedoHoldDepth);
            torpedoDepthSetting.set(torpedoDepth);
            torpedoActivationSetting.set(torpedoActivation);
            // One save after all sets, so the file is written once per change.
            spec.save();
        } catch (Throwable ignored) {
            // The live values stand; only the on-disk copy is skipped.
        }
    }

    /** Clamps a speed gate scalar to the fire control page range. */
    public static synchronized double clampSpeed(double value) {
        // e.g. 750 gives 500, 0.5 gives 1.0, and NaN or infinity gives the current threshold
        // unchanged.
        if (!Double.isFinite(value)) return speedGateSpeed;
        return Math.max(MIN_SPEED_GATE, Math.min(MAX_SPEED_GATE, value));
    }

    public static synchronized boolean gunLeadEnabled() {
        return gunLeadEnabled;
    }

    public static synchronized boolean beamVerticalLaunch() {
        return beamVerticalLaunch;
    }

    /** Legacy value; always the fixed legacy radius. */
    @Deprecated
    public static synchronized double beamProximityRange() {
        return LEGACY_PROXIMITY_RANGE;
    }

    /** Always off: the stored toggle is not consulted. */
    public static synchronized boolean speedGateEnabled() {
        return false;
    }

    public static synchronized double speedGateSpeed() {
        return speedGateSpeed;
    }

    public static synchronized boolean imageLockEnabled() {
        return imageLockEnabled;
    }

    /** Clamps an acoustic torpedo patrol depth scalar to the fire control page range. */
    public static synchronized double clampTorpedoDepth(double value) {
        // e.g. 100 gives 64, 0 gives 1, and NaN gives the current depth.
        if (!Double.isFinite(value)) return torpedoDepth;
        return Math.max(MIN_TORPEDO_DEPTH, Math.min(MAX_TORPEDO_DEPTH, value));
    }

    /** Clamps an acoustic torpedo activation distance to the fire control page range. */
    public static synchronized double clampTorpedoActivation(double value) {
        // e.g. -5 gives 0, 2000 gives 1000, and NaN gives the current distance. Zero means
        // listening from launch.
        if (!Double.isFinite(value)) return torpedoActivation;
        return Math.max(MIN_TORPEDO_ACTIVATION, Math.min(MAX_TORPEDO_ACTIVATION, value));
    }

    public static synchronized boolean torpedoHoldDepth() {
        return torpedoHoldDepth;
    }

    public static synchronized double torpedoDepth() {
        return torpedoDepth;
    }

    public static synchronized double torpedoActivationDistance() {
        return torpedoActivation;
    }

    public static LeadCannonKind leadCannonKind() {
        return leadCannonKind;
    }

    /** Pins the lead computer onto one cannon family; null falls back to the small cannon. */
    public static void setLeadCannonKind(LeadCannonKind kind) {
        // Changes the live value only. Reaching the config file takes applyLeadTarget.
        leadCannonKind = kind == null ? LeadCannonKind.SMALL_CANNON : kind;
    }

    public static int bigCannonCharge() {
        return bigCannonCharge;
    }

    /** Sets the big cannon powder charge, clipped to {@link #MIN_BIG_CANNON_CHARGE} .. {@link #MAX_BIG_CANNON_CHARGE}. */
    public static void setBigCannonCharge(int charge) {
        // e.g. 0 gives 1 and 12 gives 8. Changes the live value only, with no write to the config.
        bigCannonCharge = Math.max(MIN_BIG_CANNON_CHARGE, Math.min(MAX_BIG_CANNON_CHARGE, charge));
    }
}
