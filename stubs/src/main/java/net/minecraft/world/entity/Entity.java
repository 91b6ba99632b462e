// Stand-in for Minecraft's Entity: a thing in a level with a position, motion, persistent data and a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sizes are fixed for every entity here: a 0.6-wide, 1.8-tall box with eyes at 1.62, where
 * Minecraft takes them from the entity type and pose.
 */
public abstract class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private Level level;
    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final CompoundTag persistentData = new CompoundTag();
    private boolean removed;
    private Entity vehicle;
    private float xRot;
    private float yRot;
    public int tickCount;
    private float yHeadRot;
    public float xRotO;
    public float yRotO;
    public boolean hasImpulse;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public CompoundTag getPersistentData() { return persistentData; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { position = pos; }
    public float getEyeHeight() { return 1.62F; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    /**
     * Ignores partialTick, where Minecraft interpolates between the previous and current position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public AABB getBoundingBox() {
        if (boundingBox != null && position.equals(boundingBoxAt)) return boundingBox;
        return AABB.ofSize(position.add(0, getBbHeight() / 2, 0), 0.6, getBbHeight(), 0.6);
    }
    public float getBbHeight() { return 1.8F; }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    /** Whether a projectile's path can strike it: living things only, in the stand-in. */
    public boolean isPickable() { return false; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { removed = true; }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
    public boolean isSpectator() { return false; }
    /** Takes damage; a plain entity shrugs it off. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    /** The entity's motion changed outside its own tick and must be sent. */
    public boolean hurtMarked;
    /** The entity moves without colliding. */
    public boolean noPhysics;
    private boolean customNameVisible;
    private boolean silent;
    private AABB boundingBox;
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    /** Makes the previous rotation the current one, so nothing is interpolated. */
    public void setOldPosAndRot() { xRotO = xRot; yRotO = yRot; }
    /** Replaces the box derived from the position until the entity moves. */
    public void setBoundingBox(AABB box) { boundingBox = box; boundingBoxAt = position; }
    private Vec3 boundingBoxAt;
    /** Whether the entity is sent to this player at all. */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) { return true; }

    /** Whether the entity stands in water at its block position. */
    public boolean isInWater() {
        // Checks the fluid at the block position on each call, where Minecraft reads a flag
        // updated each tick from the whole box.
        return level != null && level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.WATER);
    }

    public DamageSources damageSources() { return new DamageSources(); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public Entity getVehicle() { return vehicle; }
    public java.util.List<Entity> getPassengers() {
        // Found by scanning the level's entities for ones whose vehicle is this, where Minecraft
        // keeps a passenger list on the vehicle.
        return level == null ? java.util.List.of() : level.entitiesView().stream().filter(e -> e.vehicle == this).toList();
    }
    public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public boolean hasPassenger(Entity passenger) { return passenger != null && passenger.vehicle == this; }
    public boolean isPassenger() { return vehicle != null; }
    /**
     * Always succeeds and just sets the vehicle, where Minecraft first checks whether riding is
     * allowed.
     */
    public boolean startRiding(Entity vehicle, boolean force) { this.vehicle = vehicle; return true; }
    public void stopRiding() { vehicle = null; }

    public Component getName() { return Component.literal(type == null ? getClass().getSimpleName() : type.toString()); }

    private int remainingFireTicks;
    private boolean onGround;
    private boolean noGravity;

    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0F));
    }

    /** Lava sets a non-immune entity alight for 15 seconds (the stand-in keeps no health). */
    public void lavaHurt() {
        if (!fireImmune()) igniteForSeconds(15.0F);
    }

    /**
     * Never set here, so always false, where Minecraft updates it as the entity moves.
     */
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    /** The entity's save data: its UUID and its own additional data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /** Called once the entity is in its level. */
    public void onAddedToLevel() {
    }

    /**
     * Only counts ticks, where Minecraft's tick also runs fire and fluid updates.
     */
    public void tick() {
        tickCount++;
    }
}
