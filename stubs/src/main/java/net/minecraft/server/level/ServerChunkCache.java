// Stand-in for Minecraft's ServerChunkCache: keeps the region tickets that hold chunks loaded (nothing is unloaded here)
// and, each tick, has its chunk map bring the entities' tracking up to date.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /** One ticket: its type, centre chunk, radius and owner. */
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object owner) {
    }

    private final Set<Ticket> tickets = new HashSet<>();
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
    }

    /** One tick of the level's chunks; here only the entities' tracking. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (tickChunks) chunkMap.tick();
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T owner, boolean forceTicks) {
        tickets.add(new Ticket(type, pos, radius, owner));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T owner) {
        addRegionTicket(type, pos, radius, owner, false);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T owner, boolean forceTicks) {
        tickets.remove(new Ticket(type, pos, radius, owner));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T owner) {
        removeRegionTicket(type, pos, radius, owner, false);
    }

    /** The tickets held now. */
    public Set<Ticket> tickets() {
        return Set.copyOf(tickets);
    }
}
