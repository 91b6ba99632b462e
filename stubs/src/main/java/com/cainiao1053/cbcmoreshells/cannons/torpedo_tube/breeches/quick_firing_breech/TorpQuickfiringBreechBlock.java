// Stand-in for CBC More Shells' TorpQuickfiringBreechBlock: the quick-firing breech at the end of a torpedo tube.
package com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.breeches.quick_firing_breech;

import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.TorpedoTubeBlock;

public class TorpQuickfiringBreechBlock extends TorpedoTubeBlock {
    public TorpQuickfiringBreechBlock(Properties properties) {
        super(properties);
    }
}
