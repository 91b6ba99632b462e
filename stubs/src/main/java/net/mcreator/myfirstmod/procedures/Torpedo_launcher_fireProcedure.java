// Stand-in for Mianbao's Torpedo_launcher_fireProcedure: one of its block procedures (the mod only hooks it).
package net.mcreator.myfirstmod.procedures;

public class Torpedo_launcher_fireProcedure {
}
