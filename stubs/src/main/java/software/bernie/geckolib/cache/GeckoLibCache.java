// Stand-in for GeckoLib's GeckoLibCache: the baked models of the resource packs' geo files, each read from the class
// path when first asked for.
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED_MODELS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return BAKED_MODELS;
    }

    /** Bakes assets/namespace/path: null without the file; a file without geometry bones fails, as GeckoLib does. */
    public static BakedGeoModel bake(ResourceLocation location) {
        URL file = GeckoLibCache.class.getClassLoader()
            .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        if (file == null) return null;
        try (Reader r = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            JsonArray geometry = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("minecraft:geometry");
            if (geometry == null || geometry.isEmpty()
                    || geometry.get(0).getAsJsonObject().getAsJsonArray("bones").isEmpty()) {
                throw new IllegalStateException("No geometry bones in " + location);
            }
            return new BakedGeoModel();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
