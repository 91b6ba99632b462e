/*
 * Boots the mod in a single process without the game's own loader. The constructor fills ModList,
 * subscribes event classes and constructs FireControlCompat on a fresh mod bus. It then posts, in
 * a fixed order, registry events, config loading, payload registration, common setup and, on a
 * client, the client setup events. Next it reads the mixin config, builds a server on the "world"
 * directory and posts command registration and server start; a client also gets a server player
 * paired with a local player. boot keeps one Start per process, and main reaches it only in the
 * copy loaded through MixinStart's transforming loader, then runs each standard input line as a
 * console command.
 */
package com.cytalix.firecontrolcompat.start;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does NeoForge's part for the mod on the stand-ins in stubs/: loads it, posts the loading events, starts a server
 * with an overworld and runs each line of standard input as a console command. Pass "client" to start as a client.
 */
public final class Start {
    /** The mods that stubs/ stands in for, as ModList reports them. */
    static final List<String> STAND_INS = List.of("minecraft", "neoforge", "create_fire_control", "sable", "vestalihy",
        "copycats", "create", "sable_schematic_api", "createbigcannons", "cbcmodernwarfare", "yuushya_modelling",
        "touhou_little_maid", "taov_weapons", "cbcmoreshells", "mianbaos_modernwarfare");
    /** The stand-in mods' classes that register their content, loaded before the mod's registries fill. */
    static final List<String> STAND_IN_CONTENT = List.of("net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks",
        "com.hooya.stabilizedturret.registry.ModCbcContent");
    /** The stand-in mods' @EventBusSubscriber classes (their tick handlers and payloads), subscribed before the mod's,
     *  as the mod loads after the mods it depends on. */
    static final List<String> STAND_IN_SUBSCRIBERS = List.of(
        "com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseGuidanceHandler",
        "com.hooya.stabilizedturret.content.controller.MianbaoMissileGuidanceHandler",
        "com.hooya.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler",
        "com.hooya.stabilizedturret.content.controller.MathematicalMissileManager",
        "com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance",
        "com.hooya.stabilizedturret.content.missile.MissileManager",
        "com.hooya.stabilizedturret.network.ModNetworking");

    /**
     * The single instance made by boot; later boot calls return it even if they ask for another
     * dist.
     */
    private static Start started;

    public final Dist dist;
    /**
     * Built with IModBusEvent as its marker type, so only mod-bus events can be posted on it; game
     * events go to NeoForge.EVENT_BUS.
     */
    public final IEventBus modBus;
    /** The mod's container, with the configs it registered. */
    public final ModContainer container;
    public final MinecraftServer server;
    /**
     * Fully qualified mixin class names for this dist, filled by readMixinConfig.
     */
    public final List<String> mixins = new ArrayList<>();
    /** On a client, the entity renderers the mod registered. */
    public final EntityRenderersEvent.RegisterRenderers entityRenderers = new EntityRenderersEvent.RegisterRenderers();

    /** On a client, the commands the client runs itself. */
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    /** On a client, the server player that the client's own player is. */
    public ServerPlayer clientPlayer;

