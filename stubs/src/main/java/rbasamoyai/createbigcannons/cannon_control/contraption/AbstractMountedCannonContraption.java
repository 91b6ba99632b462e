// Stand-in for Create Big Cannons' AbstractMountedCannonContraption: a cannon assembled on a mount, with the block
// entities of its parts by local position.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractMountedCannonContraption extends Contraption {
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
}
