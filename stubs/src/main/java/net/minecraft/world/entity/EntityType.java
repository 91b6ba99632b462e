// Stand-in for Minecraft's EntityType: an entity kind that can create its entities.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<LivingEntity> PLAYER = new EntityType<>(null, "player");

    private final EntityFactory<T> factory;
    private final String name;
    private final boolean fireImmune;
    private final int clientTrackingRange;

    public EntityType(EntityFactory<T> factory, String name) {
        this(factory, name, false, 5);
    }

    private EntityType(EntityFactory<T> factory, String name, boolean fireImmune, int clientTrackingRange) {
        this.factory = factory;
        this.name = name;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
    }

    /** How far, in chunks, the entities of this type are sent to players. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    /** The registry path of the type (its name when unregistered). */
    public String toShortString() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? name : id.getPath();
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates the entity at the block, adds it to the level and returns it. */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) return null;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    public String toString() {
        return name;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private boolean fireImmune;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        /**
         * Width and height are ignored here, as are updateInterval, velocity updates and the
         * category; every entity gets the fixed size in Entity.
         */
        public Builder<T> sized(float width, float height) { return this; }
        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, name, fireImmune, clientTrackingRange);
        }
    }
}