    private Start(Dist dist) {
        this.dist = dist;
        // Set process-wide first, so code that checks FMLEnvironment.dist while loading sees the
        // chosen side.
        FMLEnvironment.dist = dist;
        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // The mod's own id and every id in STAND_INS are added, so ModList lookups for these mods
        // succeed during loading.
        ModList.get().add(FireControlCompat.MODID);
        STAND_INS.forEach(ModList.get()::add);
        // The STAND_IN_SUBSCRIBERS classes are subscribed before the mod's classes, so their
        // handlers come first on both buses.
        subscribeAll(STAND_IN_SUBSCRIBERS);
        this.container = new ModContainer(FireControlCompat.MODID, modBus);
        // Constructing the mod registers its listeners on modBus and its configs on the container;
        // the object itself is not kept.
        new FireControlCompat(modBus, container);
        // Every class the mod ships, used below both for subscription and for the maid extensions.
        List<String> modClasses = modClassNames();
        subscribeAll(modClasses);
        // Loading these with initialisation runs their static registrations before the
        // RegisterEvents are posted; a class that is missing stops the start.
        for (String content : STAND_IN_CONTENT) {
            try {
                Class.forName(content, true, Start.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot load stand-in content " + content, e);
            }
        }
        // One RegisterEvent per built-in registry, each carrying that registry and its key.
        for (MappedRegistry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        for (ModConfig config : container.getConfigs()) {
            ((ModConfigSpec) config.getSpec()).afterLoad();
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        // Runs after common setup and uses the same class list as subscribeAll.
        loadMaidExtensions(modClasses);
        if (dist.isClient()) {
            Minecraft.start();
            // The field itself is posted, so the renderers the mod registers stay readable through
            // entityRenderers afterwards.
            modBus.post(entityRenderers);
            modBus.post(new RegisterClientExtensionsEvent());
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new FMLClientSetupEvent());
        }
        readMixinConfig();
        // The server is created only after all mod-bus loading; command registration is posted
        // before ServerStartedEvent, so commands exist when start listeners run.
        this.server = new MinecraftServer(Path.of("world"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (dist.isClient()) {
            Minecraft client = Minecraft.getInstance();
            // On a client the local player is paired with a server player placed at the
            // overworld's origin, and both carry the same UUID.
            clientPlayer = server.addPlayer("Dev", server.overworld(), Vec3.ZERO);
            client.level = new ClientLevel(Level.OVERWORLD);
            client.player = new LocalPlayer(client.level, "Dev", clientPlayer.getUUID());
            // Client commands go into clientCommands, apart from the server's dispatcher, and are
            // run through clientCommand.
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }
    }

    /** Boots the mod once per process; the game's event bus is process-wide, as in the game. */
    public static synchronized Start boot(Dist dist) {
        // Called on every boot, before the instance test; synchronized ensures the first
        // construction happens once even when callers race.
        MixinStart.require(Start.class, dist.isClient());
        if (started == null) {
            started = new Start(dist);
        }
        return started;
    }

    /** Touhou Little Maid's part: it loads the mod's @LittleMaidExtension classes, which add their tasks and brains. */
    private static void loadMaidExtensions(List<String> classNames) {
        // Classes are loaded without initialisation; any class that fails to load or link is left
        // out rather than stopping the start.
        List<Class<?>> classes = new ArrayList<>();
        for (String name : classNames) {
            try {
                classes.add(Class.forName(name, false, Start.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                // Not loadable here, as in subscribeAll.
            }
        }
        try {
            // A reflective failure inside TaskManager becomes an IllegalStateException.
            TaskManager.loadExtensions(classes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the maid extensions", e);
        }
    }

    /** Subscribes each named @EventBusSubscriber class on the bus it names, on its dist only. */
    private void subscribeAll(List<String> classNames) {
        for (String name : classNames) {
            Class<?> type;
            try {
                // Loaded without initialisation, so reading the annotation runs no static code;
                // classes that fail to load or link are skipped.
                type = Class.forName(name, false, Start.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            // Classes without @EventBusSubscriber, or whose value() omits this dist, are skipped;
            // for example, a class annotated for CLIENT only is not subscribed on a
            // DEDICATED_SERVER start.
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) {
                continue;
            }
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    private static List<String> modClassNames() {
        try {
            // FireControlCompat's code source is either a classes directory or a jar, and the two
            // branches below handle each.
            Path root = Path.of(FireControlCompat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    // Paths relative to root become class names with ".class" (six characters) cut
                    // off; for example, com/x/A.class gives com.x.A, and an inner class keeps its
                    // suffix, as in com.x.A$B.
                    return files.map(root::relativize).map(Path::toString).filter(f -> f.endsWith(".class"))
                        .map(f -> f.substring(0, f.length() - 6).replace(java.io.File.separatorChar, '.')).toList();
                }
            }
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(root.toFile())) {
                // Jar entry names always use '/', so only that separator is replaced here.
                return jar.stream().map(java.util.jar.JarEntry::getName).filter(f -> f.endsWith(".class"))
                    .map(f -> f.substring(0, f.length() - 6).replace('/', '.')).toList();
            }
        } catch (IOException | URISyntaxException e) {
            // Any failure while listing the classes stops the start.
            throw new IllegalStateException("cannot read the mod's classes", e);
        }
    }

    private void readMixinConfig() {
        try (InputStream in = Start.class.getClassLoader().getResourceAsStream("firecontrolcompat.mixins.json")) {
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            // A client takes both the common "mixins" list and the "client" list, while a
            // dedicated server takes only the common one. Each entry is prefixed with "package",
            // so package a.b with entry C gives a.b.C.
            for (String side : dist.isClient() ? List.of("mixins", "client") : List.of("mixins")) {
                for (JsonElement e : config.getAsJsonArray(side)) {
                    mixins.add(pkg + "." + e.getAsString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the mixin config", e);
        }
    }

    /** On a client, runs a command the player typed that the client handles itself; replies go to the player's chat. */
    public int clientCommand(String command) throws CommandSyntaxException {
        LocalPlayer player = Minecraft.getInstance().player;
        // Replies go to the local player's chat as normal messages; the source sits at the
        // player's position with permission level 0 and the player as its entity.
        CommandSourceStack source = new CommandSourceStack(message -> player.displayClientMessage(message, false),
            player.position(), Vec2.ZERO, null, 0, player.getName().getString(), player.getName(), null, player);
        // Returns the dispatcher's result; a syntax error propagates to the caller.
        return clientCommands.execute(command, source);
    }

    /** Runs one console command and returns what the console was told. */
    public String console(String command) {
        StringBuilder out = new StringBuilder();
        // The console sink is replaced on each call and joins messages with newlines, so two
        // replies "a" and "b" give "a\nb".
        server.setConsole(c -> out.append(out.length() > 0 ? "\n" : "").append(c.getString()));
        // Runs with the server's own command source, so its output reaches the sink set above.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        return out.toString();
    }

    /** The entries of the mod's namespace in a registry. */
    public static List<String> registered(Registry<?> registry) {
        return registered(registry.keySet());
    }

    /** The paths of the ids in the mod's namespace, sorted. */
    private static List<String> registered(Collection<ResourceLocation> ids) {
        // Keeps only ids whose namespace equals the mod id, and returns just their paths, sorted;
        // for example, firecontrolcompat:b and firecontrolcompat:a give [a, b].
        return ids.stream().filter(id -> id.getNamespace().equals(FireControlCompat.MODID))
            .map(ResourceLocation::getPath).sorted().toList();
    }

    /**
     * Prints one labelled line each for the mod's registry entries, payloads, top-level command
     * names and listed mixins.
     */
    void printRegistered() {
        System.out.println("blocks: " + registered(BuiltInRegistries.BLOCK));
        System.out.println("items: " + registered(BuiltInRegistries.ITEM));
        System.out.println("entity types: " + registered(BuiltInRegistries.ENTITY_TYPE));
        System.out.println("block-entity types: " + registered(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        System.out.println("creative tabs: " + registered(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Payload ids come from PayloadRegistrar's own table rather than from a built-in registry.
        System.out.println("payloads: " + registered(PayloadRegistrar.registered().keySet()));
        System.out.println("commands: " + server.getCommands().getDispatcher().getRoot().getChildren().stream()
            .map(n -> n.getName()).sorted().toList());
        System.out.println("mixins listed: " + mixins);
    }

    public static void main(String[] args) throws Exception {
        // Tells which loader produced this copy of Start; only the transformed copy goes on to
        // boot.
        if (!MixinStart.transformed(Start.class)) {
            MixinStart.main(args); // comes back here through the transforming loader
            return;
        }
        // Any argument equal to "client" selects the client dist; otherwise a dedicated server
        // starts.
        Start start = boot(Arrays.asList(args).contains("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        start.printRegistered();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input and skips blank lines; every other line is echoed with "> " and
        // then run trimmed.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                System.out.println(start.console(line.trim()));
            }
        }
    }
}
