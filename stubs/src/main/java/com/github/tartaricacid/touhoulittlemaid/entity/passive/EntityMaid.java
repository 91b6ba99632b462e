// Stand-in for Touhou Little Maid's EntityMaid: a maid with a task, an owner and a favorability level; each tick her
// brain runs the extensions' core behaviours (start when stopped, then tick or stop while running).
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.level.Level;

/**
 * Extends Mob and keeps the owner as a plain field, unlike Touhou Little Maid, where the maid is a
 * TamableAnimal whose owner is stored by UUID.
 */
public class EntityMaid extends Mob {
    public static final EntityType<EntityMaid> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
        ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid"), new EntityType<>(EntityMaid::new, "maid"));

    private final List<BehaviorControl<? super EntityMaid>> coreBehaviors = new ArrayList<>();
    private final FavorabilityManager favorability = new FavorabilityManager();
    private IMaidTask task = TaskManager.IDLE;
    private LivingEntity owner;
    private boolean sitting;
    private boolean swingingArms;

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
        List<Pair<Integer, BehaviorControl<? super EntityMaid>>> core = new ArrayList<>();
        for (IExtraMaidBrain brain : ExtraMaidBrainManager.brains()) core.addAll(brain.getCoreBehaviors());
        core.sort(Comparator.comparing(Pair::getFirst));
        core.forEach(entry -> coreBehaviors.add(entry.getSecond()));
    }

    public IMaidTask getTask() { return task; }
    public void setTask(IMaidTask task) { this.task = task; }
    public LivingEntity getOwner() { return owner; }
    public void setOwner(LivingEntity owner) { this.owner = owner; }
    public boolean isMaidInSittingPose() { return sitting; }
    public void setInSittingPose(boolean sitting) { this.sitting = sitting; }
    public boolean isSwingingArms() { return swingingArms; }
    public void setSwingingArms(boolean swinging) { swingingArms = swinging; }
    public FavorabilityManager getFavorabilityManager() { return favorability; }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        long now = server.getGameTime();
        // Core behaviours run here from tick(), on the server only and in priority order, whereas
        // Touhou Little Maid gives them to the maid's Brain.
        for (BehaviorControl<? super EntityMaid> behavior : coreBehaviors) {
            if (behavior.getStatus() == Behavior.Status.STOPPED) behavior.tryStart(server, this, now);
            if (behavior.getStatus() == Behavior.Status.RUNNING) behavior.tickOrStop(server, this, now);
        }
    }

    /** How fond the maid is of her owner, in levels. */
    public static final class FavorabilityManager {
        private int level;

        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
    }
}
