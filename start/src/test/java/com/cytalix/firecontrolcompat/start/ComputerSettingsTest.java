package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.BeamLaunchModeState;
import com.cytalix.firecontrolcompat.BeamLaunchModeStore;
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
import com.cytalix.firecontrolcompat.network.RadarThreatLabelPayload;
import com.cytalix.firecontrolcompat.network.StrikePointPayload;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ComputerSettingsTest {
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void clear() {
        placed.forEach(pos -> level.removeBlock(pos, false));
        placed.forEach(level::removeBlockEntity);
    }

    private StabilizerControllerBlockEntity computer(BlockPos at) {
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        placed.add(at);
        return computer;
    }

    @Test
    void leadSettingsFromTheClientChangeTheServerSettingsWithinTheirRanges() {
        PacketDistributor.sendToServer(new LeadSettingsPayload(false, true, 12.0, true, 25.0, true, true, 500.0, 50.0));
        assertFalse(FireControlLeadSettings.gunLeadEnabled());
        assertTrue(FireControlLeadSettings.beamVerticalLaunch());
        assertEquals(25.0, FireControlLeadSettings.speedGateSpeed());
        assertEquals(FireControlLeadSettings.MAX_TORPEDO_DEPTH, FireControlLeadSettings.torpedoDepth());
        PacketDistributor.sendToServer(new LeadSettingsPayload(true, false, 8.0, false, 10.0, false, false, 8.0, 0.0));
        assertTrue(FireControlLeadSettings.gunLeadEnabled());
        assertFalse(FireControlLeadSettings.beamVerticalLaunch());
    }

    @Test
    void theEyeSettingsPageSendsItsNameAndLaserCodeToTheComputer() {
        BlockPos at = new BlockPos(0, 70, 6);
        StabilizerControllerBlockEntity computer = computer(at);
        Minecraft.getInstance().setScreen(new FireControlEyeSettingsScreen(null, at, null));
        List<EditBox> boxes = Minecraft.getInstance().screen.children().stream()
            .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        boxes.get(0).setValue("Ace");
        boxes.get(1).setValue("77");
        Minecraft.getInstance().screen.children().stream().filter(CompatToggleButton.class::isInstance)
            .map(CompatToggleButton.class::cast).filter(b -> "gui.done".equals(b.getMessage().key()))
            .findFirst().orElseThrow().onPress();
        assertEquals("Ace", RadarNameStore.nameOf(level, computer));
        assertEquals(77, computer.getPersistentData().getInt("fclasercode"));
    }

    @Test
    void radarNameComesBackToTheClientAndSurvivesASaveAndLoad() {
        BlockPos at = new BlockPos(0, 70, 2);
        StabilizerControllerBlockEntity computer = computer(at);
        PacketDistributor.sendToServer(new RadarNamePayload(at, null, "  Alpha-1 "));
        assertEquals("Alpha-1", RadarNameState.screenName());
        assertEquals("Alpha-1", RadarNameStore.nameOf(level, computer));

        game.server.saveEverything();
        RadarNameStore reloaded = new DimensionDataStorage(game.server.getWorldPath().resolve("data")).computeIfAbsent(
            new SavedData.Factory<>(RadarNameStore::new, RadarNameStore::load, null), RadarNameStore.DATA_ID);
        CompoundTag names = reloaded.save(new CompoundTag(), null).getCompound("names");
        assertEquals("Alpha-1", names.getString(RadarNameStore.keyOf(level, computer)));

        PacketDistributor.sendToServer(new RadarNamePayload(at, null, ""));
        assertEquals("", RadarNameState.screenName());
    }

    @Test
    void aNamedRadarOnAStructureLabelsThatStructureOnTheWarningReceiversOfPlayersOnlineAndJoiningLater() {
        UUID hull = UUID.randomUUID();
        ServerLevel plot = new ServerLevel(game.server, Level.OVERWORLD);
        SubLevelContainer.getContainer(plot).add(new SubLevel(hull, plot));
        BlockPos at = new BlockPos(0, 70, 7);
        plot.setBlockEntity(new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState()));
        PacketDistributor.sendToServer(new RadarNamePayload(at, hull, "Eagle"));
        assertEquals("Eagle", RadarNameState.threatName(hull));

        ServerPlayer late = game.server.addPlayer("Late", level, Vec3.ZERO);
        Minecraft.getInstance().tick();
        late.discard();
        assertTrue(late.receivedPayloads().stream().filter(RadarThreatLabelPayload.class::isInstance)
            .anyMatch(p -> ((RadarThreatLabelPayload) p).entries().contains(new RadarThreatLabelPayload.Entry(hull, "Eagle"))));
        PacketDistributor.sendToServer(new RadarNamePayload(at, hull, ""));
        assertEquals("", RadarNameState.threatName(hull));
        plot.removeBlockEntity(at);
    }

    @Test
    void radarNameOver32CharactersIsRefused() {
        BlockPos at = new BlockPos(0, 70, 3);
        StabilizerControllerBlockEntity computer = computer(at);
        PacketDistributor.sendToServer(new RadarNamePayload(at, null, "Bravo"));
        assertThrows(IllegalArgumentException.class,
            () -> PacketDistributor.sendToServer(new RadarNamePayload(at, null, "x".repeat(33))));
        assertEquals("Bravo", RadarNameStore.nameOf(level, computer));
    }

    @Test
    void verticalLaunchModeIsKeptPerController() {
        BlockPos first = new BlockPos(10, 70, 0);
        StabilizerControllerBlockEntity one = computer(first);
        StabilizerControllerBlockEntity other = computer(new BlockPos(20, 70, 0));
        PacketDistributor.sendToServer(new BeamLaunchModePayload(first, null, true));
        assertTrue(BeamLaunchModeState.screenVertical());
        assertTrue(BeamLaunchModeStore.isVertical(level, one));
        assertFalse(BeamLaunchModeStore.isVertical(level, other));
        PacketDistributor.sendToServer(new BeamLaunchModePayload(first, null, false));
        assertFalse(BeamLaunchModeStore.isVertical(level, one));
    }

    @Test
    void controllerLeadKindAndChargeComeBackToTheClientAndUsingAnotherComputerShowsItsOwn() {
        BlockPos at = new BlockPos(30, 70, 0);
        computer(at);
        PacketDistributor.sendToServer(new ControllerLeadPayload(at, null, "BIG_CANNON", 6));
        game.server.tickServer();
        Minecraft.getInstance().tick();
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
        assertEquals(FireControlLeadSettings.leadCannonKind(), ControllerLeadClientState.kind());
    }

    @Test
    void laserCodeStoredOnAComputerIsTheCodeItsSpotIsPaintedWith() {
        BlockPos at = new BlockPos(0, 70, 4);
        StabilizerControllerBlockEntity computer = computer(at);
        computer.setPodViewEnabled(true);
        computer.setPodGuidanceTarget(new Vec3(40, 64, 40));
        PacketDistributor.sendToServer(new LaserCodePayload(at, null, 4321));
        game.server.tickServer();
        game.server.tickServer();
        assertTrue(LaserSpots.current().stream().anyMatch(s -> s.code() == 4321 && s.position().equals(new Vec3(40, 64, 40))));
        assertEquals(computer, LaserSpots.nearestController(level, Vec3.atCenterOf(at), 1.0));
    }

    @Test
    void strikePointSetWithTheTerminalIsStoredOnItsComputerAndCleared() {
        BlockPos at = new BlockPos(0, 70, 5);
        StabilizerControllerBlockEntity computer = computer(at);
        ItemStack terminal = new ItemStack(StrikeTerminalRegistry.STRIKE_TERMINAL.get());
        InteractionResult bound = terminal.getItem().useOn(new UseOnContext(level, game.clientPlayer,
            InteractionHand.MAIN_HAND, terminal, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
        assertEquals(InteractionResult.CONSUME, bound);

        StrikePointPayload.sendSet(StrikeTerminalItem.controller(terminal), new BlockPos(100, 63, -20));
        assertEquals(new Vec3(100.5, 63, -19.5), StrikePoints.pointOf(computer));
        assertEquals(new Vec3(100.5, 63, -19.5), computer.getAirToGroundTargetSnapshot().center());
        computer.setPodViewEnabled(true);
        assertNull(computer.getAirToGroundTargetSnapshot());
        computer.setPodViewEnabled(false);
        StrikePointPayload.sendClear(StrikeTerminalItem.controller(terminal));
        assertNull(StrikePoints.pointOf(computer));
        assertNull(computer.getAirToGroundTargetSnapshot());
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
}
