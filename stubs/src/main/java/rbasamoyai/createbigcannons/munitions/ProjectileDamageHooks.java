// Stand-in for Create Big Cannons' ProjectileDamageHooks: whether projectiles may damage terrain at a place; nothing
// protects terrain here.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ProjectileDamageHooks {
    private ProjectileDamageHooks() {
    }

    public static boolean canDamageTerrain(Level level, BlockPos pos) {
        return true;
    }
}
