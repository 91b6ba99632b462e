// Stand-in for Mianbao's RackreloadProcedure: one of its block procedures (the mod only hooks it).
package net.mcreator.myfirstmod.procedures;

public class RackreloadProcedure {
}
