// Stand-in for Minecraft's BlockState: a block with property values; states are values, compared by content.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, new LinkedHashMap<>());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.isAirBlock(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Gives a full cube or nothing depending on hasCollision, unlike Minecraft, which asks the
        // block for its own, possibly partial, collision shape.
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(level, pos);
    }

    public net.minecraft.world.level.block.SoundType getSoundType() {
        // Reads the block's properties directly, unlike Minecraft, which asks the block per state
        // and so honours overrides.
        return block.properties.soundType;
    }

    public net.minecraft.world.level.material.MapColor getMapColor(BlockGetter level, BlockPos pos) {
        // Gives NONE for air and STONE for anything else, unlike Minecraft, which returns the map
        // colour the block was set up with.
        return isAir() ? net.minecraft.world.level.material.MapColor.NONE : net.minecraft.world.level.material.MapColor.STONE;
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                                           BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** Whether a placed block may take this one's place: air and liquids can be built into. */
    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
        // Only air and liquid blocks count here, unlike Minecraft, which asks the block, so plants
        // or snow layers can also be replaced.
        return isAir() || block instanceof net.minecraft.world.level.block.LiquidBlock;
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        block.onPlace(this, level, pos, oldState, isMoving);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        block.onRemove(this, level, pos, newState, isMoving);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties.destroyTime();
    }

    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(
            net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        return block.getDrops(this, params);
    }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return (T) values.get(property);
    }

    /** Adds the property with a value; used when a block defines its states. */
    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        // Adds any property and value and builds a new instance, unlike Minecraft, which throws
        // for a property the state lacks and returns a shared, precomputed state.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) {
        // Compares by content, because these states are fresh objects; Minecraft's states are
        // shared instances and compare by identity.
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(block, values);
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
