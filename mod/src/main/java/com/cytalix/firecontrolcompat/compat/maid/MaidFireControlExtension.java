/*
 * Hooks the maid fire-control features into the maid mod when its extension loader finds this
 * class. Task registration also installs the spyglass link handler, and the extra brain adds two
 * core behaviors that each stay active while the maid holds the matching role.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.entity.ai.behavior.BehaviorControl;

/**
 * Registers the maid fire-control tasks with TLM's extension loader, together
 * with the core brain behaviors that drive the operator and the ammo loader.
 */
@LittleMaidExtension
public final class MaidFireControlExtension implements ILittleMaid {
    public void addMaidTask(TaskManager manager) {
        // Guarded inside register(), so repeated calls subscribe the handler only once.
        MaidSpyglassLink.register();
        manager.add(new TaskFireControlOperator());
        manager.add(new TaskManualFireControlOperator());
        manager.add(new TaskAmmoLoader());
    }

    public void addExtraMaidBrain(ExtraMaidBrainManager manager) {
        manager.addExtraMaidBrain(new IExtraMaidBrain() {
            public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getCoreBehaviors() {
                // The operator behavior is given priority 100 and the ammo loader 90.
                return List.of(
                        Pair.of(100, new MaidFireControlOperatorBehavior()),
                        Pair.of(90, new MaidAmmoLoaderBehavior()));
            }
        });
    }
}
