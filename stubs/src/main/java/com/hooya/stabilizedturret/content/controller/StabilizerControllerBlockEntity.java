// Stand-in for the fire-control mod's controller ("fire-control computer") block entity: its pod view, aim and bindings
// are plain fields that the mod's code reads and that the other mod would set.
package com.hooya.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StabilizerControllerBlockEntity extends BlockEntity implements dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor {
    /** The controller block and its block-entity type, as the other mod registers them. */
    public static final Block BLOCK = new StabilizerControllerBlock(BlockBehaviour.Properties.of());
    public static final BlockEntityType<StabilizerControllerBlockEntity> TYPE =
        new BlockEntityType<>(StabilizerControllerBlockEntity::new, Set.of(BLOCK));

    private final List<BindingRef> aircraftMissileRacks = new ArrayList<>();
    private final List<BindingRef> missileLaunchers = new ArrayList<>();
    private final java.util.Map<BindingSlot, BindingRef> singleBindings = new java.util.EnumMap<>(BindingSlot.class);
    private Player seatedMissileOperator;
    private Player aircraftMissileOperator;
    private boolean podViewEnabled;
    private boolean aircraftRadarMode;
    private Vec3 podGuidanceTarget;
    private Vec3 podCameraPosition;
    private Vec3 podDesiredWorldDirection;
    private final List<BindingRef> cannonMountBindings = new ArrayList<>();
    private Vec3 measuredAimOrigin;
    private Vec3 measuredAimDirection;

    private final List<BindingRef> aaMissileLaunchers = new ArrayList<>();
    private final List<BindingRef> iffTransponderBindings = new ArrayList<>();
    private final Set<java.util.UUID> ownControlledSubLevelIds = new java.util.HashSet<>();
    private MianbaoAircraftCompat.WeaponType selectedAircraftWeapon = MianbaoAircraftCompat.WeaponType.NONE;
    private boolean opticalLock;
    private boolean scopeEnabled;
    private boolean remoteHeadAim;

    private java.util.UUID radarLockedSubLevelId;
    private net.minecraft.world.phys.AABB opticalLockBounds;

    public StabilizerControllerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        ControllerTracker.track(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        ControllerTracker.untrack(this);
    }

    public boolean isPodViewEnabled() { return podViewEnabled; }
    public void setPodViewEnabled(boolean enabled) { podViewEnabled = enabled; }
    public boolean isAircraftRadarMode() { return aircraftRadarMode; }
    public void setAircraftRadarMode(boolean mode) { aircraftRadarMode = mode; }
    public Vec3 getPodGuidanceTarget() { return podGuidanceTarget; }
    public void setPodGuidanceTarget(Vec3 target) { podGuidanceTarget = target; }
    public Vec3 getPodCameraPosition() { return podCameraPosition; }
    public void setPodCameraPosition(Vec3 camera) { podCameraPosition = camera; }
    public Vec3 getPodDesiredWorldDirection() { return podDesiredWorldDirection; }
    public void setPodDesiredWorldDirection(Vec3 direction) { podDesiredWorldDirection = direction; }
    public List<BindingRef> getCannonMountBindings() { return cannonMountBindings; }
    public Vec3 getMeasuredAimOrigin() { return measuredAimOrigin; }
    public Vec3 getMeasuredAimDirection() { return measuredAimDirection; }
    /** Sets where the bound guns measure their aim from and along. */
    public void setMeasuredAim(Vec3 origin, Vec3 direction) { measuredAimOrigin = origin; measuredAimDirection = direction; }
    public List<BindingRef> getAircraftMissileRacks() { return aircraftMissileRacks; }
    public List<BindingRef> getMissileLaunchers() { return missileLaunchers; }
    public boolean isSeatedMissileOperator(Player player) { return player != null && player == seatedMissileOperator; }
    public void setSeatedMissileOperator(Player player) { seatedMissileOperator = player; }
    public Player getAircraftMissileOperator() { return aircraftMissileOperator; }
    public void setAircraftMissileOperator(Player player) { aircraftMissileOperator = player; }

    /** Binds a device in its slot; a launcher already in the list is not added twice. */
    public void bind(BindingSlot slot, BindingRef ref) {
        if (slot == BindingSlot.MISSILE_LAUNCHER && !missileLaunchers.contains(ref)) missileLaunchers.add(ref);
        else if (slot != BindingSlot.MISSILE_LAUNCHER) singleBindings.put(slot, ref);
        setChanged();
    }

    /** The device bound in a single-device slot (seat, remote terminals), or null. */
    public BindingRef getBinding(BindingSlot slot) {
        return singleBindings.get(slot);
    }

    /** Drops the device at index of the slot's list. */
    public void unbindDevice(BindingSlot slot, int index, BlockPos pos) {
        if (slot == BindingSlot.MISSILE_LAUNCHER && index >= 0 && index < missileLaunchers.size()) missileLaunchers.remove(index);
        setChanged();
    }

    public List<BindingRef> getAaMissileLaunchers() { return aaMissileLaunchers; }
    public List<BindingRef> getIffTransponderBindings() { return iffTransponderBindings; }
    /** The sub-levels this controller's rig drives (its own vehicle). */
    public Set<java.util.UUID> getOwnControlledSubLevelIds() { return ownControlledSubLevelIds; }
    public Vec3 getRadarOrigin() { return Vec3.atCenterOf(getBlockPos()); }
    public MianbaoAircraftCompat.WeaponType getSelectedAircraftWeapon() { return selectedAircraftWeapon; }
    public void setSelectedAircraftWeapon(MianbaoAircraftCompat.WeaponType weapon) { selectedAircraftWeapon = weapon; }
    /** The sub-level the radar holds locked, or null. */
    public java.util.UUID getRadarLockedSubLevelId() { return radarLockedSubLevelId; }
    public void setRadarLockedSubLevelId(java.util.UUID id) { radarLockedSubLevelId = id; }
    /** The box of the optical lock, or null. */
    public net.minecraft.world.phys.AABB getOpticalLockBounds() { return opticalLockBounds; }
    public void setOpticalLockBounds(net.minecraft.world.phys.AABB bounds) { opticalLockBounds = bounds; }
    /** Whether this controller aims the cannon the contraption entity carries (one of its bound cannon mounts). */
    public boolean controlsCannonContraption(net.minecraft.world.entity.Entity contraption) {
        return contraption != null && cannonMountBindings.stream().anyMatch(b -> b.matchesEntityPosition(level, contraption));
    }
    public boolean hasOpticalLock() { return opticalLock; }
    public void setOpticalLock(boolean lock) { opticalLock = lock; }
    /** Pod view for the given player: the controller's pod view, whoever looks. */
    public boolean isPodViewEnabled(Player player) { return podViewEnabled; }
    public boolean isScopeEnabled(Player player) { return scopeEnabled; }
    public void setScopeEnabled(boolean enabled) { scopeEnabled = enabled; }
    public boolean isRemoteHeadAimEnabled() { return remoteHeadAim; }
    public void setRemoteHeadAimEnabled(boolean enabled) { remoteHeadAim = enabled; }

    private final java.util.Map<java.util.UUID, RadarContact> radarContacts = new java.util.concurrent.ConcurrentHashMap<>();

    /** The radar's record of the target (a sub-level or entity id), or null when the radar does not hold it. */
    public RadarContact getRadarContact(java.util.UUID targetId) {
        return targetId == null ? null : radarContacts.get(targetId);
    }

    /** The radar records a contact under the target's id. */
    public void putRadarContact(java.util.UUID targetId, RadarContact contact) {
        radarContacts.put(targetId, contact);
    }

    /** One radar contact: where it is, which structure it is, and how it moves. */
    public record RadarContact(java.util.UUID subLevelId, Vec3 center, Vec3 velocity, boolean missile, double size) {
    }

    /** One device bound in a slot, at its index in the slot's list. */
    public record BoundDevice(BindingSlot slot, int index, BindingRef ref) {
    }

    /** The devices bound to this controller, slot by slot. */
    public List<BoundDevice> getBoundDevices() {
        List<BoundDevice> out = new ArrayList<>();
        for (int i = 0; i < missileLaunchers.size(); i++) out.add(new BoundDevice(BindingSlot.MISSILE_LAUNCHER, i, missileLaunchers.get(i)));
        singleBindings.forEach((slot, ref) -> out.add(new BoundDevice(slot, 0, ref)));
        return out;
    }
}
