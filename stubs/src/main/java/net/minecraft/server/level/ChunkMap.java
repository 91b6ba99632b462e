// Stand-in for Minecraft's ChunkMap: here only its tracked entities, which pair an entity with the players in range.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    /** An entity and the players it is sent to. */
    public class TrackedEntity {
        private final Entity entity;
        private final int range;
        private final Set<ServerPlayerConnection> seenBy = new HashSet<>();
        private final ServerEntity serverEntity = new ServerEntity();

        public TrackedEntity(Entity entity, int range) {
            this.entity = entity;
            this.range = range;
        }

        /** Pairs the player with the entity while within range, unpairs it once out of range. */
        public void updatePlayer(ServerPlayer player) {
            if (player == entity) return;
            boolean near = player.position().distanceToSqr(entity.position()) <= (double) range * range
                && entity.broadcastToPlayer(player);
            if (near) {
                if (seenBy.add(player.connection)) serverEntity.addPairing(player);
            } else if (seenBy.remove(player.connection)) {
                serverEntity.removePairing(player);
            }
        }

        /** Whether the player is sent this entity. */
        public boolean isSeenBy(ServerPlayer player) {
            return seenBy.contains(player.connection);
        }
    }
}
