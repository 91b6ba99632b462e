// Stand-in for Touhou Little Maid's ExtraMaidBrainManager: the extra brains the extensions added.
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain;

import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtraMaidBrainManager {
    private static final List<IExtraMaidBrain> BRAINS = new CopyOnWriteArrayList<>();

    public void addExtraMaidBrain(IExtraMaidBrain brain) {
        BRAINS.add(brain);
    }

    public static List<IExtraMaidBrain> brains() {
        return BRAINS;
    }
}
