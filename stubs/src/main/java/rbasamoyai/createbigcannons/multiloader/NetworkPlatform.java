// Stand-in for Create Big Cannons' NetworkPlatform: sends its packets to the players tracking an entity; the
// stand-in keeps what was sent.
package rbasamoyai.createbigcannons.multiloader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public final class NetworkPlatform {
    private static final List<Object> SENT = new ArrayList<>();

    private NetworkPlatform() {
    }

    public static void sendToClientTracking(Object packet, Entity entity) {
        SENT.add(packet);
    }

    /** The packets sent so far, oldest first. */
    public static List<Object> sent() {
        return SENT;
    }
}
