/*
 * Decides whether radar contacts, missiles and RWR threats count as friendly by comparing IFF
 * channel sets. A rig's own channels come from a controller or connected display: the channels of
 * its structures plus those of its enabled bound transponders. A target's channels are looked up
 * by sub-level id and cached for the current game tick. The channel comparison in mark feeds both
 * radar-hiding checks, while friendlyThreat judges missile threats through the missile and other
 * threats through the emitter at their position. Exceptions thrown by external lookups are
 * swallowed and treated as no channels or not friendly.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.RemoteControlTracker;
import com.hooya.stabilizedturret.content.controller.RwrThreat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.hooya.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.hooya.stabilizedturret.content.iff.IffIdentification;
import com.hooya.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.cytalix.firecontrolcompat.iff.IffOwnership;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class IffRadar {
    /**
     * Keyed by dimension plus sub-level id, so equal ids in different dimensions do not collide.
     * Every entry is dropped when channelsOfStructure sees a new game tick, so a result lives for
     * at most one tick.
     */
    private static final Map<String, Set<String>> CHANNEL_CACHE = new ConcurrentHashMap<>();
    /**
     * Starts at Long.MIN_VALUE so the first lookup never matches a real game time and always
     * resets the cache.
     */
    private static volatile long channelCacheTick = Long.MIN_VALUE;

    private IffRadar() {
    }

    /**
     * Merges the channels of the sub-levels this controller steers with the channels of its bound
     * transponders; a null level or controller yields an empty set.
     */
    public static Set<String> ownChannels(
            Level level,
            StabilizerControllerBlockEntity controller) {
        if (level == null || controller == null) {
            return Set.of();
        }

        return rigChannels(
                level,
                controller.getOwnControlledSubLevelIds(),
                controller.getIffTransponderBindings());
    }

    public static Set<String> ownChannels(Level level, ConnectedDisplayBlockEntity display) {
        if (level == null || display == null) {
            return Set.of();
        }

        return rigChannels(
                level,
                display.getOwnStructureIdsForIff(),
                display.getIffTransponderBindings());
    }

    /**
     * Only server-side players resolve to a controller, either a remote-controlled one or the one
     * tied to their vehicle; anything else yields an empty set.
     */
    public static Set<String> ownChannelsOf(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return Set.of();
        }

        StabilizerControllerBlockEntity controller = controlledBy(serverPlayer);
        if (controller == null) {
            return Set.of();
        }

        return ownChannels(controller.getLevel(), controller);
    }

    // 1 = shares a channel, 2 = other channels, 3 = structure without channels, 0 = no mark.
    public static byte mark(Level level, UUID target, Set<String> ownChannels) {
        if (level == null
                || target == null
                || ownChannels == null
                || ownChannels.isEmpty()) {
            return 0;
        }
        // Ids recognized by ShaolibBridge are never marked.
        if (ShaolibBridge.isShaolibId(target)) {
            return 0;
        }

        Entity entity = entityOf(level, target);
        // When no loaded entity has this id, the id is treated as a ship sub-level id instead.
        boolean ship = entity == null;

        UUID shipSub;
        if (ship) {
            shipSub = target;
        } else {
            // Only missiles recognized by TargetClassifier are marked; every other entity gets 0.
            if (!TargetClassifier.isCompatMissile(entity)) {
                return 0;
            }
            // The ownership check runs first, so a missile it accepts is marked 1 without looking
            // at its launching structure's channels.
            if (officialFriendly(level, ownChannels, entity)) {
                return 1;
            }
            // A missile is judged by the sub-level it belongs to; a null result falls through to 0
            // below.
            shipSub = IffOwnership.subLevelOf(serverLevelOf(level), entity);
        }

        if (shipSub == null) {
            return 0;
        }

        Set<String> targetChannels = channelsOfStructure(level, shipSub);
        // A channel-less structure gives 3 for a ship but 0 for a missile. With own {"A","B"}, a
        // ship with {"A"} gives 1, one with {"C"} gives 2, and one with none gives 3.
        if (targetChannels.isEmpty()) {
            return ship
                    ? (byte) 3
                    : (byte) 0;
        }

        return shares(targetChannels, ownChannels)
                ? (byte) 1
                : (byte) 2;
    }

    /**
     * A contact is hidden only when mark returns 1; ships without channels (3) and foreign
     * channels (2) stay visible.
     */
    public static boolean hiddenFromRadar(
            Level level,
            StabilizerControllerBlockEntity.RadarContact contact,
            Set<String> ownChannels) {
        if (contact == null) {
            return false;
        }

        return friendly(level, contact.subLevelId(), ownChannels);
    }

    public static boolean hiddenFromDisplayRadar(
            Level level,
            ConnectedDisplayBlockEntity.Contact contact,
            Set<String> ownChannels) {
        if (contact == null) {
            return false;
        }

        // A missing key passes a null id, which mark turns into 0, so the contact stays visible.
        return friendly(
                level,
                contact.key() == null ? null : contact.key().id(),
                ownChannels);
    }

    /**
     * Missile threats are judged through the missile entity. Other threats are judged by what sits
     * at their position, checked in order: a controller radar, then a connected display, then the
     * structure containing that point. The first check that shares a channel returns true.
     */
    public static boolean friendlyThreat(
            Level level,
            RwrThreat threat,
            Set<String> ownChannels) {
        if (level == null || threat == null || ownChannels == null || ownChannels.isEmpty()) {
            return false;
        }

        if (threat.type() == RwrThreat.Type.MSL) {
            Entity missile = entityOf(level, threat.id());
            // A missile that is not loaded in the server level cannot be checked and counts as
            // hostile.
            if (missile == null) {
                return false;
            }
            if (officialFriendly(level, ownChannels, missile)) {
                return true;
            }

            UUID source = IffOwnership.subLevelOf(serverLevelOf(level), missile);
            return source != null
                    && shares(channelsOfStructure(level, source), ownChannels);
        }

        StabilizerControllerBlockEntity radar = RadarEmitters.at(level, threat.position());
        if (radar != null && shares(ownChannels(level, radar), ownChannels)) {
            return true;
        }

        ConnectedDisplayBlockEntity display =
                RadarEmitters.displayAt(level, threat.position());
        if (display != null && shares(ownChannels(level, display), ownChannels)) {
            return true;
        }

        // If no structure contains the position, host is null and channelsOfStructure returns an
        // empty set, so shares gives false.
        UUID host = structureAt(level, threat.position());
        return shares(channelsOfStructure(level, host), ownChannels);
    }

    /**
     * True as soon as any element appears in both sets; null or empty on either side is false. For
     * example, {"A","B"} and {"B"} share, while {"A"} and {"C"} do not.
     */
    public static boolean shares(Set<String> first, Set<String> second) {
        if (first == null || second == null || first.isEmpty() || second.isEmpty()) {
            return false;
        }

        for (String value : first) {
            if (second.contains(value)) {
                return true;
            }
        }
        return false;
    }

    public static UUID structureAt(Level level, Vec3 position) {
        if (level == null || position == null) {
            return null;
        }

        // BlockPos.containing floors each coordinate, so (1.7, 64.2, -0.3) maps to block (1, 64,
        // -1).
        return subLevelAt(level, BlockPos.containing(position));
    }

    public static UUID subLevelAt(Level level, BlockPos position) {
        if (level == null || position == null) {
            return null;
        }

        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, position);
            // A removed sub-level is reported as no sub-level, as is any exception from the
            // lookup.
            return subLevel == null || subLevel.isRemoved()
                    ? null
                    : subLevel.getUniqueId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static ServerLevel serverLevelOf(Level level) {
        if (level == null) {
            return null;
        }

        // Prefers the server's level for the same dimension. It falls back to the level itself
        // only when that is already a ServerLevel, so a client level without a server gives null.
        MinecraftServer server = level.getServer();
        if (server != null) {
            ServerLevel sameDimension = server.getLevel(level.dimension());
            if (sameDimension != null) {
                return sameDimension;
            }
        }

        return level instanceof ServerLevel serverLevel
                ? serverLevel
                : null;
    }

    private static Set<String> rigChannels(
            Level level,
            Set<UUID> roots,
            List<BindingRef> transponders) {
        Set<String> channels = new HashSet<>();

        // Structure lookup failures are swallowed so that transponder channels are still collected
        // below.
        try {
            if (roots != null && !roots.isEmpty()) {
                channels.addAll(IffIdentification.channelsForStructure(level, roots));
            }
        } catch (Throwable ignored) {
        }

        collectBound(level, transponders, channels);

        // Returns an immutable copy, or Set.of() when nothing was found.
        return channels.isEmpty() ? Set.of() : Set.copyOf(channels);
    }

    private static Set<String> channelsOfStructure(
            Level level,
            UUID subLevelId) {
        if (level == null || subLevelId == null) {
            return Set.of();
        }

        // The cache is cleared as soon as the game time differs from the last tick seen, so
        // channel changes show up on the next tick.
        long tick = level.getGameTime();
        if (tick != channelCacheTick) {
            channelCacheTick = tick;
            CHANNEL_CACHE.clear();
        }

        // The key is the dimension's resource location, a slash, and the sub-level UUID.
        String key = level.dimension().location() + "/" + subLevelId;
        Set<String> cached = CHANNEL_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        // If the lookup throws, the empty set is what gets cached, so the structure reads as
        // channel-less for the rest of this tick.
        Set<String> result = Set.of();
        try {
            result = IffIdentification.channelsForStructure(
                    level,
                    Set.of(subLevelId));
        } catch (Throwable ignored) {
        }

        CHANNEL_CACHE.put(key, result);
        return result;
    }

    /**
     * Adds the channel of each binding that resolves to an enabled transponder with a non-empty
     * channel. Each binding is handled in its own try, so one failing binding does not stop the
     * rest.
     */
    private static void collectBound(
            Level level,
            List<BindingRef> bindings,
            Set<String> output) {
        if (bindings == null) {
            return;
        }

        for (BindingRef ref : bindings) {
            if (ref == null) {
                continue;
            }

            try {
                if (ref.resolve(level) instanceof IffTransponderBlockEntity transponder
                        && transponder.isEnabled()) {
                    String channel = transponder.getChannel();
                    if (channel != null && !channel.isEmpty()) {
                        output.add(channel);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static StabilizerControllerBlockEntity controlledBy(ServerPlayer player) {
        try {
            // An input controller found by RemoteControlTracker takes precedence over the
            // controller tied to the vehicle the player is riding.
            StabilizerControllerBlockEntity remote =
                    RemoteControlTracker.findInputController(player);
            if (remote != null) {
                return remote;
            }
        } catch (Throwable ignored) {
        }

        try {
            // Any exception from the vehicle lookup also results in no controller.
            return ControllerTracker.findForVehicle(player.level(), player.getVehicle());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Guards against missing inputs, then delegates to FireControlMissileOwnership; an exception
     * there counts as not friendly.
     */
    private static boolean officialFriendly(
            Level level,
            Set<String> ownChannels,
            Entity entity) {
        if (level == null
                || ownChannels == null
                || ownChannels.isEmpty()
                || entity == null) {
            return false;
        }

        try {
            return FireControlMissileOwnership.isFriendly(
                    level,
                    ownChannels,
                    entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean friendly(
            Level level,
            UUID target,
            Set<String> ownChannels) {
        return mark(level, target, ownChannels) == 1;
    }

    private static boolean belowSpeedGate(Vec3 velocity) {
        // With the gate disabled, nothing is ever below it.
        if (!FireControlLeadSettings.speedGateEnabled()) {
            return false;
        }

        // Velocity is per tick, and 20 ticks make a second. For example, 0.5 blocks per tick is 10
        // blocks per second, which is below a gate speed of 12. A null velocity counts as 0.
        double blocksPerSecond = velocity == null ? 0.0D : velocity.length() * 20.0D;
        return blocksPerSecond < FireControlLeadSettings.speedGateSpeed();
    }

    private static Entity entityOf(Level level, UUID id) {
        // Entities are looked up only in the server level for this dimension, so a level with no
        // server counterpart finds nothing.
        ServerLevel server = serverLevelOf(level);
        if (server == null || id == null) {
            return null;
        }

        try {
            return server.getEntity(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
