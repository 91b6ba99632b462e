// Stand-in for Sable Schematic API's BlueprintToolModes: the modes the blueprint tool's menu offers, by id.
package dev.rew1nd.sableschematicapi.tool.client.mode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class BlueprintToolModes {
    private static final Map<ResourceLocation, BlueprintToolMode> MODES = new LinkedHashMap<>();

    private BlueprintToolModes() {
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sable_schematic_api", path);
    }

    public static synchronized void register(BlueprintToolMode mode) {
        if (MODES.containsKey(mode.id())) throw new IllegalStateException("duplicate blueprint tool mode " + mode.id());
        MODES.put(mode.id(), mode);
    }

    public static synchronized Collection<BlueprintToolMode> modes() {
        return java.util.List.copyOf(MODES.values());
    }
}
