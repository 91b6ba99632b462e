// Stand-in for Create's RedstoneLinkNetworkHandler: the links of a level grouped by frequency pair; when a network
// changes, every listening link receives the strongest transmitted signal of its network (no range limit here).
package com.simibubi.create.content.redstone.link;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RedstoneLinkNetworkHandler {
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> networks = new WeakHashMap<>();

    public void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        networksIn(level).computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>()).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = networksIn(level).get(actor.getNetworkKey());
        if (network != null) network.remove(actor);
        updateNetworkOf(level, actor);
    }

    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = networksIn(level).get(actor.getNetworkKey());
        if (network == null) return;
        network.removeIf(link -> !link.isAlive());
        int power = 0;
        // Every listening link in the frequency pair receives this maximum, however far it is from
        // the transmitter; in Create, a link only exchanges signals with links inside the
        // configured link range.
        for (IRedstoneLinkable link : network) {
            power = Math.max(power, link.getTransmittedStrength());
        }
        for (IRedstoneLinkable link : Set.copyOf(network)) {
            if (link.isListening()) link.setReceivedStrength(power);
        }
    }

    private Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor level) {
        return networks.computeIfAbsent(level, l -> new java.util.HashMap<>());
    }

    /** One half of a link's frequency: an item, compared by kind and components. */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            return stack == null || stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Frequency f && ItemStack.isSameItemSameComponents(f.stack, stack);
        }

        @Override
        public int hashCode() {
            return Objects.hash(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCustomData());
        }
    }
}
