// Stand-in for Yuushya's YuushyaBlockStates: its block-state properties.
package com.yuushya.modelling.block.blockstate;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class YuushyaBlockStates {
    public static final IntegerProperty LIT = IntegerProperty.create("lit", 0, 15);

    private YuushyaBlockStates() {
    }
}
