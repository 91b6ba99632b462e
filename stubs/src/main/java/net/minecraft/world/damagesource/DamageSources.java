// Stand-in for Minecraft's DamageSources: makes the damage sources the mod deals.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    public DamageSource explosion(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity attacker) {
        return new DamageSource("explosion");
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob");
    }
}
