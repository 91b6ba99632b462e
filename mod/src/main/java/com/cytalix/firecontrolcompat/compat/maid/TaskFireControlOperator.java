/*
 * Defines a Touhou Little Maid task, identified by UID, for operating fire control weapons from a
 * seat. It adds no brain behaviours of its own, because both task lists are empty. It turns off
 * the maid's stock wandering, panic and eating. It is offered only while Create: Fire Control is
 * loaded. Its icon is that mod's stabilizer controller item when that item exists.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

public final class TaskFireControlOperator implements IMaidTask {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "firecontrolcompat", "fire_control_operator");

    /**
     * Used only to pick the icon, so this item is not required to be registered.
     */
    private static final ResourceLocation COMPUTER_ID = ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "stabilizer_controller");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    public ItemStack getIcon() {
        // Checks the key first so that a missing item id gives a plain AIR stack instead of
        // whatever the registry returns for an unknown key.
        if (!BuiltInRegistries.ITEM.containsKey(COMPUTER_ID)) {
            return Items.AIR.getDefaultInstance();
        }
        Item computer = BuiltInRegistries.ITEM.get(COMPUTER_ID);
        // This second AIR check covers an id that resolves to air anyway; both fallbacks give the
        // same empty-looking stack.
        return computer == Items.AIR ? Items.AIR.getDefaultInstance() : computer.getDefaultInstance();
    }

    public SoundEvent getAmbientSound(EntityMaid maid) {
        return null;
    }

    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        // Empty lists mean this task puts no behaviours into the maid's brain, whether she is
        // walking or riding.
        return Collections.emptyList();
    }

    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createRideBrainTasks(EntityMaid maid) {
        return Collections.emptyList();
    }

    /**
     * Only enabled while Create: Fire Control is loaded.
     */
    public boolean isEnable(EntityMaid maid) {
        // The maid is ignored; the result depends only on the mod list.
        return ModList.get().isLoaded("create_fire_control");
    }

    public boolean enableLookAndRandomWalk(EntityMaid maid) {
        // These three return false, so looking around, random walking, panicking and eating are
        // all switched off while the task runs.
        return false;
    }

    public boolean enablePanic(EntityMaid maid) {
        return false;
    }

    public boolean enableEating(EntityMaid maid) {
        return false;
    }

    public String getMaidActionSummary() {
        return "Sit on a seat bound to a fire control computer, then work its weapons against "
                + "hostile or unknown radar contacts and incoming ordnance";
    }
}
