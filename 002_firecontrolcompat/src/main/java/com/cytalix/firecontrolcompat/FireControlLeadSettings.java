package com.cytalix.firecontrolcompat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config-backed lead settings of the fire control computer.
 *
 * <p>The values are stored in the mod's common config, so the values chosen for gunnery and the
 * beam launch mode survive a restart instead of coming back to their defaults.
 */
public final class FireControlLeadSettings {
    // Range of the beam riding missile proximity fuse, in blocks.
    public static final double MIN_PROXIMITY_RANGE = 2.0D;
    /**
     * These bounds serve both as the defineInRange limits and as the clamp limits in apply().
     * Keeping them shared means a clamped value is always one the config accepts.
     */
    public static final double MAX_PROXIMITY_RANGE = 40.0D;

    // Range of the radar speed gate threshold, in blocks per second.
    public static final double MIN_SPEED_GATE = 1.0D;
    public static final double MAX_SPEED_GATE = 500.0D;

    // Range of the depth an idle acoustic torpedo is held at.
    public static final double MIN_TORPEDO_DEPTH = 1.0D;
    public static final double MAX_TORPEDO_DEPTH = 64.0D;

    // Range of the distance a run has to last before its hydrophones come on. Zero keeps the
    // old behaviour of listening from the moment it is launched.
    public static final double MIN_TORPEDO_ACTIVATION = 0.0D;
    public static final double MAX_TORPEDO_ACTIVATION = 1000.0D;

    // Built in register().
    private static ModConfigSpec spec;
    /**
     * These stay null until register() runs. loadFromConfig() and store() only touch them after
     * checking that spec is non-null.
     */
    private static ModConfigSpec.BooleanValue gunLeadSetting;
    private static ModConfigSpec.BooleanValue verticalLaunchSetting;
    private static ModConfigSpec.DoubleValue proximityRangeSetting;
    private static ModConfigSpec.BooleanValue speedGateSetting;
    private static ModConfigSpec.DoubleValue speedGateSpeedSetting;
    private static ModConfigSpec.BooleanValue imageLockSetting;
    private static ModConfigSpec.BooleanValue torpedoHoldDepthSetting;
    private static ModConfigSpec.DoubleValue torpedoDepthSetting;
    private static ModConfigSpec.DoubleValue torpedoActivationSetting;

    // True once the config has been loaded; stores made before the game loaded it carry the
    // defaults rather than the remembered values, and must not overwrite them.
    private static boolean storedOnDisk;

    // Defaults used until the config has been loaded.
    private static boolean gunLeadEnabled = true;
    private static boolean beamVerticalLaunch = false;
    private static double beamProximityRange = 10.0D;
    private static boolean speedGateEnabled = false;
    private static double speedGateSpeed = 10.0D;
    private static boolean imageLockEnabled = false;
    // Whether an idle acoustic torpedo is held at torpedoDepth, off by default.
    private static boolean torpedoHoldDepth = false;
    private static double torpedoDepth = 8.0D;
    private static double torpedoActivation = 0.0D;

    private FireControlLeadSettings() {
    }

