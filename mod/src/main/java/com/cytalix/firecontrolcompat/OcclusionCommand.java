/*
 * Registers a command tree that reports and flips the occlusion switch. The bare literal only
 * replies with a status line. The on and off children call OcclusionSwitch.set, then reply and
 * also log that line. The tree is first attached under a firecontrol root; if the dispatcher
 * throws, an identical tree is registered at root level instead. The status line pulls counters
 * from OcclusionPerf and state from OcclusionSwitch at call time, so it shows whatever the sweep
 * has recorded so far.
 */
package com.cytalix.firecontrolcompat;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * `/occlusion` — runtime control of the occlusion screen without editing the config
 * file and restarting.
 *
 * <p>The two write subcommands require permission level 2. The read-only `/occlusion`
 * report is open to everyone.
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class OcclusionCommand {
    private OcclusionCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // With announce set to false, the bare report is never written to the server log.
        LiteralArgumentBuilder<CommandSourceStack> occlusion = Commands.literal("occlusion")
            .executes(ctx -> {
                report(ctx.getSource(), false);
                return 1;
            })
            .then(Commands.literal("on")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> {
                    // set also drops cached occlusion results and tries to persist the value to
                    // the config file before the reply is built, so the reply shows the new state.
                    OcclusionSwitch.set(true);
                    report(ctx.getSource(), true);
                    return 1;
                }))
            .then(Commands.literal("off")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> {
                    OcclusionSwitch.set(false);
                    report(ctx.getSource(), true);
                    return 1;
                }));

        // Register as `/firecontrol occlusion`; if that fails, fall back to a
        // root-level `/occlusion` and say so.
        try {
            // Only a RuntimeException from register leads to the fallback below.
            event.getDispatcher().register(Commands.literal("firecontrol").then(occlusion));
        } catch (RuntimeException e) {
            FireControlCompat.LOGGER.warn(
                    "occlusion: /firecontrol is taken ({}), registering /occlusion instead", e.toString());
            // The fallback rebuilds the whole tree rather than reusing the builder above, keeping
            // the same permission checks and the same handlers.
            LiteralArgumentBuilder<CommandSourceStack> fallback = Commands.literal("occlusion")
                .then(Commands.literal("on")
                    .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        OcclusionSwitch.set(true);
                        report(ctx.getSource(), true);
                        return 1;
                    }))
                .then(Commands.literal("off")
                    .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        OcclusionSwitch.set(false);
                        report(ctx.getSource(), true);
                        return 1;
                    }))
                .executes(ctx -> {
                    report(ctx.getSource(), false);
                    return 1;
                });
            event.getDispatcher().register(fallback);
        }
    }

    private static void report(CommandSourceStack src, boolean announce) {
        String line = statusLine();
        try {
            // A failure to deliver the chat reply is ignored, so the log mirror below still runs
            // for on and off.
            src.sendSuccess(() -> Component.literal(line), false);
        } catch (RuntimeException ignored) {
        }
        // Mirror to the server log only for the on/off subcommands.
        if (announce) {
            FireControlCompat.LOGGER.info(line);
        }
    }

    /**
     * One greppable status line, sent as the chat reply and logged when the switch
     * is flipped by command.
     */
    public static String statusLine() {
        // Uses the last completed window's average when that window had calls, otherwise the
        // lifetime average; for example, 0 window calls and 3 lifetime calls totalling 6000 ns
        // give 2.0 us.
        double avg = OcclusionPerf.lastWindowCalls() > 0
            ? OcclusionPerf.lastAvgMicros()
            : OcclusionPerf.lifetimeAvgMicros();
        // Locale.ROOT keeps a dot as the decimal mark on any server locale. hits, skips and calls
        // are lifetime totals, max-us comes from the last window, and last-sweep-us comes from the
        // last completed sweep.
        return String.format(Locale.ROOT,
            "occlusion: enabled=%s source=%s hits=%d avg-us=%.1f last-sweep-us=%.1f max-us=%d "
                + "skipped-cache=%d skipped-range=%d calls=%d",
            OcclusionSwitch.enabled(), OcclusionSwitch.source(),
            OcclusionPerf.totalHits(),
            avg, OcclusionPerf.lastSweepMicros(), OcclusionPerf.lastMaxMicros(),
            OcclusionPerf.totalSkippedCache(), OcclusionPerf.totalSkippedRange(),
            OcclusionPerf.totalCalls());
    }
}
