package com.cytalix.firecontrolcompat.compat.yuushya;

import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;

/**
 * A yuushya show block entity that also acts as a CBC big cannon block entity, delegating its cannon
 * behavior to a {@link YuushyaBigCannonBehaviorHost}.
 */
public class YuushyaBigCannonBlockEntity extends ShowBlockEntity implements IBigCannonBlockEntity {

    /** Host that owns a CBC {@link BigCannonBehavior} on behalf of this block entity. */
    private YuushyaBigCannonBehaviorHost firecontrolcompat$cannonHost;

    public YuushyaBigCannonBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        if (this.firecontrolcompat$cannonHost == null) {
            // Created lazily on first use.
            this.firecontrolcompat$cannonHost = new YuushyaBigCannonBehaviorHost(this);
        }
        // Every call goes through behavior(), which re-syncs level, state and connections before
        // returning.
        return this.firecontrolcompat$cannonHost.behavior();
    }

    /**
     * Keeps the stock show-block save and, for a big cannon barrel, adds the cannon behavior under
     * {@link YuushyaBigCannonCompat#CANNON_BEHAVIOR_TAG}.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only a big cannon barrel writes behavior; other show blocks keep the stock save
        // unchanged.
        if (!YuushyaBigCannonCompat.isBigCannonBarrel(this.getBlockState())) {
            return;
        }
        CompoundTag behaviorTag = new CompoundTag();
        // This may create the host and recompute connections while saving.
        this.cannonBehavior().write(behaviorTag, registries, false);
        tag.put(YuushyaBigCannonCompat.CANNON_BEHAVIOR_TAG, behaviorTag);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The behavior is read whenever the key is present, whatever the block state is.
        // setCannonType strips the key before retyping for that reason.
        if (tag.contains(YuushyaBigCannonCompat.CANNON_BEHAVIOR_TAG)) {
            this.cannonBehavior().read(tag.getCompound(YuushyaBigCannonCompat.CANNON_BEHAVIOR_TAG), registries, false);
        }
    }
}
