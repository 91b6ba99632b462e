// Stand-in for Minecraft's Abilities: a player's game-mode abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative: placing and using items costs nothing. */
    public boolean instabuild;
}
