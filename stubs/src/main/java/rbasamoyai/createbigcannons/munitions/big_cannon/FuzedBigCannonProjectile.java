// Stand-in for Create Big Cannons' FuzedBigCannonProjectile: a big-cannon shell that detonates where it hits when it
// carries a fuze (any fuze counts as an impact fuze here) or has one in its base.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.core.Position;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonProjectilePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public abstract class FuzedBigCannonProjectile extends AbstractCannonProjectile {
    private ItemStack fuze = ItemStack.EMPTY;

    protected FuzedBigCannonProjectile(EntityType<? extends FuzedBigCannonProjectile> type, Level level) {
        super(type, level);
    }

    public void setFuze(ItemStack fuze) {
        this.fuze = fuze == null ? ItemStack.EMPTY : fuze;
    }

    @Override
    protected boolean onImpact(HitResult result, ImpactResult impact, ProjectileContext context) {
        if (level().isClientSide() || (fuze.isEmpty() && !getFuzeProperties().baseFuze())) return false;
        detonate(result.getLocation());
        return true;
    }

    protected abstract void detonate(Position position);

    public abstract BlockState getRenderedBlockState();

    protected abstract BigCannonFuzePropertiesComponent getFuzeProperties();

    protected abstract BigCannonProjectilePropertiesComponent getBigCannonProjectileProperties();

    public abstract EntityDamagePropertiesComponent getDamageProperties();

    protected abstract BallisticPropertiesComponent getBallisticProperties();

    protected abstract Object getAllProperties();
}
