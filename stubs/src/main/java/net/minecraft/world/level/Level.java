// Stand-in for Minecraft's Level: an in-memory world of block states, block entities and entities, with no chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private final List<Explosion> explosions = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public boolean isLoaded(BlockPos pos) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public abstract MinecraftServer getServer();

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return new net.minecraft.world.damagesource.DamageSources();
    }

    /** Daytime: the first half of each 24000-tick day. */
    public boolean isDay() { return Math.floorMod(getGameTime(), 24000L) < 12000L; }
    /** The weather stays clear here. */
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    /** Whether entities at the position tick: everywhere here, as every chunk is loaded. */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    /** Plays a sound at the point to the players near it (nothing is heard here). */
    public void playSound(Player except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** Plays a sound to the players near the block (nothing is heard here). */
    public void playSound(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** Plays a sound on this client only (nothing is heard here). */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                               net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.BUILT_IN;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Replaces the block; on the server the old block hears of it first (its block entity still there), then the new one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState was = getBlockState(at);
        boolean changed = !isClientSide && !was.equals(state);
        if (changed) was.onRemove(this, at, state, false);
        if (state.isAir()) blocks.remove(at);
        else blocks.put(at, state);
        BlockEntity old = blockEntities.get(at);
        if (old != null && old.getBlockState().getBlock() != state.getBlock()) removeBlockEntity(at);
        else if (old != null) old.setBlockState(state);
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock
                && !blockEntities.containsKey(at)) {
            BlockEntity fresh = entityBlock.newBlockEntity(at, state);
            if (fresh != null) setBlockEntity(fresh);
        }
        if (changed) state.onPlace(this, at, was, false);
        return true;
    }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Emits a game event: NeoForge's VanillaGameEvent goes out on the game bus first. */
    public void gameEvent(net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event, Vec3 position,
                          net.minecraft.world.level.gameevent.GameEvent.Context context) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.VanillaGameEvent(this, event, position, context));
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Places a block entity together with its block state, and loads it. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos at = be.getBlockPos().immutable();
        blocks.put(at, be.getBlockState());
        removeBlockEntity(at);
        blockEntities.put(at, be);
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** The entity with the id in this level, or null. */
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    /** The entities in this level, as a read-only view. */
    public List<Entity> entitiesView() {
        return java.util.Collections.unmodifiableList(entities);
    }

    /** The height of the column's top non-air block plus one, or the minimum build height. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        int top = getMinBuildHeight();
        for (BlockPos pos : blocks.keySet()) {
            if (pos.getX() == x && pos.getZ() == z && pos.getY() + 1 > top) top = pos.getY() + 1;
        }
        return top;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, damageSource, damageCalculator, x, y, z, radius, fire,
            interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.explode();
        explosion.finalizeExplosion(isClientSide);
        return explosion;
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire,
                             ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    /** A particle shown at any distance from the camera; nothing is drawn here. */
    public void addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleOptions particle, boolean ignoreRange,
                                         double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    /** The explosions that went off in this level, oldest first. */
    public List<Explosion> explosions() {
        return explosions;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        entity.onAddedToLevel();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this));
        return true;
    }

    public List<? extends Player> players() {
        return entities.stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    /** Steps along the ray and stops in the first block with a collision shape. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            if (!state.isAir() && !state.getCollisionShape(this, pos).isEmpty()) {
                Vec3 hit = new AABB(pos).clip(from, to).orElse(at);
                return new BlockHitResult(hit, faceAt(pos, hit), pos, false);
            }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /** The face of the block that the point lies on (the nearest one). */
    private static Direction faceAt(BlockPos pos, Vec3 point) {
        double[] gaps = {point.y - pos.getY(), pos.getY() + 1 - point.y, point.z - pos.getZ(),
            pos.getZ() + 1 - point.z, point.x - pos.getX(), pos.getX() + 1 - point.x};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 1;
        for (int i = 0; i < gaps.length; i++) {
            if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        }
        return faces[best];
    }

    /** Advances the game clock by one tick. */
    public void tickTime() {
        gameTime++;
    }

    /** Ticks each entity still in the level; the removed ones leave it. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** Runs the ticker of each block entity whose block has one for this side. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            BlockState state = be.getBlockState();
            if (be.isRemoved() || !(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock)) continue;
            net.minecraft.world.level.block.entity.BlockEntityTicker ticker =
                entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
