// Stand-in for Minecraft's BlockBehaviour: a block's properties (collision, strength) and its use and drop hooks.
package net.minecraft.world.level.block.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public boolean hasCollision() {
        return properties.hasCollision;
    }

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // The factory is ignored here; Minecraft's simpleCodec uses it to build the block from its
        // properties.
        return new MapCodec<>() {
        };
    }

    /** Called when the state has been put in the level. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
    }

    /** Called when the state is being replaced in the level. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
    }

    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) {
        return state;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected net.minecraft.world.level.material.FluidState getFluidState(BlockState state) {
        return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState();
    }

    /** Rolls the block's loot table, data/namespace/loot_table/blocks/path.json: each pool's one item entry, rolls
     *  times; no table drops nothing. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        URL table = id == null ? null : BlockBehaviour.class.getClassLoader()
            .getResource("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (table == null) return drops;
        try (Reader r = new InputStreamReader(table.openStream(), StandardCharsets.UTF_8)) {
            // Minecraft evaluates pool and entry conditions and number-provider rolls; here
            // conditions are not checked, rolls must be a plain integer, and any pool other than
            // one plain item entry without functions throws.
            for (JsonElement pool : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("pools")) {
                JsonArray entries = pool.getAsJsonObject().getAsJsonArray("entries");
                JsonObject entry = entries.get(0).getAsJsonObject();
                if (entries.size() != 1 || !"minecraft:item".equals(entry.get("type").getAsString()) || entry.has("functions")) {
                    throw new UnsupportedOperationException("Only pools of one plain item entry are rolled: " + id);
                }
                for (int i = pool.getAsJsonObject().get("rolls").getAsInt(); i > 0; i--) {
                    drops.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()))));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return drops;
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean isAir;
        float destroyTime;
        net.minecraft.world.level.block.SoundType soundType = net.minecraft.world.level.block.SoundType.STONE;

        public boolean isAir() {
            return isAir;
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            hasCollision = false;
            return this;
        }

        public Properties air() {
            isAir = true;
            hasCollision = false;
            return this;
        }

        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        /**
         * Resistance is dropped here, whereas Minecraft keeps it as the block's explosion
         * resistance.
         */
        public Properties strength(float destroyTime, float resistance) {
            return strength(destroyTime);
        }

        /** A copy of the other block's properties. */
        public static Properties ofFullCopy(BlockBehaviour other) {
            // The sound type is not copied, so the copy keeps stone sound; Minecraft's full copy
            // takes every property.
            Properties copy = new Properties();
            copy.hasCollision = other.properties.hasCollision;
            copy.isAir = other.properties.isAir;
            copy.destroyTime = other.properties.destroyTime;
            return copy;
        }

        /**
         * Map colour, occlusion, forced solidity and light level are accepted and ignored in this
         * stub.
         */
        public Properties mapColor(net.minecraft.world.level.material.MapColor color) {
            return this;
        }

        public Properties sound(net.minecraft.world.level.block.SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties noOcclusion() {
            return this;
        }

        public Properties forceSolidOn() {
            return this;
        }

        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> lightEmission) {
            return this;
        }
    }
}
