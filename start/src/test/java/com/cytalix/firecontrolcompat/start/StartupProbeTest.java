package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.StartupProbe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class StartupProbeTest {
    private final Start game = Start.boot(Dist.CLIENT);

    @Test
    void theFirstClientTickClosesTheProbeAfterWhichNothingIsLogged() {
        Minecraft.getInstance().tick();
        assertFalse(StartupProbe.isOpen());

        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true, StandardCharsets.UTF_8));
        try {
            StartupProbe.stage("late", StartupProbe.tick());
            StartupProbe.classInfo();
            StartupProbe.finish();
        } finally {
            System.setErr(err);
        }
        assertEquals("", logged.toString(StandardCharsets.UTF_8));
    }

    @Test
    void aClientStartLogsTheCostOfTheRegistryEventsAndOfTheRendererRegistration() throws Exception {
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Start.class.getName(), "client").redirectErrorStream(true).start();
        start.getOutputStream().close();
        String log = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, start.waitFor(), log);
        assertTrue(log.contains("startup-cost: registry="), log);
        assertTrue(log.contains("startup-cost: renderers="), log);
    }
}
