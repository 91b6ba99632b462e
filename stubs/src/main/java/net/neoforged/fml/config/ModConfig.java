// Stand-in for NeoForge's ModConfig: a mod's registered config of one type.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/**
 * The file name joins the mod id and the lowercase type, e.g. mymod-common.toml.
 */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getFileName() { return container.getModId() + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml"; }

    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
