// Stand-in for CBC Modern Warfare's fuzed medium-cannon rounds: a round with a fuze detonates where it hits (any fuze
// counts as an impact fuze here); one without ends its flight there.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.core.Position;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import rbasamoyai.createbigcannons.munitions.ProjectileContext;

public abstract class FuzedMediumcannonProjectile extends AbstractMediumcannonProjectile {
    private ItemStack fuze = ItemStack.EMPTY;

    protected FuzedMediumcannonProjectile(EntityType<? extends FuzedMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    public void setFuze(ItemStack fuze) {
        this.fuze = fuze == null ? ItemStack.EMPTY : fuze;
    }

    @Override
    protected boolean onImpact(HitResult result, ImpactResult impact, ProjectileContext context) {
        if (level().isClientSide() || fuze.isEmpty()) return false;
        detonate(result.getLocation());
        return true;
    }

    protected abstract void detonate(Position position);
}
