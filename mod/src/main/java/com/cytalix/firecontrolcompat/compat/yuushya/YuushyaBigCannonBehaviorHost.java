package com.cytalix.firecontrolcompat.compat.yuushya;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;

/**
 * A big-cannon block entity that is never placed in the level and exists only to own a
 * {@link BigCannonBehavior} on behalf of another block entity. It mirrors the owner's level, position
 * and block state, and forwards {@link #setChanged()} to the owner.
 */
public final class YuushyaBigCannonBehaviorHost extends BigCannonBlockEntity {

    private final BlockEntity owner;

    public YuushyaBigCannonBehaviorHost(BlockEntity owner) {
        // Type, position and state are copied from the owner. behavior() refreshes the state and
        // level later, but the position is fixed from here on.
        super(owner.getType(), owner.getBlockPos(), owner.getBlockState());
        this.owner = owner;
        // The owner may not have a level yet, for example before placement; behavior() picks it up
        // later.
        if (owner.getLevel() != null) {
            this.setLevel(owner.getLevel());
        }
        this.initialize();
    }

    /** The CBC behavior owned by this host, kept in step with the owner's level, state and connections. */
    public BigCannonBehavior behavior() {
        // Catches an owner that gained or changed level after this host was built.
        if (owner.getLevel() != null && this.getLevel() != owner.getLevel()) {
            this.setLevel(owner.getLevel());
        }
        // Refreshed on every call so the behavior always sees the owner's current facing and
        // properties.
        this.setBlockState(owner.getBlockState());
        synchronizeConnections();
        return this.cannonBehavior();
    }

    /**
     * Recomputes the connected faces along the cannon axis from the neighbouring cannon blocks; only
     * while the owner is the block entity actually placed in a server level.
     */
    private void synchronizeConnections() {
        // Skipped unless the owner is the block entity actually at its position in a server level.
        // A copy that is not placed in the level keeps whatever connections it already holds.
        if (!(owner.getLevel() instanceof ServerLevel level)
                || !(owner.getBlockState().getBlock() instanceof BigCannonBlock block)
                || level.getBlockEntity(owner.getBlockPos()) != owner) {
            return;
        }

        BlockState blockState = owner.getBlockState();
        Direction.Axis axis = block.getFacing(blockState).getAxis();
        BigCannonBehavior behavior = this.cannonBehavior();
        if (behavior == null) {
            return;
        }

        // Every direction is written on each pass, so faces off the cannon axis are always
        // cleared.
        for (Direction direction : Direction.values()) {
            boolean connected = false;
            if (direction.getAxis() == axis) {
                BlockPos pos = owner.getBlockPos().relative(direction);
                BlockState state = level.getBlockState(pos);
                // A face connects only if both blocks accept the joint and share the same cannon
                // material in the level.
                if (state.getBlock() instanceof BigCannonBlock neighbour && level.getBlockEntity(pos) instanceof IBigCannonBlockEntity) {
                    connected = block.canConnectToSide(blockState, direction)
                            && neighbour.canConnectToSide(state, direction.getOpposite())
                            && block.getCannonMaterialInLevel(level, blockState, owner.getBlockPos())
                                    == neighbour.getCannonMaterialInLevel(level, state, pos);
                }
            }
            behavior.setConnectedFace(direction, connected);
            // A face that loses its connection also loses its weld, so no weld outlives its
            // neighbour.
            if (!connected) {
                behavior.setWelded(direction, false);
            }
        }
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Forwarded so that a change made through the behavior marks the owner dirty and the owner
        // gets saved.
        owner.setChanged();
    }
}
