// Stand-in for Mianbao's Modern Warfare CaissonBlock: the ammunition caisson block.
package net.mcreator.myfirstmod.block;

import net.minecraft.world.level.block.Block;

public class CaissonBlock extends Block {
    public CaissonBlock(Properties properties) {
        super(properties);
    }
}
