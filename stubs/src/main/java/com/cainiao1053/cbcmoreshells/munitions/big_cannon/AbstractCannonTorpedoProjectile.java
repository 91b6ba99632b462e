// Stand-in for CBC More Shells' AbstractCannonTorpedoProjectile: a torpedo fired from a torpedo tube; it moves as a
// cannon projectile, but its forces act on its motion at the end of each tick, so a heading set between ticks is the
// one it runs on. It keeps its remaining run time and whether it was overcharged.
package com.cainiao1053.cbcmoreshells.munitions.big_cannon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public abstract class AbstractCannonTorpedoProjectile extends AbstractCannonProjectile {
    protected int ageRemaining;
    protected boolean tooManyCharges;

    protected AbstractCannonTorpedoProjectile(EntityType<? extends AbstractCannonTorpedoProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (nextVelocity != null) {
            setDeltaMovement(nextVelocity);
            nextVelocity = null;
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", ageRemaining);
        tag.putBoolean("TooManyCharges", tooManyCharges);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ageRemaining = tag.getInt("Age");
        tooManyCharges = tag.getBoolean("TooManyCharges");
    }
}
