/*
 * A self-running sonar that sweeps every 60 ticks. Each block's phase is offset by its position. A
 * sweep scans a level cone along the block's facing through SonarScanner, keeps at most 24
 * contacts, and stores an immutable copy. It then marks the entity dirty and sends a client
 * update. Saving and syncing use the same "Marks" list, so clients rebuild the contacts in
 * loadAdditional. Client-side instances add themselves to a weak set when they get a level and
 * remove themselves when removed; clientSets() returns a copy of that set for client code to
 * iterate.
 */
package com.cytalix.firecontrolcompat.sonar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Manportable sonar: every {@link #SWEEP_PERIOD} ticks it sweeps a fixed {@code 50 m} range in a {@code 45°} cone
 * along its facing and stores the contacts, which are synced to the client.
 */
public class ManportableSonarBlockEntity extends BlockEntity {
    /** Sweep range. */
    public static final double RANGE = 50.0D;
    /** Sweep cone half angle, degrees. */
    public static final double HALF_ANGLE = 45.0D;

    /** Re-scan cadence, ticks. */
    private static final int SWEEP_PERIOD = 60;
    /** Cap on stored marks. */
    private static final int MAX_MARKS = 24;

    /** Client-side instances, held weakly. */
    private static final Set<ManportableSonarBlockEntity> CLIENT_SETS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Always replaced by an immutable list, so contacts() can hand it out without copying.
     */
    private List<SonarContact> contacts = List.of();

    public ManportableSonarBlockEntity(BlockPos pos, BlockState state) {
        super(SonarBlocks.MANPORTABLE_SONAR_BE.get(), pos, state);
    }

    /** Snapshot of the tracked client-side instances. */
    public static List<ManportableSonarBlockEntity> clientSets() {
        // Copying the set means callers can iterate without holding the synchronized set's lock.
        // Entries also disappear once the garbage collector drops an instance.
        return new ArrayList<>(CLIENT_SETS);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Only client levels are tracked. A null level, or a server level, adds nothing.
        if (level != null && level.isClientSide) {
            CLIENT_SETS.add(this);
        }
    }

    @Override
    public void setRemoved() {
        // Removed from the tracking set before the superclass handles removal.
        CLIENT_SETS.remove(this);
        super.setRemoved();
    }

    public static <T extends BlockEntity> void serverTick(Level level, BlockPos pos, BlockState state, T blockEntity) {
        // The ticker is generic, so anything other than this entity type is ignored.
        if (!(blockEntity instanceof ManportableSonarBlockEntity sonar)) {
            return;
        }
        // Per-block phase offset so sweeps of different blocks are staggered
        if ((level.getGameTime() + Math.floorMod(pos.asLong(), (long) SWEEP_PERIOD)) % SWEEP_PERIOD != 0) {
            return;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // A horizontal unit vector from the facing. EAST gives (1, 0, 0), and Y is always 0, so
        // the cone is level.
        Vec3 bearing = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
        // The scan starts at the block's centre. The 45° HALF_ANGLE value is passed for all three
        // angle arguments.
        List<SonarContact> deployedFound = SonarScanner.scan(level, sonar, Vec3.atCenterOf(pos), bearing,
                RANGE, HALF_ANGLE, HALF_ANGLE, HALF_ANGLE,
                false,
                Set.of(), List.of());
        if (deployedFound.size() > MAX_MARKS) {
            // Keeps the first 24 contacts in the order the scanner returned them. subList is only
            // a view, so it is copied into a new list.
            deployedFound = new ArrayList<>(deployedFound.subList(0, MAX_MARKS));
        }
        sonar.contacts = List.copyOf(deployedFound);
        sonar.setChanged();
        // Flag 2 sends the update to clients without neighbour updates. This leads to
        // getUpdatePacket and delivers the new marks.
        level.sendBlockUpdated(pos, state, state, 2);
    }

    public List<SonarContact> contacts() {
        return contacts;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (SonarContact contact : contacts) {
            CompoundTag entry = new CompoundTag();
            // Kind is stored by its ordinal, so reordering SonarKind changes how saved marks load.
            entry.putInt("Kind", contact.kind().ordinal());
            entry.putDouble("X", contact.position().x);
            entry.putDouble("Y", contact.position().y);
            entry.putDouble("Z", contact.position().z);
            entry.putInt("Echo", contact.echo());
            list.add(entry);
        }
        tag.put("Marks", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        List<SonarContact> loaded = new ArrayList<>();
        // 10 is the NBT compound tag type. A missing or wrong-typed "Marks" entry yields an empty
        // list, which loads as no contacts.
        ListTag list = tag.getList("Marks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            loaded.add(new SonarContact(
                    SonarKind.byOrdinal(entry.getInt("Kind")),
                    new Vec3(entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z")),
                    entry.getInt("Echo")));
        }
        // On the client, the synced update tag also comes through here, which replaces the
        // displayed contacts.
        contacts = List.copyOf(loaded);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, including "Marks", as the initial data for a chunk.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so incremental updates carry the same
        // data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
