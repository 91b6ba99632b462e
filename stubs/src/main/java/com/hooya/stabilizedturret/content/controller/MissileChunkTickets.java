// Stand-in for the fire-control mod's MissileChunkTickets: holds the chunks around a flying missile loaded.
package com.hooya.stabilizedturret.content.controller;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class MissileChunkTickets {
    private final TicketType<UUID> type;
    private final boolean forceTicks;
    private final UUID owner = UUID.randomUUID();
    private ChunkPos held;
    private ServerLevel level;

    public MissileChunkTickets(TicketType<UUID> type, boolean forceTicks) {
        this.type = type;
        this.forceTicks = forceTicks;
    }

    /** Holds the chunk the missile is in (and releases the ones held before); ahead is an optional look-ahead point. */
    public void update(Entity missile, Vec3 ahead) {
        if (!(missile.level() instanceof ServerLevel level)) return;
        ChunkPos chunk = new ChunkPos(missile.blockPosition());
        if (this.level == level && chunk.equals(held)) return;
        release();
        this.level = level;
        level.getChunkSource().addRegionTicket(type, chunk, 2, owner, forceTicks);
        held = chunk;
    }

    public void release() {
        if (level != null && held != null) level.getChunkSource().removeRegionTicket(type, held, 2, owner, forceTicks);
        held = null;
        level = null;
    }
}
