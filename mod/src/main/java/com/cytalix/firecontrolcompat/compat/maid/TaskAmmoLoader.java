/*
 * Declares the ammo-loader job as a maid task that the player can select. It supplies an icon, an
 * enable check and behavior flags, but no brain tasks; the core behavior registered with the extra
 * brain does the loading while this task is chosen. The task can only be enabled when the
 * fire-control mod is loaded.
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

/**
 * Maid task for carrying missiles into a bound launcher. It adds no brain tasks
 * of its own; the work is done by {@link MaidAmmoLoaderBehavior}.
 */
public final class TaskAmmoLoader implements IMaidTask {
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath(
            "firecontrolcompat",
            "ammo_loader");

    // Missile item used as the task icon, if that mod is installed.
    private static final ResourceLocation TAU_ID = ResourceLocation.fromNamespaceAndPath("taov_weapons", "tau_missile");

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    public ItemStack getIcon() {
        // Without the missile mod the icon is an empty air stack.
        if (!BuiltInRegistries.ITEM.containsKey(TAU_ID)) {
            return Items.AIR.getDefaultInstance();
        }
        Item item = BuiltInRegistries.ITEM.get(TAU_ID);
        // Covers a registry lookup that resolves to air.
        return item == Items.AIR ? Items.AIR.getDefaultInstance() : item.getDefaultInstance();
    }

    public SoundEvent getAmbientSound(EntityMaid maid) {
        return null;
    }

    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createBrainTasks(EntityMaid maid) {
        // Empty because the core loader behavior does the work, not task-specific brain entries.
        return Collections.emptyList();
    }

    public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> createRideBrainTasks(EntityMaid maid) {
        return Collections.emptyList();
    }

    public boolean isEnable(EntityMaid maid) {
        // Availability depends only on the fire-control mod being loaded, not on the missile mod
        // that supplies the icon.
        return ModList.get().isLoaded("create_fire_control");
    }

    public boolean enableLookAndRandomWalk(EntityMaid maid) {
        // Normal looking and random walking stay on while the task is selected.
        return true;
    }

    public boolean enablePanic(EntityMaid maid) {
        // Panic and eating are turned off for this task.
        return false;
    }

    public boolean enableEating(EntityMaid maid) {
        return false;
    }

    public String getMaidActionSummary() {
        return "Carry the missiles stored in an ammunition crate into the bound launcher";
    }
}
