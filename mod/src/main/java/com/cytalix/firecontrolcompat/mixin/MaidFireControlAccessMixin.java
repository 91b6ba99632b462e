/*
 * Exposes a field setter and a method call on the stabilizer controller block entity through the
 * MaidFireControlAccess interface, so other code can cast a controller to that interface and use
 * them.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.MaidFireControlAccess;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(StabilizerControllerBlockEntity.class)
public interface MaidFireControlAccessMixin extends MaidFireControlAccess {

    /**
     * Generated setter that writes the radarLockedSubLevelId field.
     */
    @Override
    @Accessor("radarLockedSubLevelId")
    void firecontrolcompat$setRadarLockedSubLevelId(UUID id);

    /**
     * Generated invoker that calls the controller's applyAimDirection, which takes no arguments.
     */
    @Override
    @Invoker("applyAimDirection")
    void firecontrolcompat$applyAimDirection();
}
