// Stand-in for Minecraft's Property: a named block-state property.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }

    /** The values a state may hold, in order; an enum property holds its constants. */
    public java.util.Collection<T> getPossibleValues() {
        T[] constants = clazz.getEnumConstants();
        return constants == null ? java.util.List.of() : java.util.List.of(constants);
    }

    @Override
    public String toString() {
        return name;
    }
}
