// Stand-in for Minecraft's ServerEntity: sends an entity to the players paired with it; here it keeps the pairings.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

public class ServerEntity {
    private final Set<ServerPlayer> paired = new LinkedHashSet<>();

    public void addPairing(ServerPlayer player) {
        paired.add(player);
    }

    public void removePairing(ServerPlayer player) {
        paired.remove(player);
    }
}
