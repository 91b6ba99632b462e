// Stand-in for Minecraft's DataFixTypes: the kind of data a saved file holds, for upgrading it.
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_MAP_DATA }
