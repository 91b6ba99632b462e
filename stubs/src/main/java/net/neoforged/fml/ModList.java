// Stand-in for NeoForge's ModList: the ids of the loaded mods, filled by the loader.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new LinkedHashSet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    /** The loader's side: a mod found and loaded. */
    public void add(String modId) {
        mods.add(modId);
    }

    public Set<String> ids() {
        return Collections.unmodifiableSet(mods);
    }
}
