// Stand-in for CBC Modern Warfare's fuzed medium-cannon rounds: a round with a fuze detonates where it hits (any fuze
// counts as an impact fuze here); one without flies on until its flight ends.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.core.Position;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import rbasamoyai.createbigcannons.munitions.ProjectileContext;

public abstract class FuzedMediumcannonProjectile extends AbstractMediumcannonProjectile {
    private static final float BLAST_RADIUS = 2.0F;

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

    /** A blast that spares blocks, then the round is gone. */
    protected void detonate(Position position) {
        level().explode(this, indirectArtilleryFire(false), null, position.x(), position.y(), position.z(),
            BLAST_RADIUS, false, Level.ExplosionInteraction.NONE);
        discard();
    }
}
