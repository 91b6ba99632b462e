// Stand-in for Minecraft's GameEvent: a vibration kind with its notification radius; the vanilla ones the mod names
// are registered in the game-event registry.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder.Reference<GameEvent> EXPLODE = vanilla("explode");
    public static final Holder.Reference<GameEvent> SPLASH = vanilla("splash");
    public static final Holder.Reference<GameEvent> STEP = vanilla("step");

    private static Holder.Reference<GameEvent> vanilla(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        GameEvent event = Registry.register(BuiltInRegistries.GAME_EVENT, id, new GameEvent(16));
        return new Holder.Reference<>(ResourceKey.create(Registries.GAME_EVENT, id), event);
    }

    /** Who or what made the event. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(BlockState state) {
            return new Context(null, state);
        }

        public static Context of(Entity entity) {
            return new Context(entity, null);
        }
    }
}
