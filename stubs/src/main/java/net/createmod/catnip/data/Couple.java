// Stand-in for Catnip's Couple: an ordered pair, equal when both halves are.
package net.createmod.catnip.data;

import java.util.Objects;

public class Couple<T> {
    private final T first;
    private final T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T getFirst() { return first; }
    public T getSecond() { return second; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Couple<?> c && Objects.equals(c.first, first) && Objects.equals(c.second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
