// Stand-in for Mianbao's High_explosive_visual_guided_torpedo_goProcedure: one of its block procedures (the mod only hooks it).
package net.mcreator.myfirstmod.procedures;

public class High_explosive_visual_guided_torpedo_goProcedure {
}
