// Stand-in for Minecraft's MobSpawnType: why an entity was spawned.
package net.minecraft.world.entity;

public enum MobSpawnType { NATURAL, SPAWNER, COMMAND, MOB_SUMMONED, EVENT, TRIGGERED }
