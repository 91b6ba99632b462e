// Stand-in for Minecraft's ExplosionDamageCalculator: how an explosion treats blocks; the stand-in adds nothing.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
