// Stand-in for NeoForge's IConfigSpec: a config's specification.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isLoaded();
}
