// Stand-in for Minecraft's MinecraftServer: holds the levels, the operators and the commands, and ticks on request; the console prints its answers.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<UUID, Integer> operators = new HashMap<>();
    private final Commands commands = new Commands();
    private Consumer<Component> console = c -> System.out.println(c.getString());
    private final java.nio.file.Path worldPath;
    private int tickCount;

    /** A server whose world is saved under the folder. */
    public MinecraftServer(java.nio.file.Path worldPath) {
        this.worldPath = worldPath;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(this);
    }

    public java.nio.file.Path getWorldPath() { return worldPath; }

    /** Saves every level's saved data. */
    public void saveEverything() {
        // Only each level's saved data is written, unlike Minecraft, which also saves chunks and
        // players.
        levels.values().forEach(l -> l.getDataStorage().save());
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }
    public Commands getCommands() { return commands; }

    /** Adds a player to the level at the position, as if it had logged in. */
    public ServerPlayer addPlayer(String name, ServerLevel level, Vec3 position) {
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setPos(position);
        level.addFreshEntity(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Builds a new PlayerList on each call, where Minecraft keeps one.
     */
    public net.minecraft.server.players.PlayerList getPlayerList() {
        return new net.minecraft.server.players.PlayerList(this);
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> all = new ArrayList<>();
        levels.values().forEach(l -> all.addAll(l.players()));
        return all;
    }

    public void setOperator(ServerPlayer player, int level) {
        operators.put(player.getUUID(), level);
    }

    public int getProfilePermissions(ServerPlayer player) {
        return operators.getOrDefault(player.getUUID(), 0);
    }

    public void setConsole(Consumer<Component> console) {
        this.console = console;
    }

    @Override
    public void sendSystemMessage(Component message) {
        console.accept(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        // The source sits at the origin, unlike Minecraft, which places it at the overworld's
        // spawn.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, 4, "Server",
            Component.literal("Server"), this, null);
    }

    /** One server tick: the payloads that came in are handled, then the tick events go around the levels' ticks. */
    public void tickServer() {
        net.neoforged.neoforge.network.PacketDistributor.handleQueuedToServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        // Levels tick as if time were always left, where Minecraft passes its own time check.
        levels.values().forEach(level -> level.tick(() -> true));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
