package com.cytalix.firecontrolcompat.start;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Has JUnit load the test classes, and so the start and the mod, through MixinStart's transforming loader (as a
 * client, as the tests boot), so the mixins apply in the tests as in the game.
 */
public class MixinTestSession implements LauncherSessionListener {
    private ClassLoader before;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(MixinStart.loader(true));
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(before);
    }
}
