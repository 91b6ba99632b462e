// Stand-in for Create Big Cannons' main class: its custom explosions, partial block damage and resource ids.
package rbasamoyai.createbigcannons;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.base.PartialBlockDamageManager;

public final class CreateBigCannons {
    public static final String MOD_ID = "createbigcannons";
    public static final PartialBlockDamageManager BLOCK_DAMAGE = new PartialBlockDamageManager();

    private CreateBigCannons() {
    }

    public static void handleCustomExplosion(Level level, Explosion explosion) {
        explosion.explode();
        explosion.finalizeExplosion(level.isClientSide());
    }

    public static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
