// Stand-in for Minecraft's StateDefinition: the properties a block's states have; any() gives each its first value.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Block owner;
    private final List<Property<?>> properties;

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    /** The property with that name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public S any() {
        BlockState state = new BlockState(owner);
        for (Property<?> property : properties) {
            state = withFirst(state, property);
        }
        return (S) state;
    }

    /** Every state of the block: each combination of the property values. */
    @SuppressWarnings("unchecked")
    public List<S> getPossibleStates() {
        List<BlockState> states = List.of(new BlockState(owner));
        for (Property<?> property : properties) {
            // Builds new state objects on every call, unlike Minecraft, which returns the same
            // precomputed list each time.
            states = withEach(states, property);
        }
        return (List<S>) states;
    }

    private static <T extends Comparable<T>> List<BlockState> withEach(List<BlockState> states, Property<T> property) {
        List<BlockState> out = new ArrayList<>();
        for (BlockState state : states) {
            for (T value : property.getPossibleValues()) out.add(state.setValue(property, value));
        }
        return out;
    }

    private static <T extends Comparable<T>> BlockState withFirst(BlockState state, Property<T> property) {
        List<T> values = List.copyOf(property.getPossibleValues());
        return values.isEmpty() ? state : state.setValue(property, values.get(0));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Rejects only the same property object, unlike Minecraft, which also throws for a
                // second property with the same name and checks the name's format.
                if (properties.contains(property)) throw new IllegalArgumentException("Duplicate property " + property);
                properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>((Block) owner, properties);
        }
    }
}
