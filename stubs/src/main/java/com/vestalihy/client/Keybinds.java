// Stand-in for Vestalihy's Keybinds: the four keys that steer a Malyutka round.
package com.vestalihy.client;

import net.minecraft.client.KeyMapping;

public final class Keybinds {
    private static final String CATEGORY = "key.categories.vestalihy";

    public static final KeyMapping CONTROL_LEFT = new KeyMapping("key.vestalihy.control_left", 263, CATEGORY);
    public static final KeyMapping CONTROL_RIGHT = new KeyMapping("key.vestalihy.control_right", 262, CATEGORY);
    public static final KeyMapping CONTROL_UP = new KeyMapping("key.vestalihy.control_up", 265, CATEGORY);
    public static final KeyMapping CONTROL_DOWN = new KeyMapping("key.vestalihy.control_down", 264, CATEGORY);

    private Keybinds() {
    }
}
