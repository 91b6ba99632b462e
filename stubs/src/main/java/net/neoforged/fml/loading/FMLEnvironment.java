// Stand-in for NeoForge's FMLEnvironment: the side the game runs as, set by the start before the mod is built.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
