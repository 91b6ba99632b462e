package com.cytalix.firecontrolcompat.compat.maid;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.ControllerSeatOrder;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Seat helpers for a maid operating a stabilized turret: finding a free seat,
 * deciding whether she holds the turret's command, seating her and turning her
 * head, with positions projected between sub-levels and the world.
 */
final class MaidFireControlSeats {
    /** How far away a seat may be for her to walk to it. */
    static final double SEARCH_RANGE = 48.0;

    /** Squared distance within which she is close enough to sit down. */
    private static final double REACH_SQR = 2.5 * 2.5;

    /** World position of a seat. {@code subLevelId == null} means static. */
    record SeatSpot(Level seatLevel, BlockPos pos, Vec3 worldCenter, UUID subLevelId) {}

    private MaidFireControlSeats() {
    }

    /**
     * The controller that owns the seat she is currently riding, if any.
     */
    static StabilizerControllerBlockEntity boundController(Level level, Entity maid) {
        Entity vehicle = maid.getVehicle();
        if (vehicle == null) {
            return null;
        }
        try {
            // Any failure in the turret lookup counts as not seated. A controller is returned only
            // if this vehicle is one of its seats.
            StabilizerControllerBlockEntity controller = ControllerTracker.findForVehicle(level, vehicle);
            return controller != null && controller.isSeat(vehicle) ? controller : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The free seat a maid should walk to. Candidates within range are ranked by
     * their slot in their controller's seat order first, and by distance only
     * among equal slots.
     */
    static SeatSpot nearestSeat(Level maidLevel, Entity maid) {
        // Distances are compared in world space, so a maid and seats on different sub-levels are
        // measured in one frame. Null here only means a null level or position.
        Vec3 maidPos = worldPosition(maidLevel, maid.position());
        if (maidPos == null) {
            return null;
        }
        // Squared range cap: 48 * 48 = 2304, so seats more than 48 blocks away are ignored.
        double maxDistSqr = SEARCH_RANGE * SEARCH_RANGE;
        SeatSpot best = null;
        int bestSlot = Integer.MAX_VALUE;
        double bestDistSqr = Double.MAX_VALUE;
        for (StabilizerControllerBlockEntity be : ControllerTracker.loadedControllers()) {
            Level beLevel = be.getLevel();
            // Controllers on another server or dimension are skipped, because distances to them
            // mean nothing.
            if (beLevel == null || beLevel.getServer() != maidLevel.getServer() || !beLevel.dimension().equals(maidLevel.dimension())) {
                continue;
            }
            List<BindingRef> seats = orderedSeats(be);
            for (int slot = 0; slot < seats.size(); slot++) {
                BindingRef ref = seats.get(slot);
                // A seat ridden only by this maid stays a candidate, so she can keep the seat she
                // is already in.
                if (ref == null || seatOccupiedByOther(maidLevel, ref, maid)) {
                    continue;
                }
                Vec3 center = seatWorldCenter(maidLevel, ref);
                if (center == null) {
                    continue;
                }
                double distSqr = center.distanceToSqr(maidPos);
                if (distSqr > maxDistSqr) {
                    continue;
                }
                // A lower slot is always preferred; distance decides only among
                // seats in the same slot.
                boolean better = slot < bestSlot || slot == bestSlot && distSqr < bestDistSqr;
                // Example: a slot-0 seat 40 blocks away (1600) beats a slot-1 seat 3 blocks away
                // (9).
                if (better) {
                    bestSlot = slot;
                    bestDistSqr = distSqr;
                    best = new SeatSpot(seatLevel(maidLevel, ref), ref.pos(), center, ref.subLevelId());
                }
            }
        }
        return best;
    }

    /**
     * Whether this turret's command is the maid's to give: only the occupant of
     * the first manned seat in the controller's seat order holds it.
     */
    static boolean holdsCommand(Level level, Entity maid, StabilizerControllerBlockEntity be) {
        // Without a seat order, or with at most one seat, whoever rides the controller's seat has
        // command.
        if (!(be instanceof ControllerSeatOrder order)) {
            return true;
        }
        if (order.firecontrolcompat$orderedSeats().size() <= 1) {
            return true;
        }
        int slot = order.firecontrolcompat$seatIndex(maid);
        if (slot < 0) {
            // Not sitting in one of this controller's seats.
            return false;
        }
        // Any manned seat earlier in the order takes the command.
        for (int s = 0; s < slot; s++) {
            // Seat indices run from 0, so with her in slot 2 a manned slot 0 or 1 takes the
            // command from her.
            if (order.firecontrolcompat$seatManned(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to the single SEAT binding when there is no seat order or it is empty. Returns an
     * empty list when nothing is bound.
     */
    private static List<BindingRef> orderedSeats(StabilizerControllerBlockEntity be) {
        if (be instanceof ControllerSeatOrder order) {
            List<BindingRef> all = order.firecontrolcompat$orderedSeats();
            if (!all.isEmpty()) {
                return all;
            }
        }
        BindingRef single = be.getBinding(BindingSlot.SEAT);
        return single == null ? List.of() : List.of(single);
    }

    /** Whether a live passenger other than this maid is riding the seat. */
    private static boolean seatOccupiedByOther(Level shipLevel, BindingRef ref, Entity maid) {
        Level seatLevel = seatLevel(shipLevel, ref);
        if (seatLevel == null || !seatLevel.hasChunkAt(ref.pos())) {
            // Unloaded seats are treated as free.
            return false;
        }
        // Occupancy is found from the passengers of entities at the seat
        // position; the padded box catches entities slightly off centre.
        AABB searchBox = new AABB(ref.pos()).inflate(1.5);
        for (Entity entity : seatLevel.getEntitiesOfClass(Entity.class, searchBox)) {
            // Only entities at the binding's position count, so other seats caught by the padded
            // box are not mistaken for this one.
            if (!ref.matchesEntityPosition(shipLevel, entity)) {
                continue;
            }
            for (Entity passenger : entity.getPassengers()) {
                // Her own riding and passengers already removed do not make the seat taken.
                if (passenger != maid && !passenger.isRemoved()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean inReach(Level level, Entity maid, SeatSpot seat) {
        Vec3 pos = worldPosition(level, maid.position());
        // REACH_SQR is 6.25, so she sits once within 2.5 blocks of the seat centre in world space.
        return pos != null && pos.distanceToSqr(seat.worldCenter()) <= REACH_SQR;
    }

    /**
     * Seats her on an existing free seat entity via {@code startRiding}, falling
     * back to {@link SeatBlock#sitDown} when none could take her.
     */
    static boolean sit(Entity maid, SeatSpot seat) {
        Level seatLevel = seat.seatLevel();
        BlockPos seatPos = seat.pos();
        // Fails without moving her when the seat's chunk is unloaded or the block there is no
        // longer a seat.
        if (seatLevel == null || seatPos == null || !seatLevel.hasChunkAt(seatPos)) {
            return false;
        }
        if (!(seatLevel.getBlockState(seatPos).getBlock() instanceof SeatBlock)) {
            return false;
        }
        if (maid.isPassenger()) {
            // She is dismounted first so she can be mounted on the seat instead.
            maid.stopRiding();
        }
        // Tell her collision tracking which sub-level the seat is on before
        // she mounts it.
        if (seat.subLevelId() != null) {
            SubLevel carrier = SubLevelContainer.getContainer(seatLevel).getSubLevel(seat.subLevelId());
            if (carrier != null && !carrier.isRemoved() && maid instanceof EntityMovementExtension ext) {
                ext.sable$setTrackingSubLevel(carrier);
            }
        }
        // Only seat entities exactly at this block are tried. Already riding one counts as
        // success, and only an empty one is mounted, with force.
        for (SeatEntity seatEntity : seatEntities(seatLevel, seatPos)) {
            if (seatEntity.hasPassenger(maid)) {
                return true;
            }
            if (seatEntity.getPassengers().isEmpty() && maid.startRiding(seatEntity, true)) {
                return true;
            }
        }
        // Success is judged from her vehicle afterwards, whatever sitDown did.
        SeatBlock.sitDown(seatLevel, seatPos, maid);
        return maid.getVehicle() instanceof SeatEntity seatEntity && seatEntity.hasPassenger(maid);
    }

    /**
     * Turns her head toward a world position, transformed into the frame of the
     * sub-level she is on, if any.
     */
    static void lookAt(Mob maid, Vec3 worldEye) {
        if (worldEye == null) {
            return;
        }
        Vec3 eye = worldEye;
        // Her look target is set in the frame of the sub-level she stands on, so the world point
        // goes through the inverse of its pose.
        SubLevel ship = Sable.HELPER.getContaining(maid);
        if (ship != null && !ship.isRemoved()) {
            Vector3d local = ship.logicalPose()
                    .transformPositionInverse(new Vector3d(worldEye.x, worldEye.y, worldEye.z));
            eye = new Vec3(local.x, local.y, local.z);
        }
        maid.getLookControl().setLookAt(eye);
    }

    /**
     * Projects a position out of any sub-level into world space, keeping the
     * original position when the projection fails or is not finite.
     */
    static Vec3 worldPosition(Level maidLevel, Vec3 carrierPos) {
        if (maidLevel == null || carrierPos == null) {
            return null;
        }
        try {
            // Any failed or non-finite projection returns the input unchanged, so callers get null
            // only for null input.
            Vec3 world = Sable.HELPER.projectOutOfSubLevel(maidLevel, carrierPos);
            return world != null && finite(world) ? world : carrierPos;
        } catch (Throwable ignored) {
            return carrierPos;
        }
    }

    private static Vec3 seatWorldCenter(Level shipLevel, BindingRef ref) {
        try {
            Vec3 center = ref.worldCenter(shipLevel);
            if (center != null && finite(center)) {
                return center;
            }
        } catch (Throwable ignored) {
            // Fall through to the null result.
        }
        if (ref.subLevelId() == null) {
            return null;
        }
        return null;
    }

    private static Level seatLevel(Level shipLevel, BindingRef ref) {
        if (ref.subLevelId() == null) {
            return shipLevel;
        }
        try {
            SubLevel seatSubLevel = SubLevelContainer.getContainer(shipLevel).getSubLevel(ref.subLevelId());
            // A missing or removed sub-level falls back to the given level rather than null.
            return seatSubLevel != null && !seatSubLevel.isRemoved() ? seatSubLevel.getLevel() : shipLevel;
        } catch (Throwable ignored) {
            return shipLevel;
        }
    }

    private static List<SeatEntity> seatEntities(Level seatLevel, BlockPos seatPos) {
        // The 0.5 inflation only bounds the query; the filter keeps seats whose block position is
        // exactly the seat.
        return seatLevel.getEntitiesOfClass(
                SeatEntity.class,
                new AABB(seatPos).inflate(0.5),
                seat -> seat.blockPosition().equals(seatPos));
    }

    private static boolean finite(Vec3 pos) {
        return Double.isFinite(pos.x) && Double.isFinite(pos.y) && Double.isFinite(pos.z);
    }
}
