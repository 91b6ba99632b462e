/*
 * Checks the startup probe's logging in a game booted as a client. Once the first client tick has
 * run, the probe's calls write nothing. A server-side write of a stabilizer computer's pod aim
 * logs its angles and the calling frame, and the client logs its pod copy of a nearby computer. A
 * fresh client start logs the cost of the registry events and of renderer registration. Each
 * in-process test swaps System.err for a buffer around the calls it checks and restores it in a
 * finally block, so a failing call never leaves the stream redirected for later tests.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.StartupProbe;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class StartupProbeTest {
    private final Start game = Start.boot(Dist.CLIENT);

    @Test
    void theFirstClientTickClosesTheProbeAfterWhichNothingIsLogged() {
        // The tick runs before the capture starts. The probe must already be shut when the buffer
        // is installed, so nothing the tick itself prints can land in it.
        Minecraft.getInstance().tick();
        assertFalse(StartupProbe.isOpen());

        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Autoflush in UTF-8 sends each write straight to the buffer, and the bytes decode with
        // the same charset that is read back below.
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            StartupProbe.stage("late", StartupProbe.tick());
            StartupProbe.classInfo();
            StartupProbe.finish();
        } finally {
            System.setErr(err);
        }
        // An empty buffer means none of stage, classInfo or finish printed anything, not even part
        // of a line, after the probe closed.
        assertEquals("", logged.toString(StandardCharsets.UTF_8));
    }

    @Test
    void aWriteToTheServerPodAimIsLoggedWithItsAnglesAndItsWriter() {
        ServerLevel level = game.server.overworld();
        // The position is far out, so the computer sits apart from anything else in the overworld.
        BlockPos at = new BlockPos(700, 64, 700);
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        // Twenty server ticks pass before the capture. Whatever the new block entity logs while it
        // settles in stays out of the buffer checked below.
        for (int i = 0; i < 20; i++) game.server.tickServer();

        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            // The expected log line gives yaw 90.0 and pitch 45.0 for (-1, -1, 0): it points west
            // and down, with equal horizontal and vertical parts, hence 45 degrees of pitch.
            computer.setDesiredPodWorldDirection(new Vec3(-1, -1, 0));
        } finally {
            System.setErr(err);
            level.removeBlockEntity(at);
        }
        assertTrue(logged.toString(StandardCharsets.UTF_8).contains("pod aim written yaw=90.0 pitch=45.0 by "), logged::toString);
        // The writer appears as this test's class and method followed by a colon, in the
        // class.method: form of a stack frame, so the log names the exact call site of the write.
        assertTrue(logged.toString(StandardCharsets.UTF_8).contains(
            "StartupProbeTest.aWriteToTheServerPodAimIsLoggedWithItsAnglesAndItsWriter:"), logged::toString);
    }

    @Test
    void asTheClientLevelsClockRunsTheClientLogsItsPodCopyOfEachComputerInReach() {
        Minecraft client = Minecraft.getInstance();
        // The computer goes three blocks east of the client player, within the client's reach.
        BlockPos at = client.player.blockPosition().offset(3, 0, 0);
        client.level.setBlockEntity(new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState()));
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            // A hundred client ticks give the client level's clock time to reach a logging pass.
            // The expected line shows no view and no aim, because nothing set either on this new
            // computer.
            for (int i = 0; i < 100; i++) client.tick();
        } finally {
            System.setErr(err);
            client.level.removeBlockEntity(at);
        }
        assertTrue(logged.toString(StandardCharsets.UTF_8).contains("client pod copy at " + at + " view=false aim=none"), logged::toString);
    }

    @Test
    void aClientStartLogsTheCostOfTheRegistryEventsAndOfTheRendererRegistration() throws Exception {
        // The child runs this JVM's own java binary on the same class path with Start's main and
        // the argument client, so the log covers a whole client start in a process of its own.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Start.class.getName(), "client").redirectErrorStream(true).start();
        // The child's stdin is closed at once, so nothing is ever fed to it.
        start.getOutputStream().close();
        // All output is read before waitFor, so the child cannot stall on a full pipe. Because
        // stderr is merged into stdout, this one stream holds the whole log, which also serves as
        // the failure message.
        String log = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, start.waitFor(), log);
        assertTrue(log.contains("startup-cost: registry="), log);
        assertTrue(log.contains("startup-cost: renderers="), log);
    }
}
