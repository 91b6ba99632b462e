package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cytalix.firecontrolcompat.StartupProbe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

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
}
