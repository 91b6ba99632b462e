// Stand-in for Minecraft's Util: the platform the game runs on; the stand-in opens no files on a desktop.
package net.minecraft;

import java.io.File;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.UNKNOWN;
    }

    public enum OS {
        UNKNOWN;

        public void openFile(File file) {
        }
    }
}