    /**
     * This must run before loadFromConfig(), store() or owns() can do anything. Until then, those
     * calls return at once or report false.
     */
    public static void register(ModContainer container) {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment(
                "Lead settings of the fire control computer's fire-control page.",
                "The computer stores them here whenever they change, so the values",
                "that were last used come back when the game is started again."
        );

        builder.push("leadSettings");
        // Each default here matches the matching field default above, so a freshly created config
        // behaves the same as the values used before loading.
        gunLeadSetting = builder
                .comment("Draw the cannon lead indicator of the bound gun.")
                .define("gunLeadEnabled", true);
        verticalLaunchSetting = builder
                .comment(
                        "Beam riding missile launch mode. True launches vertically, turning",
                        "over with the slow high-G kick, false launches straight along the tube."
                )
                .define("verticalLaunchEnabled", false);
        proximityRangeSetting = builder
                .comment("Proximity fuse range of beam riding missiles, in blocks.")
                .defineInRange("beamProximityRange", 10.0D, MIN_PROXIMITY_RANGE, MAX_PROXIMITY_RANGE);
        speedGateSetting = builder
                .comment("Radar speed gate: hides radar contacts slower than the threshold below.")
                .define("speedGateEnabled", false);
        speedGateSpeedSetting = builder
                .comment("Radar speed gate threshold, in blocks per second.")
                .defineInRange("speedGateSpeed", 10.0D, MIN_SPEED_GATE, MAX_SPEED_GATE);
        imageLockSetting = builder
                .comment(
                        "Infrared missile seeker head picked in the fire control computer.",
                        "True switches it to image lock: Sable structures only, daylight under",
                        "a clear sky, one thousand blocks of reach, and a contact that is",
                        "never dropped once the head has taken it."
                )
                .define("imageLockEnabled", false);
        // This nests the torpedo keys inside leadSettings, e.g. leadSettings.torpedo.cruiseDepth.
        builder.push("torpedo");
        torpedoHoldDepthSetting = builder
                .comment(
                        "Cruise state of an acoustic torpedo that has nothing to chase.",
                        "True holds the run at the depth below; false lets it come up and",
                        "patrol on the surface with its screws still turning."
                )
                .define("holdDepthEnabled", false);
        torpedoDepthSetting = builder
                .comment("Depth an idle acoustic torpedo is held at, in blocks below the surface.")
                .defineInRange("cruiseDepth", 8.0D, MIN_TORPEDO_DEPTH, MAX_TORPEDO_DEPTH);
        torpedoActivationSetting = builder
                .comment(
                        "Distance an acoustic torpedo swims before its hydrophones come on,",
                        "in blocks. A run that is switched on at once would hear the hull that",
                        "fired it; zero keeps the old behaviour of listening from the launch."
                )
                .defineInRange("activationDistance", 0.0D, MIN_TORPEDO_ACTIVATION, MAX_TORPEDO_ACTIVATION);
        // The two pops close the torpedo and leadSettings sections in reverse order of their
        // pushes.
        builder.pop();
        builder.pop();
        spec = builder.build();
        // This is registered as a COMMON config, so the same file is used on both client and
        // server.
        container.registerConfig(ModConfig.Type.COMMON, spec);
    }

    /**
     * True when the given spec is the one built by {@link #register}.
     */
    public static boolean owns(ModConfigSpec spec) {
        // The null check matters: before register() has run, spec is null, and without it
        // owns(null) would report true.
        return FireControlLeadSettings.spec != null && FireControlLeadSettings.spec == spec;
    }

    /**
     * Reads the remembered values into memory once the config has been loaded.
     */
    public static synchronized void loadFromConfig() {
        // The setting values are only read once the spec reports itself loaded. Before that, the
        // in-memory defaults stay in effect and storedOnDisk stays false.
        if (spec == null || !spec.isLoaded()) {
            return;
        }
        // This is set before apply() so that its store() is let through. The values just read come
        // straight from the config, so the comparison in store() normally finds them equal and
        // nothing is written back.
        storedOnDisk = true;
        apply(gunLeadSetting.get(), verticalLaunchSetting.get(), proximityRangeSetting.get(),
                speedGateSetting.get(), speedGateSpeedSetting.get(), imageLockSetting.get(),
                torpedoHoldDepthSetting.get(), torpedoDepthSetting.get(),
                torpedoActivationSetting.get());
    }

    /**
     * Takes the values chosen on the fire control page and remembers them for the next run.
     * Numeric values are clamped to their configured ranges.
     */
    public static synchronized void apply(
        boolean gunLeadEnabled,
        boolean beamVerticalLaunch,
        double beamProximityRange,
        boolean speedGateEnabled,
        double speedGateSpeed,
        boolean imageLockEnabled,
        boolean torpedoHoldDepth,
        double torpedoDepth,
        double torpedoActivation
    ) {
        FireControlLeadSettings.gunLeadEnabled = gunLeadEnabled;
        FireControlLeadSettings.beamVerticalLaunch = beamVerticalLaunch;
        // Unlike the other numbers, this one is clamped inline with no finite check. For example,
        // 50 becomes 40 and 0.5 becomes 2.
        FireControlLeadSettings.beamProximityRange = Math.max(MIN_PROXIMITY_RANGE, Math.min(MAX_PROXIMITY_RANGE, beamProximityRange));
        FireControlLeadSettings.speedGateEnabled = speedGateEnabled;
        // clampSpeed reads the old speedGateSpeed field, so it must run before that field is
        // reassigned. A NaN or infinite input then keeps the previous threshold, e.g. NaN leaves
        // the default 10.0 in place.
        FireControlLeadSettings.speedGateSpeed = clampSpeed(speedGateSpeed);
        FireControlLeadSettings.imageLockEnabled = imageLockEnabled;
        FireControlLeadSettings.torpedoHoldDepth = torpedoHoldDepth;
        FireControlLeadSettings.torpedoDepth = clampTorpedoDepth(torpedoDepth);
        FireControlLeadSettings.torpedoActivation = clampTorpedoActivation(torpedoActivation);
        store();
    }

