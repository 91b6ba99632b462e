// Stand-in for the fire-control mod's RemoteTerminalDetector: the controller slot a remote terminal of each kind is
// bound in, and whether one still stands there.
package com.hooya.stabilizedturret.content.controller;

import net.minecraft.world.level.Level;

public final class RemoteTerminalDetector {
    private RemoteTerminalDetector() {
    }

    public static BindingSlot slotFor(RemoteControllerCompat.Type type) {
        return switch (type) {
            case NORMAL -> BindingSlot.REMOTE_TERMINAL;
            case ADVANCED -> BindingSlot.ADVANCED_REMOTE_TERMINAL;
            case WIRELESS -> BindingSlot.WIRELESS_REMOTE_TERMINAL;
        };
    }

    public static boolean hasTerminal(StabilizerControllerBlockEntity controller, Level level,
                                      RemoteControllerCompat.Type type) {
        BindingRef terminal = controller == null ? null : controller.getBinding(slotFor(type));
        return terminal != null && terminal.isSameTarget(level);
    }
}
