// Stand-in for the fire-control mod's ControllerKeyMappingCompat: turns keys into remote-controller signals
// ("key:<code>") and back into names.
package com.hooya.stabilizedturret.client;

import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;

import net.minecraft.network.chat.Component;

public final class ControllerKeyMappingCompat {
    private ControllerKeyMappingCompat() {
    }

    public static String signalForKeyboardKey(RemoteControllerCompat.Type type, int keyCode, int scanCode) {
        return keyCode < 0 ? null : "key:" + keyCode;
    }

    public static String signalForMouseButton(RemoteControllerCompat.Type type, int button) {
        return "mouse:" + button;
    }

    public static String signalForMouseScroll(RemoteControllerCompat.Type type, double delta) {
        return delta > 0 ? "scroll:up" : "scroll:down";
    }

    public static Component displayKey(RemoteControllerCompat.Type type, String signal) {
        return Component.literal(signal == null ? "-" : signal);
    }
}
