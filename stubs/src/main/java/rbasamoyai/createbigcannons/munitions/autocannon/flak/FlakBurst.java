// Stand-in for Create Big Cannons' FlakBurst: the shrapnel burst of an autocannon flak round.
package rbasamoyai.createbigcannons.munitions.autocannon.flak;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.big_cannon.shrapnel.ShrapnelBurst;

public class FlakBurst extends ShrapnelBurst {
    public FlakBurst(EntityType<? extends FlakBurst> type, Level level) {
        super(type, level);
    }
}
