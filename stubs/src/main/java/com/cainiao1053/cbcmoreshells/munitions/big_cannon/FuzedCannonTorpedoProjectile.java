// Stand-in for CBC More Shells' FuzedCannonTorpedoProjectile: a torpedo that detonates where it hits when it carries
// a fuze (any fuze counts as an impact fuze here) or has one in its base.
package com.cainiao1053.cbcmoreshells.munitions.big_cannon;

import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProjectilePropertiesComponent;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProperties;

import net.minecraft.core.Position;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public abstract class FuzedCannonTorpedoProjectile extends AbstractCannonTorpedoProjectile {
    private ItemStack fuze = ItemStack.EMPTY;

    protected FuzedCannonTorpedoProjectile(EntityType<? extends FuzedCannonTorpedoProjectile> type, Level level) {
        super(type, level);
    }

    public void setFuze(ItemStack fuze) {
        this.fuze = fuze == null ? ItemStack.EMPTY : fuze;
    }

    public ItemStack getFuze() {
        return fuze;
    }

    /** A tracer item fitted to the round makes it a tracer. */
    public void setTracer(ItemStack tracer) {
        setTracer(tracer != null && !tracer.isEmpty());
    }

    @Override
    protected boolean onImpact(HitResult result, ImpactResult impact, ProjectileContext context) {
        if (level().isClientSide() || (fuze.isEmpty() && !getFuzeProperties().baseFuze())) return false;
        detonate(result.getLocation());
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Fuze", fuze.saveOptional(level().registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        fuze = ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Fuze"));
    }

    protected abstract void detonate(Position position);

    public abstract BlockState getRenderedBlockState();

    protected abstract BigCannonFuzePropertiesComponent getFuzeProperties();

    protected abstract TorpedoProjectilePropertiesComponent getBigCannonProjectileProperties();

    public abstract EntityDamagePropertiesComponent getDamageProperties();

    protected abstract BallisticPropertiesComponent getBallisticProperties();

    protected abstract TorpedoProperties getAllProperties();
}
