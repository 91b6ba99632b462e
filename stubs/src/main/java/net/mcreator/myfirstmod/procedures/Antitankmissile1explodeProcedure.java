// Stand-in for Mianbao's modern-warfare anti-tank missile blast: a radius-2 explosion at the point, then the missile
// is removed.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class Antitankmissile1explodeProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        if (world instanceof Level level && !level.isClientSide()) {
            level.explode(null, x, y, z, 2.0F, Level.ExplosionInteraction.TNT);
        }
        entity.discard();
    }
}
