// Stand-in for Minecraft's DirectionProperty: a facing property.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Extends Property directly, so unlike Minecraft's DirectionProperty it is no EnumProperty.
 */
public class DirectionProperty extends Property<Direction> {
    private final java.util.List<Direction> values;

    protected DirectionProperty(String name, java.util.List<Direction> values) {
        super(name, Direction.class);
        this.values = values;
    }

    public static DirectionProperty create(String name) {
        return new DirectionProperty(name, java.util.List.of(Direction.values()));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, java.util.List.of(values));
    }

    @Override
    public java.util.Collection<Direction> getPossibleValues() {
        return values;
    }
}
