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
    private final java.util.Map<BindingSlot, BindingRef> bindings = new java.util.EnumMap<>(BindingSlot.class);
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
    /** The pod looks along the direction. */
    public void setDesiredPodWorldDirection(Vec3 direction) { podDesiredWorldDirection = direction; }
    /** The pod looks at the point, from its camera (or the controller's centre). */
    public void setDesiredPodWorldTarget(Vec3 target) {
        Vec3 from = podCameraPosition != null ? podCameraPosition : Vec3.atCenterOf(getBlockPos());
        podDesiredWorldDirection = target.subtract(from).normalize();
    }
    public List<BindingRef> getCannonMountBindings() { return cannonMountBindings; }
    public Vec3 getMeasuredAimOrigin() { return measuredAimOrigin; }
    public Vec3 getMeasuredAimDirection() { return measuredAimDirection; }
    /** Sets where the bound guns measure their aim from and along. */
    public void setMeasuredAim(Vec3 origin, Vec3 direction) { measuredAimOrigin = origin; measuredAimDirection = direction; }
    public List<BindingRef> getAircraftMissileRacks() { return aircraftMissileRacks; }
    public List<BindingRef> getMissileLaunchers() { return missileLaunchers; }
    public boolean isSeatedMissileOperator(net.minecraft.server.level.ServerPlayer player) { return player != null && player == seatedMissileOperator; }
    public void setSeatedMissileOperator(Player player) { seatedMissileOperator = player; }
    public Player getAircraftMissileOperator() { return aircraftMissileOperator; }
    public void setAircraftMissileOperator(Player player) { aircraftMissileOperator = player; }

    /** Binds a device in its slot; a launcher already in the list is not added twice. */
    public void bind(BindingSlot slot, BindingRef ref) {
        if (slot == BindingSlot.MISSILE_LAUNCHER && !missileLaunchers.contains(ref)) missileLaunchers.add(ref);
        else if (slot != BindingSlot.MISSILE_LAUNCHER) bindings.put(slot, ref);
        setChanged();
    }

    /** The device bound in a single-device slot (seat, remote terminals), or null. */
    public BindingRef getBinding(BindingSlot slot) {
        return bindings.get(slot);
    }

    /** Drops the device at index of the slot's list; true when one was dropped. */
    public boolean unbindDevice(BindingSlot slot, int index, BlockPos pos) {
        boolean dropped = slot == BindingSlot.MISSILE_LAUNCHER && index >= 0 && index < missileLaunchers.size();
        if (dropped) missileLaunchers.remove(index);
        setChanged();
        return dropped;
    }

    /** Drops the bindings whose device is gone. */
    public void removeInvalidBindings() {
        if (level == null) return;
        bindings.values().removeIf(ref -> !ref.isSameTarget(level));
        missileLaunchers.removeIf(ref -> !ref.isSameTarget(level));
    }

    /** Drops the bindings to the block at pos (it was broken). */
    public void invalidateBindingsAt(net.minecraft.world.level.Level level, BlockPos pos) {
        bindings.values().removeIf(ref -> ref.matches(level, pos));
        missileLaunchers.removeIf(ref -> ref.matches(level, pos));
    }

    /** The player riding the bound seat, or null. */
    public net.minecraft.server.level.ServerPlayer findSeatedGunner() {
        BindingRef seat = bindings.get(BindingSlot.SEAT);
        if (seat == null || level == null || level.getServer() == null) return null;
        for (net.minecraft.server.level.ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (seat.matchesEntityPosition(level, player.getVehicle())) return player;
        }
        return null;
    }

    private final Set<java.util.UUID> freeLookHeld = new java.util.HashSet<>();
    /** Whether the player holds free look (looks about without turning the turret). */
    public boolean isFreeLookHeld(net.minecraft.server.level.ServerPlayer player) { return player != null && freeLookHeld.contains(player.getUUID()); }
    public void setFreeLookHeld(net.minecraft.server.level.ServerPlayer player, boolean held) {
        if (held) freeLookHeld.add(player.getUUID()); else freeLookHeld.remove(player.getUUID());
    }

    /** Saves the single-device bindings (seat, terminals) by slot. */
    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        bindings.forEach((slot, ref) -> saved.put(slot.name(), ref.save()));
        tag.put("Bindings", saved);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        bindings.clear();
        net.minecraft.nbt.CompoundTag saved = tag.getCompound("Bindings");
        for (BindingSlot slot : BindingSlot.values()) {
            BindingRef ref = BindingRef.load(saved, slot.name());
            if (ref != null) bindings.put(slot, ref);
        }
    }

    private boolean radarActive;
    public boolean isRadarActive() { return radarActive; }
    public void setRadarActive(boolean active) { radarActive = active; }
    public List<BindingRef> getAaMissileLaunchers() { return aaMissileLaunchers; }
    public List<BindingRef> getIffTransponderBindings() { return iffTransponderBindings; }
    /** The sub-levels this controller's rig drives (its own vehicle). */
    public Set<java.util.UUID> getOwnControlledSubLevelIds() { return ownControlledSubLevelIds; }
    public Vec3 getRadarOrigin() { return Vec3.atCenterOf(getBlockPos()); }
    public MianbaoAircraftCompat.WeaponType getSelectedAircraftWeapon() { return selectedAircraftWeapon; }
    public void setSelectedAircraftWeapon(MianbaoAircraftCompat.WeaponType weapon) { selectedAircraftWeapon = weapon; }
    /** The sub-level the radar holds locked, or null. */
    public java.util.UUID getRadarLockedSubLevelId() { return radarLockedSubLevelId; }
    /** The loaded sub-level the radar holds, or null. */
    public dev.ryanhcode.sable.sublevel.SubLevel getRadarLockedSubLevel() {
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
            getLevel() == null ? null : dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(getLevel());
        return container == null || radarLockedSubLevelId == null ? null : container.getSubLevel(radarLockedSubLevelId);
    }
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

    public List<RadarContact> getRadarContacts() {
        return List.copyOf(radarContacts.values());
    }

    private final List<BindingRef> remoteWeaponStations = new ArrayList<>();
    private Vec3 desiredWorldTarget;

    public List<BindingRef> getRemoteWeaponStations() { return remoteWeaponStations; }
    public void setDesiredWorldTarget(Vec3 target) { desiredWorldTarget = target; }
    /** The turret is to aim along the direction: its desired target lies that way from the aim origin. */
    public void setDesiredWorldDirection(Vec3 direction) { desiredWorldTarget = getAimOrigin().add(direction); }

    /** Turns the turret onto the desired target; the stand-in turret turns at once, so its measured aim follows. */
    protected void applyAimDirection() {
        if (desiredWorldTarget == null) return;
        Vec3 origin = getAimOrigin();
        setMeasuredAim(origin, desiredWorldTarget.subtract(origin).normalize());
    }

    /** Whether the vehicle is this controller's bound seat. */
    public boolean isSeat(net.minecraft.world.entity.Entity vehicle) {
        BindingRef seat = bindings.get(BindingSlot.SEAT);
        return vehicle != null && seat != null && seat.matchesEntityPosition(level, vehicle);
    }

    private int missileFireCursor;
    private int aircraftMissileFireCursor;
    private int aaMissileFireCursor;
    private final Set<Integer> configuredInputs = new java.util.HashSet<>();

    /** Whether the remote input of the action (its key or frequency) is set up. */
    private boolean hasInputConfigured(int input) { return configuredInputs.contains(input); }
    public void setInputConfigured(int input, boolean configured) {
        if (configured) configuredInputs.add(input); else configuredInputs.remove(input);
    }

    /** Tells the missile operator (the seated one, else the aircraft one) on the action bar. */
    private void notifyMissileOperator(net.minecraft.network.chat.Component message) {
        Player operator = seatedMissileOperator != null ? seatedMissileOperator : aircraftMissileOperator;
        if (operator != null) operator.displayClientMessage(message, true);
    }

    /** Fires the next bound missile launcher holding a round, from the cursor on; the cursor moves past it. */
    public void fireNextMissile() {
        removeInvalidBindings();
        int index = firstFrom(missileLaunchers, missileFireCursor, launcher -> MianbaoMissileCompat.fireOne(level, launcher));
        if (index >= 0) missileFireCursor = index + 1;
        else notifyMissileOperator(net.minecraft.network.chat.Component.literal("No missile loaded"));
    }

    /** The index of the first binding, from the cursor on round the list, that the action takes; -1 when none does. */
    private static int firstFrom(List<BindingRef> bindings, int cursor, java.util.function.Predicate<BindingRef> action) {
        int count = bindings.size();
        for (int i = 0; i < count; i++) {
            int index = Math.floorMod(cursor + i, count);
            if (action.test(bindings.get(index))) return index;
        }
        return -1;
    }

    /** Releases the next aircraft rack of the selected weapon, from the cursor on; the cursor moves past it. */
    public void fireNextAircraftMissile() {
        int index = firstFrom(aircraftMissileRacks, aircraftMissileFireCursor,
            rack -> MianbaoAircraftCompat.weaponAt(level, rack) == selectedAircraftWeapon
                && MianbaoAircraftCompat.fireOne(level, rack, selectedAircraftWeapon));
        if (index >= 0) aircraftMissileFireCursor = index + 1;
    }

    /** The weapon-cycle key: the next aircraft weapon kind after the selected one, told to the operator. */
    public void cycleAircraftWeapon() {
        MianbaoAircraftCompat.WeaponType[] kinds = MianbaoAircraftCompat.WeaponType.values();
        MianbaoAircraftCompat.WeaponType next = kinds[selectedAircraftWeapon.ordinal() % (kinds.length - 1) + 1];
        selectedAircraftWeapon = next;
        setChanged();
        notifyMissileOperator(net.minecraft.network.chat.Component.translatable("message.create_fire_control.weapon.selected",
            next.displayName()));
    }

    /** Fires the next air-defence launcher whose round the selected group takes, from the cursor on. */
    private void fireNextAaMissile() {
        int index = firstFrom(aaMissileLaunchers, aaMissileFireCursor,
            launcher -> MianbaoAirDefenseCompat.getAmmoCount(level, launcher) > 0 && selectedGroundWeapon != null
                && selectedGroundWeapon.acceptsAaRound(MianbaoAirDefenseCompat.hasOrdinaryRound(level, launcher))
                && MianbaoAirDefenseCompat.fireOne(level, launcher, this));
        if (index >= 0) aaMissileFireCursor = index + 1;
    }

    /** The fire key for the selected ground weapon group: anti-tank fires a missile, the others air defence. */
    public void fireSelectedGroundWeapon() {
        if (selectedGroundWeapon == FireControlWeaponInputs.GroundWeapon.ANTI_TANK) fireNextMissile();
        else if (selectedGroundWeapon != null) fireNextAaMissile();
    }

    /** Selects the ground weapon group of the input. */
    public void selectBoundWeapon(int logicalGroup) {
        selectedGroundWeapon = FireControlWeaponInputs.groundWeapon(logicalGroup);
    }

    private GroundTargetSnapshot airToGroundTarget;
    private FireControlWeaponInputs.GroundWeapon selectedGroundWeapon;

    /** The ground target the pod holds for the aircraft's air-to-ground weapons, or null. */
    public GroundTargetSnapshot getAirToGroundTargetSnapshot() { return airToGroundTarget; }
    /**
     * The ground target with the id, as the guidance follows it: the one the pod holds, else the radar's contact;
     * null when neither has it. The stand-in's targets carry no sub-levels that must be dragged along.
     */
    public GroundTargetSnapshot resolveGroundTarget(java.util.UUID id, Set<java.util.UUID> dragRequired) {
        if (id == null) return null;
        if (airToGroundTarget != null && id.equals(airToGroundTarget.id())) return airToGroundTarget;
        RadarContact contact = radarContacts.get(id);
        return contact == null ? null : new GroundTargetSnapshot(id, contact.center(),
            net.minecraft.world.phys.AABB.ofSize(contact.center(), contact.size(), contact.size(), contact.size()), Set.of(id));
    }
    public void setAirToGroundTargetSnapshot(GroundTargetSnapshot target) { airToGroundTarget = target; }
    public FireControlWeaponInputs.GroundWeapon getSelectedGroundWeapon() { return selectedGroundWeapon; }
    /** Whether the ordinary air-defence guidance has a beam to take a missile along: the controller's measured aim. */
    public boolean isOrdinaryAaGuidanceReady() { return measuredAimDirection != null; }
    /** The target picked on the aircraft radar; the stand-in's aircraft radar picks none. */
    public java.util.UUID getAircraftSelectedTargetId() { return null; }

    /** The world box of a sub-level, or null. */
    public static net.minecraft.world.phys.AABB subLevelWorldBounds(dev.ryanhcode.sable.sublevel.SubLevel subLevel) {
        return subLevel == null || subLevel.boundingBox() == null ? null : subLevel.boundingBox().toMojang();
    }

    /** A ground target: its id, centre, box and the ids it covers. */
    public record GroundTargetSnapshot(java.util.UUID id, Vec3 center, net.minecraft.world.phys.AABB bounds,
                                       Set<java.util.UUID> ids) {
    }

    /** One radar contact: where it is, which structure it is, and how it moves. */
    public record RadarContact(java.util.UUID subLevelId, Vec3 center, Vec3 velocity, boolean missile, double size) {
        /** A structure seen with its box and the sub-levels it is made of. */
        public RadarContact(java.util.UUID subLevelId, Vec3 center, Vec3 velocity, net.minecraft.world.phys.AABB bounds,
                            Set<java.util.UUID> ids) {
            this(subLevelId, center, velocity, false,
                Math.max(bounds.maxX - bounds.minX, Math.max(bounds.maxY - bounds.minY, bounds.maxZ - bounds.minZ)));
        }
    }

    /** One device bound in a slot, at its index in the slot's list. */
    public record BoundDevice(BindingSlot slot, int index, BindingRef ref) {
    }

    /** The devices bound to this controller, slot by slot. */
    public List<BoundDevice> getBoundDevices() {
        List<BoundDevice> out = new ArrayList<>();
        for (int i = 0; i < missileLaunchers.size(); i++) out.add(new BoundDevice(BindingSlot.MISSILE_LAUNCHER, i, missileLaunchers.get(i)));
        bindings.forEach((slot, ref) -> out.add(new BoundDevice(slot, 0, ref)));
        return out;
    }

    // The optical lock: what the pod's optics hold, an entity, a structure or a block.
    private java.util.UUID lockedEntityId;
    private java.util.UUID lockedSubLevelId;
    private java.util.UUID lastAimSubLevelId;
    private Vec3 lockAimOffset = Vec3.ZERO;
    private long opticalLockAcquiredAt;
    private long opticalSearchUntil = Long.MIN_VALUE;
    private boolean hasAimTarget;
    private boolean hasAimRay;
    private Vec3 lastAimRayOrigin;
    private Vec3 lastAimRayDirection;
    private double opticalSearchHalfTanX = 0.05D;
    private double opticalSearchHalfTanY = 0.05D;

    /** Locks the optics on the living target on the gunner's aim ray; a lock written meanwhile stands. */
    public void acquireOpticalLock(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.entity.LivingEntity living = findLivingTargetOnAimRay(player);
        if (living != null) {
            lockedEntityId = living.getUUID();
            lockedSubLevelId = null;
            opticalLockAcquiredAt = level == null ? 0L : level.getGameTime();
        }
        opticalLock = lockedEntityId != null || lockedSubLevelId != null || opticalLock;
    }

    public java.util.UUID getLockedEntityId() { return lockedEntityId; }

    /** Where the locked entity is, or null. */
    public Vec3 opticalLockTarget() {
        if (!(level instanceof net.minecraft.server.level.ServerLevel server) || lockedEntityId == null) return null;
        net.minecraft.world.entity.Entity entity = server.getEntity(lockedEntityId);
        return entity == null ? null : entity.getBoundingBox().getCenter();
    }

    private net.minecraft.world.entity.LivingEntity findLivingTargetOnAimRay(net.minecraft.server.level.ServerPlayer player) {
        if (level == null || !hasAimRay || lastAimRayDirection.lengthSqr() < 1.0E-8) return null;
        Vec3 dir = lastAimRayDirection.normalize();
        net.minecraft.world.entity.LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(lastAimRayOrigin, lastAimRayOrigin).inflate(1024.0D))) {
            if (e == player) continue;
            Vec3 rel = e.getBoundingBox().getCenter().subtract(lastAimRayOrigin);
            double along = rel.dot(dir);
            if (along > 0 && rel.subtract(dir.scale(along)).length() < 1.0D && along < bestAlong) {
                bestAlong = along;
                best = e;
            }
        }
        return best;
    }

    private Vec3 getAimOrigin() { return measuredAimOrigin != null ? measuredAimOrigin : Vec3.atCenterOf(getBlockPos()); }

    private Set<java.util.UUID> ownControlledSubLevelIds() { return ownControlledSubLevelIds; }

    /** Whether nothing solid stands between origin and the target's box; the computer's own block hides nothing. */
    private boolean isTargetAtLeastPartlyVisible(Vec3 origin, Vec3 target, net.minecraft.world.phys.AABB bounds,
                                                 java.util.UUID selfId, Set<java.util.UUID> selfLevels) {
        if (level == null) return false;
        net.minecraft.world.phys.AABB own = new net.minecraft.world.phys.AABB(getBlockPos());
        if (own.contains(origin)) {
            // The ray starts just past where it leaves the computer's block.
            origin = own.clip(target, origin).orElse(origin).add(target.subtract(origin).normalize().scale(1.0E-4D));
        }
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(origin, target,
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, null));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS || bounds.inflate(0.5D).contains(hit.getLocation());
    }

    private void resetOpticalOcclusion() {
    }
}