    /**
     * Writes the settings through to the config file. Nothing is written when no value
     * changed, and a store made before the config had loaded is skipped rather than written
     * over the real values.
     */
    private static synchronized void store() {
        // Until loadFromConfig() has succeeded, apply() changes only the in-memory values. Nothing
        // reaches the file that could replace the remembered settings with defaults.
        if (!storedOnDisk || spec == null || !spec.isLoaded()) {
            return;
        }
        // Failures while writing the config are ignored.
        try {
            // The doubles are compared with ==, which works because apply() has already clamped
            // them exactly as the config holds them. Any unchanged value therefore matches and the
            // file is not saved again.
            if (gunLeadSetting.get() == gunLeadEnabled
                    && verticalLaunchSetting.get() == beamVerticalLaunch
                    && proximityRangeSetting.get().doubleValue() == beamProximityRange
                    && speedGateSetting.get() == speedGateEnabled
                    && speedGateSpeedSetting.get().doubleValue() == speedGateSpeed
                    && imageLockSetting.get() == imageLockEnabled
                    && torpedoHoldDepthSetting.get() == torpedoHoldDepth
                    && torpedoDepthSetting.get().doubleValue() == torpedoDepth
                    && torpedoActivationSetting.get().doubleValue() == torpedoActivation) {
                return;
            }
            gunLeadSetting.set(gunLeadEnabled);
            verticalLaunchSetting.set(beamVerticalLaunch);
            proximityRangeSetting.set(beamProximityRange);
            speedGateSetting.set(speedGateEnabled);
            speedGateSpeedSetting.set(speedGateSpeed);
            imageLockSetting.set(imageLockEnabled);
            torpedoHoldDepthSetting.set(torpedoHoldDepth);
            torpedoDepthSetting.set(torpedoDepth);
            torpedoActivationSetting.set(torpedoActivation);
            // All nine values are set first and then saved in one write.
            spec.save();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clamps a speed gate threshold to its range. Non-finite values fall back to the current
     * setting.
     */
    public static synchronized double clampSpeed(double value) {
        // A non-finite input returns the stored threshold unchanged rather than a bound.
        if (!Double.isFinite(value)) {
            return speedGateSpeed;
        }

        // For example, 0.5 becomes 1.0 and 750 becomes 500.0.
        return Math.max(MIN_SPEED_GATE, Math.min(MAX_SPEED_GATE, value));
    }

    /**
     * All getters share the class lock with apply(), so a caller never sees a half-applied set of
     * values.
     */
    public static synchronized boolean gunLeadEnabled() {
        return gunLeadEnabled;
    }

    public static synchronized boolean beamVerticalLaunch() {
        return beamVerticalLaunch;
    }

    public static synchronized double beamProximityRange() {
        return beamProximityRange;
    }

    public static synchronized boolean speedGateEnabled() {
        // Always reported as off; the stored setting is kept but not used.
        return false;
    }

    public static synchronized double speedGateSpeed() {
        return speedGateSpeed;
    }

    public static synchronized boolean imageLockEnabled() {
        return imageLockEnabled;
    }

    /** Same handling of non-finite input as {@link #clampSpeed}. */
    public static synchronized double clampTorpedoDepth(double value) {
        if (!Double.isFinite(value)) {
            return torpedoDepth;
        }

        return Math.max(MIN_TORPEDO_DEPTH, Math.min(MAX_TORPEDO_DEPTH, value));
    }

    /** Same handling of non-finite input as {@link #clampTorpedoDepth}. */
    public static synchronized double clampTorpedoActivation(double value) {
        if (!Double.isFinite(value)) {
            return torpedoActivation;
        }

        // For example, -5 becomes 0 and 1200 becomes 1000.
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
}
