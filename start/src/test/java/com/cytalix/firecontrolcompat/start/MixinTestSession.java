package com.cytalix.firecontrolcompat.start;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Has JUnit load the test classes, and so the start and the mod, through MixinStart's transforming loader (as a
 * client, as the tests boot), so the mixins apply in the tests as in the game. Before that, the tests' game directory
 * gets a pod config that turns lockCamera on (the mod reads that file once, as it loads).
 */
public class MixinTestSession implements LauncherSessionListener {
    private ClassLoader before;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Path pod = Path.of("config", "firecontrolcompat-pod.txt");
            Files.createDirectories(pod.getParent());
            Files.writeString(pod, "lockCamera=on\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(MixinStart.loader(true));
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(before);
    }
}
