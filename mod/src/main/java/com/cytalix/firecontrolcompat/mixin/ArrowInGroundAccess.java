/*
 * Mixin accessor that lets other code read and write the private inGround flag of vanilla arrows
 * through a paired getter and setter.
 */
package com.cytalix.firecontrolcompat.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 暴露 {@link AbstractArrow} 的 inGround 字段读写。 */
@Mixin(AbstractArrow.class)
public interface ArrowInGroundAccess {
    @Accessor("inGround")
    boolean firecontrolcompat$isInGround();

    @Accessor("inGround")
    void firecontrolcompat$setInGround(boolean inGround);
}
