// Stand-in for Touhou Little Maid's TaskManager: the maid tasks by id. TLM loads every @LittleMaidExtension class of
// the mods and lets it add tasks and brains.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class TaskManager {
    /** What a maid does until she is given a task. */
    public static final IMaidTask IDLE = () -> ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "idle");
    private static final Map<ResourceLocation, IMaidTask> TASKS = new ConcurrentHashMap<>();

    public void add(IMaidTask task) {
        TASKS.put(task.getUid(), task);
    }

    public static Optional<IMaidTask> findTask(ResourceLocation uid) {
        return Optional.ofNullable(TASKS.get(uid));
    }

    /** TLM's setup: each class marked @LittleMaidExtension adds its tasks and brains. */
    public static void loadExtensions(Iterable<Class<?>> classes) throws ReflectiveOperationException {
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(LittleMaidExtension.class) && ILittleMaid.class.isAssignableFrom(type)) {
                ILittleMaid extension = (ILittleMaid) type.getDeclaredConstructor().newInstance();
                extension.addMaidTask(new TaskManager());
                extension.addExtraMaidBrain(new ExtraMaidBrainManager());
            }
        }
    }
}
