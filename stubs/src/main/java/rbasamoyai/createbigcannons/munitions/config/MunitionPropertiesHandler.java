// Stand-in for Create Big Cannons' MunitionPropertiesHandler: binds each projectile entity type to the kind of
// munition properties it reads. There are no data packs here, so a kind hands out its defaults, and only to the
// entity types bound to it.
package rbasamoyai.createbigcannons.munitions.config;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class MunitionPropertiesHandler {
    private static final Map<EntityType<?>, PropertiesType<?>> PROJECTILES = new HashMap<>();

    private MunitionPropertiesHandler() {
    }

    public static void registerProjectileHandler(EntityType<?> type, PropertiesType<?> handler) {
        PROJECTILES.put(type, handler);
    }

    public static final class PropertiesType<P> {
        private final String name;
        private final Supplier<P> defaults;

        public PropertiesType(String name, Supplier<P> defaults) {
            this.name = name;
            this.defaults = defaults;
        }

        public P getPropertiesOf(EntityType<?> type) {
            if (PROJECTILES.get(type) != this) {
                throw new IllegalStateException("No " + name + " properties for entity type " + type);
            }
            return defaults.get();
        }

        public P getPropertiesOf(Entity entity) {
            return getPropertiesOf(entity.getType());
        }
    }
}
