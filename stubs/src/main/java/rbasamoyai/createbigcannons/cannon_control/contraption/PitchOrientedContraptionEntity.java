// Stand-in for Create Big Cannons' PitchOrientedContraptionEntity: the entity a mounted cannon turns with, driven by
// whoever controls it.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PitchOrientedContraptionEntity extends AbstractContraptionEntity {
    private Contraption contraption;
    private LivingEntity controller;

    public PitchOrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        if (contraption != null) contraption.entity = this;
    }

    /**
     * A player's use of the cannon block at localPos; true when it was handled. The stand-in does not hand load
     * the cannon itself.
     */
    public boolean handlePlayerInteraction(net.minecraft.world.entity.player.Player player,
                                           net.minecraft.core.BlockPos localPos, net.minecraft.core.Direction side,
                                           net.minecraft.world.InteractionHand hand) {
        return false;
    }

    /** The living entity steering the cannon, or null. */
    public LivingEntity getControllingPassenger() {
        return controller;
    }

    public void setControllingPassenger(LivingEntity controller) {
        this.controller = controller;
    }
}
