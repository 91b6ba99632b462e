/*
 * Defines a second maid task under its own UID, for the spyglass-directed mode of fire control. It
 * mirrors the automatic operator in every hook except the icon and the summary. It returns empty
 * brain task lists and disables wandering, panic and eating. It is enabled only while Create: Fire
 * Control is loaded.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.datafixers.util.Pair;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Variant of {@link TaskFireControlOperator} that, besides intercepting incoming ordnance, engages
 * only the structures a player has marked with a scoped spyglass.
 */
public final class TaskManualFireControlOperator implements IMaidTask {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "firecontrolcompat", "fire_control_operator_manual");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    public ItemStack getIcon() {
        // The spyglass is a vanilla item, so unlike the automatic operator's icon, this one needs
        // no registry lookup or AIR fallback.
        return Items.SPYGLASS.getDefaultInstance();
    }

    public SoundEvent getAmbientSound(EntityMaid maid) {
        return null;
    }

    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        // No brain behaviours are added here for walking or riding, the same as in the automatic
        // operator.
        return Collections.emptyList();
    }

    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createRideBrainTasks(EntityMaid maid) {
        return Collections.emptyList();
    }

    public boolean isEnable(EntityMaid maid) {
        // The same availability check as the automatic operator uses, so both tasks appear or
        // disappear together.
        return ModList.get().isLoaded("create_fire_control");
    }

    public boolean enableLookAndRandomWalk(EntityMaid maid) {
        // Returning false switches off the stock look-around, random walk, panic and eating
        // behaviours while this task is active.
        return false;
    }

    public boolean enablePanic(EntityMaid maid) {
        return false;
    }

    public boolean enableEating(EntityMaid maid) {
        return false;
    }

    public String getMaidActionSummary() {
        // This player-facing text is the only place that spells out the marking controls, a left
        // click on a structure to mark it and a left click on nothing to clear the mark.
        return "Sit on a seat bound to a fire control computer: intercept incoming ordnance, and "
                + "engage only the structures a player has marked with a scoped spyglass (left click "
                + "a structure to mark it, left click at nothing to drop the mark)";
    }
}
