// Stand-in for Minecraft's ChunkMap: here only its tracked entities, which pair an entity with the players in range;
// each entity that joins the level is tracked within its type's range, and each tick updates the level's players.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<Integer, TrackedEntity> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Tracks an entity that joined the level, within its type's range. */
    void addEntity(Entity entity) {
        int chunks = entity.getType() == null ? 5 : entity.getType().clientTrackingRange();
        entityMap.putIfAbsent(entity.getId(), new TrackedEntity(entity, chunks * 16));
    }

    /** The entity's tracking, or null when the level does not track it. */
    public TrackedEntity tracked(Entity entity) {
        return entityMap.get(entity.getId());
    }

    /** Updates each tracked entity for the level's players; removed entities stop being tracked. */
    protected void tick() {
        List<ServerPlayer> players = level.players();
        for (TrackedEntity tracked : List.copyOf(entityMap.values())) {
            if (tracked.entity.isRemoved()) entityMap.remove(tracked.entity.getId());
            else tracked.updatePlayers(players);
        }
    }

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

        public void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) updatePlayer(player);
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
