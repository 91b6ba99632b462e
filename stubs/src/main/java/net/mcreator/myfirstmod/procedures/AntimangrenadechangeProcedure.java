// Stand-in for Mianbao's AntimangrenadechangeProcedure: one of its block procedures (the mod only hooks it).
package net.mcreator.myfirstmod.procedures;

public class AntimangrenadechangeProcedure {
}
