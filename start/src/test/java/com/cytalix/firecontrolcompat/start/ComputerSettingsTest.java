/*
 * Drives the fire control computer's settings end to end on a booted game. Most tests send a
 * payload to the server with `PacketDistributor`, tick the server so it is handled, and tick the
 * client when the reply matters. The payloads cover lead settings, radar names, launch mode, laser
 * codes, strike points and per-computer lead data. Each test then checks the server-side stores,
 * the block entity's persistent data, or the client-side state classes. Computers come from
 * `computer(BlockPos)`, which records each position in `placed`, and `clear` removes them after
 * each test. Tests that need reach first move the client player with `standBy`.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.BeamLaunchModeState;
import com.cytalix.firecontrolcompat.ControllerLeadClientState;
import com.cytalix.firecontrolcompat.FireControlLeadSettings;
import com.cytalix.firecontrolcompat.LeadCannonKind;
import com.cytalix.firecontrolcompat.RadarNameState;
import com.cytalix.firecontrolcompat.RadarNameStore;
import com.cytalix.firecontrolcompat.StrikePoints;
import com.cytalix.firecontrolcompat.StrikeTerminalItem;
import com.cytalix.firecontrolcompat.StrikeTerminalRegistry;
import com.cytalix.firecontrolcompat.client.CompatToggleButton;
import com.cytalix.firecontrolcompat.client.FireControlEyeSettingsScreen;
import com.cytalix.firecontrolcompat.laser.LaserSpots;
import com.cytalix.firecontrolcompat.network.BeamLaunchModePayload;
import com.cytalix.firecontrolcompat.network.ControllerLeadPayload;
import com.cytalix.firecontrolcompat.network.LaserCodePayload;
import com.cytalix.firecontrolcompat.network.LeadSettingsPayload;
import com.cytalix.firecontrolcompat.network.RadarNamePayload;
import com.cytalix.firecontrolcompat.network.SonarSelectBindPayload;
import com.cytalix.firecontrolcompat.network.RadarThreatLabelPayload;
import com.cytalix.firecontrolcompat.network.StrikePointPayload;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputState;
import com.hooya.stabilizedturret.client.ClientRadarState;
import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.hooya.stabilizedturret.client.StabilizerControllerScreen;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.network.RadarSessionPayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.mcreator.myfirstmod.entity.Laserpoint4Entity;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems;
import net.mcreator.myfirstmod.entity.LaserguidedmissiletansheEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComputerSettingsTest {
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Positions of computers and launchers a test placed; `clear` removes both the block and the
     * block entity at each one.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void clear() {
        placed.forEach(pos -> level.removeBlock(pos, false));
        placed.forEach(level::removeBlockEntity);
        // Puts the client player back at the origin, so a later test's reach check does not depend
        // on where an earlier test left it.
        game.clientPlayer.setPos(Vec3.ZERO);
    }

    /** The client player stands two blocks south of the computer, within reach of it. */
    private void standBy(BlockPos at) {
        game.clientPlayer.setPos(new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 2.5));
    }

    private StabilizerControllerBlockEntity computer(BlockPos at) {
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        placed.add(at);
        return computer;
    }

    /** The player uses the computer with an empty hand and, on the screen it opens, clicks the home page's button
     *  with the key. */
    static void openFromTheComputer(BlockPos at, String key) {
        // This is a static helper with no `game` field, so it gets the client player through
        // `Start.boot`.
        ServerPlayer player = Start.boot(Dist.CLIENT).clientPlayer;
        Minecraft client = Minecraft.getInstance();
        // Closes any open screen first, so the `assertInstanceOf` below only passes if using the
        // block opened a new computer screen.
        client.setScreen(null);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        client.tick();
        assertInstanceOf(StabilizerControllerScreen.class, client.screen);
        AbstractWidget button = client.screen.children().stream().filter(AbstractWidget.class::isInstance)
            .map(AbstractWidget.class::cast).filter(w -> key.equals(w.getMessage().key())).findFirst().orElseThrow();
        // Clicks one pixel inside the button's top-left corner with the left mouse button (0), so
        // the click lands on the widget.
        client.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    /** The server takes what the client sent, and the client the answer. */
    private void exchange() {
        // The server tick comes first so it handles the queued client payload; the client tick
        // then receives whatever the server sent back.
        game.server.tickServer();
        Minecraft.getInstance().tick();
    }

    @Test
    void leadSettingsFromTheClientChangeTheServerSettingsWithinTheirRanges() {
        // The test expects the stored torpedo depth to be pinned at `MAX_TORPEDO_DEPTH`, which
        // shows that values outside a range are clamped rather than rejected.
        PacketDistributor.sendToServer(new LeadSettingsPayload(false, true, 12.0, true, 25.0, true, true, 500.0, 50.0));
        game.server.tickServer();
        assertFalse(FireControlLeadSettings.gunLeadEnabled());
        assertTrue(FireControlLeadSettings.beamVerticalLaunch());
        assertEquals(25.0, FireControlLeadSettings.speedGateSpeed());
        assertEquals(FireControlLeadSettings.MAX_TORPEDO_DEPTH, FireControlLeadSettings.torpedoDepth());
        // A second payload with the opposite flags proves the settings change on every update, not
        // only the first.
        PacketDistributor.sendToServer(new LeadSettingsPayload(true, false, 8.0, false, 10.0, false, false, 8.0, 0.0));
        game.server.tickServer();
        assertTrue(FireControlLeadSettings.gunLeadEnabled());
        assertFalse(FireControlLeadSettings.beamVerticalLaunch());
    }

    @Test
    void theLeadCannonKindAndChargeKeptInTheConfigSurviveAReload() {
        // Uses the mod container's first registered config, which is expected to hold the lead
        // settings.
        ModConfig config = game.container.getConfigs().get(0);
        try {
            setting(config, "leadCannonKind").set(LeadCannonKind.BIG_CANNON);
            setting(config, "bigCannonCharge").set(6);
            // Posting the reload event is what makes `FireControlLeadSettings` read the new config
            // values; setting the values alone is not enough.
            game.modBus.post(new ModConfigEvent.Reloading(config));
            assertEquals(LeadCannonKind.BIG_CANNON, FireControlLeadSettings.leadCannonKind());
            assertEquals(6, FireControlLeadSettings.bigCannonCharge());
            assertEquals(6, setting(config, "bigCannonCharge").get());
        } finally {
            // Restores the small cannon and a charge of 4 and reloads again, even if an assertion
            // failed, so later tests see those values.
            setting(config, "leadCannonKind").set(LeadCannonKind.SMALL_CANNON);
            setting(config, "bigCannonCharge").set(4);
            game.modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    @SuppressWarnings("unchecked")
    private static ModConfigSpec.ConfigValue<Object> setting(ModConfig config, String name) {
        // Matches a setting by the last dotted segment of its path, so `name` must be that segment
        // exactly; the first match wins, and `orElseThrow` fails if none matches.
        return (ModConfigSpec.ConfigValue<Object>) ((ModConfigSpec) config.getSpec()).getValues().stream()
            .filter(value -> value.getPath().endsWith("." + name)).findFirst().orElseThrow();
    }

    @Test
    void theEyeSettingsPageSendsItsNameAndLaserCodeToTheComputer() {
        BlockPos at = new BlockPos(0, 70, 6);
        StabilizerControllerBlockEntity computer = computer(at);
        // Sets the computer block itself in the level as well, so using it from
        // `openFromTheComputer` has a real block to act on.
        level.setBlock(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState(), 3);
        standBy(at);
        openFromTheComputer(at, "gui.firecontrolcompat.eye_settings");
        assertInstanceOf(FireControlEyeSettingsScreen.class, Minecraft.getInstance().screen);
        List<EditBox> boxes = Minecraft.getInstance().screen.children().stream()
            .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        // The first edit box holds the radar name and the second the laser code, in the screen's
        // child order.
        boxes.get(0).setValue("Ace");
        boxes.get(1).setValue("77");
        Minecraft.getInstance().screen.children().stream().filter(CompatToggleButton.class::isInstance)
            .map(CompatToggleButton.class::cast).filter(b -> "gui.done".equals(b.getMessage().key()))
            .findFirst().orElseThrow().onPress();
        // One server tick handles whatever the done button sent, so both the name and the code are
        // stored.
        game.server.tickServer();
        assertEquals("Ace", RadarNameStore.nameOf(level, computer));
        assertEquals(77, computer.getPersistentData().getInt("fclasercode"));
    }

    @Test
    void radarNameComesBackToTheClientAndSurvivesASaveAndLoad() {
        BlockPos at = new BlockPos(0, 70, 2);
        StabilizerControllerBlockEntity computer = computer(at);
        // The name is sent with surrounding spaces, and both the client and the store are expected
        // to receive it trimmed to "Alpha-1".
        PacketDistributor.sendToServer(new RadarNamePayload(at, null, "  Alpha-1 "));
        exchange();
        assertEquals("Alpha-1", RadarNameState.screenName());
        assertEquals("Alpha-1", RadarNameStore.nameOf(level, computer));

        game.server.saveEverything();
        // Builds a new `DimensionDataStorage` on the saved world's data folder, so the name is
        // read back from disk rather than from the live store.
        RadarNameStore reloaded = new DimensionDataStorage(game.server.getWorldPath().resolve("data")).computeIfAbsent(
            new SavedData.Factory<>(RadarNameStore::new, RadarNameStore::load, null), RadarNameStore.DATA_ID);
        CompoundTag names = reloaded.save(new CompoundTag(), null).getCompound("names");
        assertEquals("Alpha-1", names.getString(RadarNameStore.keyOf(level, computer)));

        // An empty name clears it, and the reply sets the client's screen name to the empty
        // string.
        PacketDistributor.sendToServer(new RadarNamePayload(at, null, ""));
        exchange();
        assertEquals("", RadarNameState.screenName());
    }

    @Test
    void aNamedRadarOnAStructureLabelsThatStructureOnTheWarningReceiversOfPlayersOnlineAndJoiningLater() {
        UUID hull = UUID.randomUUID();
        // A separate level holds a sub level with the `hull` id, so the computer placed in it
        // belongs to that structure rather than to the overworld.
        ServerLevel plot = new ServerLevel(game.server, Level.OVERWORLD);
        SubLevelContainer.getContainer(plot).add(new SubLevel(hull, plot));
        BlockPos at = new BlockPos(0, 70, 7);
        plot.setBlockEntity(new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState()));
        // The client must already list the hull as a radar threat, because the warning receiver
        // only labels threats it shows.
        ClientRadarState.setThreats(List.of(new ClientRadarState.Threat(hull, RadarSessionPayload.ThreatType.RADAR)));
        PacketDistributor.sendToServer(new RadarNamePayload(at, hull, "Eagle"));
        game.server.tickServer();
        Minecraft.getInstance().tick();
        GuiGraphics rwr = new GuiGraphics(854, 480);
        // Renders the warning receiver into an 854 by 480 surface; the only text drawn is expected
        // to be the hull's label.
        RadarHudRenderer.renderRwr(rwr, Minecraft.getInstance());
        assertEquals(List.of("Eagle"), rwr.texts());

        // A player who joins after the label was set must still receive a label payload carrying
        // the hull and its name.
        ServerPlayer late = game.server.addPlayer("Late", level, Vec3.ZERO);
        Minecraft.getInstance().tick();
        late.discard();
        assertTrue(late.receivedPayloads().stream().filter(RadarThreatLabelPayload.class::isInstance)
            .anyMatch(p -> ((RadarThreatLabelPayload) p).entries().contains(new RadarThreatLabelPayload.Entry(hull, "Eagle"))));
        PacketDistributor.sendToServer(new RadarNamePayload(at, hull, ""));
        game.server.tickServer();
        Minecraft.getInstance().tick();
        assertEquals("", RadarNameState.threatName(hull));
        // The threat list and the computer in `plot` are cleaned up here because `plot` positions
        // are not in `placed`.
        ClientRadarState.setThreats(List.of());
        plot.removeBlockEntity(at);
    }

    @Test
    void usingTheComputerWithAnEmptyHandShowsTheClientItsNameLaunchModeAndSonarKey() {
        BlockPos at = new BlockPos(0, 70, 8);
        BlockPos other = new BlockPos(0, 70, 9);
        computer(at);
        computer(other);
        for (BlockPos pos : List.of(at, other)) {
            boolean mine = pos.equals(at);
            // Only `at` gets a name, vertical launch and a sonar key; `other` gets blanks. Because
            // `other` is sent last, the client's screen name ends up empty.
            PacketDistributor.sendToServer(new RadarNamePayload(pos, null, mine ? "Delta" : ""));
            PacketDistributor.sendToServer(new BeamLaunchModePayload(pos, null, mine));
            PacketDistributor.sendToServer(new SonarSelectBindPayload(pos, null, SonarSelectBindPayload.SLOT_REMOTE_NORMAL,
                mine ? "key.keyboard.k" : ""));
        }
        game.server.tickServer();
        Minecraft.getInstance().tick();
        assertEquals("", RadarNameState.screenName());

        // Using `at` with an empty hand makes the server push that computer's stored name, launch
        // mode and sonar key to the client.
        game.clientPlayer.gameMode.useItemOn(game.clientPlayer, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        Minecraft.getInstance().tick();
        assertEquals("Delta", RadarNameState.screenName());
        assertTrue(BeamLaunchModeState.screenVertical());
        assertEquals("key.keyboard.k", SonarSelectInputState.normalKey());
    }

    @Test
    void radarNameOver32CharactersIsRefused() {
        BlockPos at = new BlockPos(0, 70, 3);
        StabilizerControllerBlockEntity computer = computer(at);
        PacketDistributor.sendToServer(new RadarNamePayload(at, null, "Bravo"));
        game.server.tickServer();
        assertThrows(IllegalArgumentException.class,
            () -> PacketDistributor.sendToServer(new RadarNamePayload(at, null, "x".repeat(33))));
        assertEquals("Bravo", RadarNameStore.nameOf(level, computer));
    }

    @Test
    void aVerticalModeComputersTakenOverMissileTurnsOntoItsAimAndAnotherComputersKeepsItsCourse() {
        BlockPos first = new BlockPos(10, 70, 0);
        StabilizerControllerBlockEntity one = computer(first);
        StabilizerControllerBlockEntity other = computer(new BlockPos(20, 70, 0));
        // Only the first computer is switched to vertical launch; the second keeps the default
        // mode for comparison.
        PacketDistributor.sendToServer(new BeamLaunchModePayload(first, null, true));
        game.server.tickServer();
        // The aim (0, 0.6, 0.8) has length 1, so a round launched along it at 2 blocks a tick
        // moves by (0, 1.2, 1.6).
        Vec3 aim = new Vec3(0, 0.6, 0.8);
        List<Vec3> launched = new ArrayList<>();
        for (StabilizerControllerBlockEntity computer : List.of(one, other)) {
            // Each computer fires a north-facing launcher holding the pack's portable round, 2 blocks a tick.
            BlockPos launcher = computer.getBlockPos().offset(3, 0, 0);
            level.setBlock(launcher, MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER.get().defaultBlockState(), 3);
            placed.add(launcher);
            ((Container) level.getBlockEntity(launcher)).setItem(0, new ItemStack(MianbaosModernwarfareModItems.PORTABLEANTIAIRMISSILE.get()));
            computer.getAaMissileLaunchers().add(BindingRef.of(launcher));
            computer.setMeasuredAim(Vec3.atCenterOf(computer.getBlockPos()), aim);
            computer.selectBoundWeapon(0);
            computer.fireSelectedGroundWeapon();
            // Searches a 4-block cube around the launcher for the portable round's missile entity;
            // if none was launched, `orElseThrow` fails the test.
            Entity missile = level.getEntitiesOfClass(Entity.class, AABB.ofSize(Vec3.atCenterOf(launcher), 4, 4, 4)).stream()
                .filter(e -> e.getType() == MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get()).findFirst().orElseThrow();
            launched.add(missile.getDeltaMovement());
            missile.discard();
        }
        // The vertical-mode missile is expected to move along the aim at 2 blocks a tick, within a
        // tolerance of 1e-9.
        assertEquals(0, launched.get(0).distanceTo(aim.scale(2)), 1e-9);
        // The other missile keeps the launcher's north heading, which is negative z, at 2 blocks a
        // tick.
        assertEquals(new Vec3(0, 0, -2), launched.get(1));
    }

    @Test
    void controllerLeadKindAndChargeComeBackToTheClientAndUsingAnotherComputerShowsItsOwn() {
        BlockPos at = new BlockPos(30, 70, 0);
        computer(at);
        PacketDistributor.sendToServer(new ControllerLeadPayload(at, null, "BIG_CANNON", 6));
        exchange();
        // `matches` is true only when the client state belongs to this computer's position, with
        // no sub level.
        assertTrue(ControllerLeadClientState.matches(at, null));
        assertEquals(LeadCannonKind.BIG_CANNON, ControllerLeadClientState.kind());
        assertEquals(6, ControllerLeadClientState.charge());

        BlockPos other = new BlockPos(31, 70, 0);
        level.setBlock(other, StabilizerControllerBlockEntity.BLOCK.defaultBlockState(), 3);
        computer(other);
        game.clientPlayer.gameMode.useItemOn(game.clientPlayer, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(other), Direction.UP, other, false));
        Minecraft.getInstance().tick();
        assertTrue(ControllerLeadClientState.matches(other, null));
        // The second computer has no lead data of its own, so the client is expected to show the
        // global lead cannon kind.
        assertEquals(FireControlLeadSettings.leadCannonKind(), ControllerLeadClientState.kind());
    }

    @Test
    void laserCodeStoredOnAComputerIsTheCodeItsSpotIsPaintedWith() {
        BlockPos at = new BlockPos(0, 70, 4);
        StabilizerControllerBlockEntity computer = computer(at);
        computer.setPodViewEnabled(true);
        computer.setPodGuidanceTarget(new Vec3(40, 64, 40));
        // The laser code payload is only accepted from within reach, so the player is moved beside
        // the computer first.
        standBy(at);
        PacketDistributor.sendToServer(new LaserCodePayload(at, null, 4321));
        game.server.tickServer();
        // The spot is expected to carry the new code and the guidance target after a second server
        // tick.
        game.server.tickServer();
        assertTrue(LaserSpots.current().stream().anyMatch(s -> s.code() == 4321 && s.position().equals(new Vec3(40, 64, 40))));
        // A 1-block radius from the computer's own centre finds that computer as the nearest
        // controller.
        assertEquals(computer, LaserSpots.nearestController(level, Vec3.atCenterOf(at), 1.0));
    }

    @Test
    void aLaserCodeSentFromOutOfReachChangesNothing() {
        BlockPos at = new BlockPos(0, 70, 12);
        StabilizerControllerBlockEntity computer = computer(at);
        // The player stands about 28.5 blocks south of the computer, out of reach, so the code is
        // ignored; `getInt` returns 0 for a missing key.
        game.clientPlayer.setPos(new Vec3(0.5, 70, 40.5));
        PacketDistributor.sendToServer(new LaserCodePayload(at, null, 1234));
        game.server.tickServer();
        assertEquals(0, computer.getPersistentData().getInt("fclasercode"));
    }

    @Test
    void aLaserRoundJoiningNearAPaintingComputerGetsAPointerAtTheSpotAndAChunkTicket() {
        StabilizerControllerBlockEntity computer = computer(new BlockPos(0, 70, 10));
        computer.setPodViewEnabled(true);
        Vec3 spot = new Vec3(300.5, 64, 300.5);
        computer.setPodGuidanceTarget(spot);
        Entity round = MianbaosModernwarfareModEntities.ANTITANKMISSILE_2TANSHE.get().create(level);
        // The round joins about 2 blocks from the computer, near enough to count as beside it; no
        // gravity keeps it there during the ticks.
        round.setPos(new Vec3(2, 71, 12));
        round.setNoGravity(true);
        level.addFreshEntity(round);
        game.server.tickServer();
        game.server.tickServer();

        // The pointer is looked for in a 1-block box at the far spot (300.5, 64, 300.5), not near
        // the round.
        List<Laserpoint4Entity> pointers = level.getEntitiesOfClass(Laserpoint4Entity.class, AABB.ofSize(spot, 1, 1, 1));
        assertFalse(pointers.isEmpty());
        // A ticket of the laser-round type must be held on the round's chunk, so the chunk is
        // expected to stay loaded while the round is guided.
        assertTrue(level.getChunkSource().tickets().stream().anyMatch(t -> "firecontrolcompat_laser_round".equals(
            t.type().toString()) && t.pos().equals(new ChunkPos(round.blockPosition()))));
        round.discard();
        // Turns painting off and ticks once, so the pointer and ticket are released before the
        // pointers are discarded.
        computer.setPodViewEnabled(false);
        game.server.tickServer();
        pointers.forEach(Entity::discard);
    }

    @Test
    void aLaserRoundTakesTheCodeOfTheComputerBesideItThoughAnotherIsFarAway() {
        BlockPos at = new BlockPos(0, 70, 8);
        computer(at);
        // A second computer 3000 blocks away must not give the round its code.
        computer(new BlockPos(3000, 70, 8));
        standBy(at);
        PacketDistributor.sendToServer(new LaserCodePayload(at, null, 8086));
        game.server.tickServer();
        LaserguidedmissiletansheEntity round = new LaserguidedmissiletansheEntity(null, level);
        round.setPos(Vec3.atCenterOf(at.above()));
        // Adding the round to the level is what copies the code of the nearest computer into its
        // persistent data; the data can still be read after `discard`.
        level.addFreshEntity(round);
        round.discard();
        assertEquals(8086, round.getPersistentData().getInt("fclasercode"));
    }

    @Test
    void strikePointSetWithTheTerminalIsStoredOnItsComputerAndCleared() {
        BlockPos at = new BlockPos(0, 70, 5);
        StabilizerControllerBlockEntity computer = computer(at);
        ItemStack terminal = new ItemStack(StrikeTerminalRegistry.STRIKE_TERMINAL.get());
        ServerPlayer player = game.clientPlayer;
        player.setItemInHand(InteractionHand.MAIN_HAND, terminal);
        InteractionResult bound = player.gameMode.useItemOn(player, level, terminal, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        // Using the terminal on the computer binds the terminal to it, and the use returns
        // `CONSUME`.
        assertEquals(InteractionResult.CONSUME, bound);

        StrikePointPayload.sendSet(StrikeTerminalItem.controller(terminal), new BlockPos(100, 63, -20));
        game.server.tickServer();
        // Block (100, 63, -20) is stored as its horizontal centre: x and z gain 0.5, and y stays
        // at the block's base.
        assertEquals(new Vec3(100.5, 63, -19.5), StrikePoints.pointOf(computer));
        UUID strike = computer.getAirToGroundTargetSnapshot().id();
        assertEquals(new Vec3(100.5, 63, -19.5), computer.getAirToGroundTargetSnapshot().center());
        // Resolving the target by its id with an empty visited set gives back the same centre.
        assertEquals(new Vec3(100.5, 63, -19.5), computer.resolveGroundTarget(strike, new HashSet<>()).center());
        computer.setPodViewEnabled(true);
        // While pod view is on, the strike snapshot is hidden; turning pod view off again shows it
        // before the clear.
        assertNull(computer.getAirToGroundTargetSnapshot());
        computer.setPodViewEnabled(false);
        StrikePointPayload.sendClear(StrikeTerminalItem.controller(terminal));
        game.server.tickServer();
        assertNull(StrikePoints.pointOf(computer));
        assertNull(computer.getAirToGroundTargetSnapshot());
        assertNull(computer.resolveGroundTarget(strike, new HashSet<>()));
    }

    @Test
    void aStrikePointSentForAComputerWhoseTerminalIsNotInHandChangesNothing() {
        BlockPos own = new BlockPos(0, 70, 9);
        BlockPos other = new BlockPos(0, 70, 13);
        computer(own);
        StabilizerControllerBlockEntity foreign = computer(other);
        ItemStack terminal = new ItemStack(StrikeTerminalRegistry.STRIKE_TERMINAL.get());
        ServerPlayer player = game.clientPlayer;
        player.setItemInHand(InteractionHand.MAIN_HAND, terminal);
        player.gameMode.useItemOn(player, level, terminal, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(own), Direction.UP, own, false));

        // The terminal is bound to `own`, so a set aimed at `other` is ignored.
        StrikePointPayload.sendSet(BindingRef.of(other), new BlockPos(100, 63, -20));
        game.server.tickServer();
        assertNull(StrikePoints.pointOf(foreign));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With the terminal no longer in hand, even a set for its own bound computer is ignored.
        StrikePointPayload.sendSet(StrikeTerminalItem.controller(terminal), new BlockPos(100, 63, -20));
        game.server.tickServer();
        assertNull(StrikePoints.pointOf(level.getBlockEntity(own)));
    }

    @Test
    void anUnboundTerminalOpensNothing() {
        ItemStack terminal = new ItemStack(StrikeTerminalRegistry.STRIKE_TERMINAL.get());
        game.clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, terminal);
        assertEquals(InteractionResult.FAIL,
            terminal.getItem().use(level, game.clientPlayer, InteractionHand.MAIN_HAND).getResult());
        List<Component> shown = game.clientPlayer.receivedMessages();
        assertEquals("message.firecontrolcompat.strike_terminal_unbound", shown.get(shown.size() - 1).key());
    }

    @Test
    void aKindOnlyLeadSaveKeepsTheComputersCharge() {
        BlockPos at = new BlockPos(34, 70, 0);
        computer(at);
        PacketDistributor.sendToServer(new ControllerLeadPayload(at, null, "BIG_CANNON", 6));
        exchange();
        // A charge of -1 sends only the kind, so the charge of 6 saved earlier stays.
        PacketDistributor.sendToServer(new ControllerLeadPayload(at, null, "SMALL_CANNON", -1));
        exchange();
        assertEquals(LeadCannonKind.SMALL_CANNON, ControllerLeadClientState.kind());
        assertEquals(6, ControllerLeadClientState.charge());
    }
}
