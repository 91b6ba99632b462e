// Stand-in for Minecraft's Language: the English tables of the game and of every loaded mod, merged.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Always reads English tables, whatever the game's language, and keeps values as written, without
 * the game's rewrite of %d and %f placeholders to %s.
 */
public final class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    private Language() {
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            namespaces.addAll(ModList.get().ids());
            namespaces.forEach(instance::load);
        }
        return instance;
    }

    private void load(String namespace) {
        try {
            Enumeration<URL> tables = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (tables.hasMoreElements()) {
                try (Reader r = new InputStreamReader(tables.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(r).getAsJsonObject().entrySet()
                        .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException ignored) {
            // A table that can't be read leaves its keys shown as they are.
        }
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }
}
