// Stand-in for Minecraft's ServerLevel: a level that belongs to the server.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        String dim = dimension.location().getPath();
        this.dataStorage = new DimensionDataStorage(server.getWorldPath()
            .resolve(dimension == Level.OVERWORLD ? "data" : "dimensions/" + dim + "/data"));
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final RandomSource random = RandomSource.create(0L);

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** One tick of the level, in the game's order: its clock, its chunks (the entities' tracking), its entities and
     *  its block entities. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft) {
        tickTime();
        chunkSource.tick(hasTimeLeft, true);
        tickEntities();
        tickBlockEntities();
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        boolean added = super.addFreshEntity(entity);
        chunkSource.chunkMap.addEntity(entity);
        return added;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** The entity with the UUID in this level, or null. */
    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (!e.isRemoved() && e.getUUID().equals(id)) return e;
        }
        return null;
    }

    /** Sends particles to the players near them; nothing is drawn here. Returns the number sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return count;
    }

    /** Sends particles to one player (at long range when forced); true when the player is in this level. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x,
                                                             double y, double z, int count, double xDist, double yDist,
                                                             double zDist, double speed) {
        return player != null && player.level() == this;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }
}
