/*
 * Covers the sonar's ties to a stabilizer controller: wrench binding, the settings screen and its
 * payloads, the HUD shown to a seated rider, stored sonar-select inputs, and locking a contact by
 * key or redstone link. The tests act as the client's player on the server and move state between
 * the two sides through tick(). Each test gets a controller at its own position, because
 * SonarLockStore and SonarSelectInputStore keep state per computer. Blocks and entities are
 * recorded in placed and spawned so clear() can undo them, together with the player's hand, seat,
 * sneak state and lock.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.client.CompatToggleButton;
import com.cytalix.firecontrolcompat.client.SonarHudState;
import com.cytalix.firecontrolcompat.client.SonarSettingsScreen;
import com.cytalix.firecontrolcompat.network.SonarSelectBindPayload;
import com.cytalix.firecontrolcompat.network.SonarSettingsPayload;
import com.cytalix.firecontrolcompat.sonar.SonarBlockEntity;
import com.cytalix.firecontrolcompat.sonar.SonarBlocks;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLockStore;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputState;
import com.cytalix.firecontrolcompat.sonar.SonarSelectInputStore;
import com.cytalix.firecontrolcompat.sonar.SonarSettingsState;
import com.hooya.stabilizedturret.client.StabilizerControllerScreen;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.DriveByWireCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.simibubi.create.AllItems;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 41 (wrench binding), 43-46: sonar settings, the sonar HUD, sonar-select inputs and the sonar lock key. */
class SonarControlTest {
    /**
     * The boot's client player is used as the acting player, so messages and payloads sent to it
     * reach the client that Minecraft.getInstance() ticks.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final ServerPlayer player = game.clientPlayer;
    /** Each test has a computer of its own, as the stores keep what they learn per computer. */
    private static int nextComputer;
    /**
     * Spacing of 500 along x: the first instance gets x=30000 and the next 30500. The computers
     * are far from each other and from the origin, where clear() parks the player.
     */
    private final BlockPos computer = new BlockPos(30000 + 500 * nextComputer++, 64, 30000);
    /**
     * The first sonar sits two blocks east of the computer; other sonars are offset from it along
     * z or x.
     */
    private final BlockPos sonarPos = computer.offset(2, 0, 0);
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();
    private StabilizerControllerBlockEntity controller;

    @BeforeEach
    void computer() {
        // Created directly and set into the level without its block. Tests that open the computer
        // screen place the block first with setBlockAndUpdate.
        controller = new StabilizerControllerBlockEntity(computer, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(controller);
        placed.add(computer);
    }

    @AfterEach
    void clear() {
        // Undoes in this order what tests leave on the shared client player: seat, sneak, held
        // item and position. Then the lock is cleared and the placed blocks and spawned entities
        // are removed.
        player.stopRiding();
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setPos(Vec3.ZERO);
        SonarLockStore.set(level, controller, null);
        placed.forEach(pos -> level.removeBlock(pos, false));
        spawned.forEach(Entity::discard);
        // Five server ticks after the removals, so the next test starts on a level that has
        // already handled them.
        for (int i = 0; i < 5; i++) game.server.tickServer();
    }

    private SonarBlockEntity sonar(BlockPos pos) {
        level.setBlockAndUpdate(pos, SonarBlocks.SONAR.get().defaultBlockState());
        placed.add(pos);
        return (SonarBlockEntity) level.getBlockEntity(pos);
    }

    /**
     * True only when the click result is FAIL; the assertions expect true for wrench clicks on a
     * sonar, and false for a click on the computer, whose own use goes on.
     */
    private boolean rightClick(BlockPos pos) {
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)) == InteractionResult.FAIL;
    }

    private String lastMessage() {
        List<Component> messages = player.receivedMessages();
        // Reads the newest message's translation key. It throws if the player has received no
        // messages.
        return messages.get(messages.size() - 1).key();
    }

    private LivingEntity mob(Vec3 at) {
        // An anonymous living entity, given the player entity type, serves as something for a
        // sweep to find at a chosen spot.
        LivingEntity mob = new LivingEntity(EntityType.PLAYER, level) {
        };
        mob.setPos(at);
        level.addFreshEntity(mob);
        spawned.add(mob);
        return mob;
    }

    /** Seats the client's player on a vehicle at the controller's bound seat, looking east. */
    private void seat() {
        BlockPos seatPos = computer.above();
        // The seat is bound one block above the computer. The vehicle and the player are centred
        // there, and the yaw of -90 points the sight line along +x, where the lock tests put their
        // contact.
        controller.bind(BindingSlot.SEAT, BindingRef.of(seatPos));
        // A minimal anonymous entity, created with a null type, serves as the vehicle; startRiding
        // is forced so no mount checks stop it.
        Entity vehicle = new Entity(null, level) {
        };
        vehicle.setPos(new Vec3(seatPos.getX() + 0.5, seatPos.getY(), seatPos.getZ() + 0.5));
        level.addFreshEntity(vehicle);
        spawned.add(vehicle);
        player.setPos(new Vec3(seatPos.getX() + 0.5, seatPos.getY(), seatPos.getZ() + 0.5));
        player.setYRot(-90.0F);
        player.setXRot(0.0F);
        player.startRiding(vehicle, true);
    }

    /** Server and client ticks, each side taking what the other sent. */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.server.tickServer();
            Minecraft.getInstance().tick();
        }
    }

    // Job 41 (binding) and job 43 (settings).

    @Test
    void aWrenchClickOnTheComputerThenTheSonarLinksThemAndTheClientIsSentTheSonarList() {
        SonarBlockEntity sonar = sonar(sonarPos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        // The first wrench click only selects the computer; the click on the sonar binds it. One
        // client tick then delivers the sonar list, whose entry 0 is this sonar's position.
        assertFalse(rightClick(computer), "the computer's own use goes on");
        assertTrue(rightClick(sonarPos));
        Minecraft.getInstance().tick();
        assertEquals("message.firecontrolcompat.sonar.connected", lastMessage());
        assertTrue(sonar.isBoundTo(computer, null));
        assertTrue(SonarSettingsState.hasSonar());
        assertEquals(sonarPos.asLong(), SonarSettingsState.entry(0).pos());

        // Sneaking with the wrench on a bound sonar clears its binding instead.
        player.setShiftKeyDown(true);
        assertTrue(rightClick(sonarPos));
        assertEquals("message.firecontrolcompat.sonar.cleared", lastMessage());
        assertFalse(sonar.isBound());
    }

    @Test
    void aSonarClickWithoutAFreshComputerSelectionBindsNothing() {
        SonarBlockEntity sonar = sonar(sonarPos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        rightClick(computer);
        // After 1201 ticks the earlier computer selection no longer counts, so the sonar click
        // reports need_controller.
        tick(1201);
        assertTrue(rightClick(sonarPos));
        assertEquals("message.firecontrolcompat.sonar.need_controller", lastMessage());
        assertFalse(sonar.isBound());

        // An empty-hand click on the computer does not count as a selection.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        rightClick(computer);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        assertTrue(rightClick(sonarPos));
        assertEquals("message.firecontrolcompat.sonar.need_controller", lastMessage(), "only wrench clicks select");
    }

    @Test
    void eachNewlyLinkedSonarTakesTheNextHudSlotWhileRelinkingKeepsItsPlace() {
        SonarBlockEntity first = sonar(sonarPos);
        SonarBlockEntity second = sonar(sonarPos.offset(0, 0, 2));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        rightClick(computer);
        rightClick(sonarPos);
        rightClick(computer);
        rightClick(sonarPos.offset(0, 0, 2));
        // New links take HUD slots in order, so the first sonar gets x 1 and the second gets x 25.
        // After the second sonar's hudX is set to 60 by its sixth settings argument, relinking it
        // keeps 60 rather than taking a new slot.
        assertEquals(1.0, first.hudX());
        assertEquals(25.0, second.hudX());
        second.applySettings(second.range(), second.halfAngle(), 90, 90, false, 60, 70, 100, "");
        rightClick(computer);
        rightClick(sonarPos.offset(0, 0, 2));
        assertEquals(60.0, second.hudX());
    }

    @Test
    void theSettingsScreenSendsEachEditedSonarOnDoneAndTheServerClampsAndAppliesThem() {
        SonarBlockEntity bow = sonar(sonarPos);
        SonarBlockEntity stern = sonar(sonarPos.offset(0, 0, 2));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        rightClick(computer);
        rightClick(sonarPos);
        rightClick(computer);
        rightClick(sonarPos.offset(0, 0, 2));
        Minecraft client = Minecraft.getInstance();
        client.tick();
        // Places the controller block so the computer screen can be opened from it, then the sonar
        // settings page is opened through it.
        level.setBlockAndUpdate(computer, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        ComputerSettingsTest.openFromTheComputer(computer, "gui.firecontrolcompat.sonar_settings");
        assertInstanceOf(SonarSettingsScreen.class, client.screen);
        List<EditBox> boxes = client.screen.children().stream()
            .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        List<Button> buttons = client.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        // The first box holds the name and the second the range. The second button moves the edit
        // to the other sonar, as the stern name set afterwards shows.
        boxes.get(0).setValue("Bow");
        boxes.get(1).setValue("99999");
        buttons.get(1).onPress();
        boxes.get(0).setValue("Stern");
        buttons.stream().filter(b -> "gui.done".equals(b.getMessage().key())).findFirst().orElseThrow().onPress();
        tick(1);

        assertInstanceOf(StabilizerControllerScreen.class, client.screen);
        // The range of 99999 reaches the server clamped to 3000. The stern's range is untouched,
        // and the client's list shows both edits after the single tick.
        assertEquals(3000.0, bow.range());
        assertEquals("Bow", bow.name());
        assertEquals("Stern", stern.name(), "the second edit is kept too");
        assertEquals(SonarBlockEntity.DEFAULT_RANGE, stern.range());
        assertEquals(3000.0, SonarSettingsState.entry(0).range());
        assertEquals("Stern", SonarSettingsState.entry(1).name());
    }

    @Test
    void openingTheSettingsAndPressingDoneLeavesFractionalValuesAsTheyWere() {
        SonarBlockEntity bow = sonar(sonarPos);
        // A range of 1234.5 and fractional HUD values test that a screen opened and closed without
        // edits sends them back unchanged rather than rounded.
        bow.applySettings(1234.5, 30, 20, 20, false, 12.4, 56.6, 100, "Bow");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        rightClick(computer);
        rightClick(sonarPos);
        Minecraft client = Minecraft.getInstance();
        client.tick();
        level.setBlockAndUpdate(computer, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        ComputerSettingsTest.openFromTheComputer(computer, "gui.firecontrolcompat.sonar_settings");
        assertInstanceOf(SonarSettingsScreen.class, client.screen);
        client.screen.tick();
        List<Button> buttons = client.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        buttons.stream().filter(b -> "gui.done".equals(b.getMessage().key())).findFirst().orElseThrow().onPress();
        tick(1);

        assertEquals(1234.5, bow.range());
    }

    @Test
    void aSettingsEditForASonarTheComputerDoesNotHaveChangesNothingButStillResyncs() {
        SonarBlockEntity sonar = sonar(sonarPos);
        sonar.bind(computer, null);
        SonarBlockEntity stranger = sonar(sonarPos.offset(3, 0, 0));
        int received = player.receivedPayloads().size();
        // The edit names a sonar three blocks further east that was never bound to this computer.
        // Neither sonar changes, yet exactly one payload comes back, so the client list is resent
        // anyway.
        PacketDistributor.sendToServer(new SonarSettingsPayload(computer, null, sonarPos.offset(3, 0, 0).asLong(), null,
            500, 30, 40, 40, true, 10, 10, 100, "x"));
        game.server.tickServer();
        assertEquals(SonarBlockEntity.DEFAULT_RANGE, stranger.range());
        assertEquals(SonarBlockEntity.DEFAULT_RANGE, sonar.range());
        assertEquals(received + 1, player.receivedPayloads().size());
    }

    // Job 44: the sonar HUD.

    @Test
    void ridingAVehicleOfAComputerWithASonarShowsItsScopeAndLeavingHidesIt() {
        SonarBlockEntity sonar = sonar(sonarPos);
        sonar.bind(computer, null);
        // A half-angle of 180 and a range of 200 let the sweep find the mob 30 blocks east. The
        // HUD becomes active only while the player sits in the bound seat and lasts across the
        // five ticks.
        sonar.applySettings(200, 180, 90, 90, true, 1, 1, 100, "Keel");
        mob(Vec3.atCenterOf(computer.offset(30, 1, 0)));
        sonar.sweepNow();
        seat();
        tick(5);
        assertTrue(SonarHudState.isActive());
        SonarHudState.Panel panel = SonarHudState.panels().get(0);
        assertEquals("Keel", panel.name());
        // Duplicate marks are collapsed so the check is that only mob marks appear, not how many
        // there are.
        assertEquals(List.of(SonarKind.MOB), panel.marks().stream().map(SonarHudState.Mark::kind).distinct().toList());

        player.stopRiding();
        tick(5);
        assertFalse(SonarHudState.isActive());
    }

    // Job 45: sonar-select inputs.

    @Test
    void theEyeSettingsSelectButtonsStoreAKeyAndTheHeldFrequencyForTheComputerMirroredOnItAndSentBack() {
        Minecraft client = Minecraft.getInstance();
        level.setBlockAndUpdate(computer, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        ComputerSettingsTest.openFromTheComputer(computer, "gui.firecontrolcompat.eye_settings");
        press(client, "gui.firecontrolcompat.sonar_key_advanced");
        // After the advanced-key button is pressed, the next key press is stored as "key:"
        // followed by the GLFW code.
        client.screen.keyPressed(GLFW.GLFW_KEY_R, 0, 0);
        // The player holds five sonar items, but the frequency slot stores a stack of one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SonarBlocks.SONAR_ITEM.get(), 5));
        press(client, "gui.firecontrolcompat.sonar_freq_b");
        // Closing the screen and ticking sends the choices, so the server store, the controller's
        // mirror and the client state all agree.
        client.setScreen(null);
        tick(1);
        client.tick();

        SonarSelectInputStore.Input input = SonarSelectInputStore.of(level, controller);
        assertEquals("key:" + GLFW.GLFW_KEY_R, input.key(RemoteControllerCompat.Type.ADVANCED));
        assertEquals(1, input.second().getCount());
        assertEquals("key:" + GLFW.GLFW_KEY_R, SonarSelectInputStore.mirrored(controller).advancedKey());
        assertEquals("key:" + GLFW.GLFW_KEY_R, SonarSelectInputState.advancedKey());
        assertEquals("Sonar", SonarSelectInputState.second());
    }

    private static void press(Minecraft client, String label) {
        client.screen.children().stream().filter(CompatToggleButton.class::isInstance).map(CompatToggleButton.class::cast)
            .filter(b -> label.equals(b.getMessage().key())).findFirst().orElseThrow().onPress();
    }

    @Test
    void aComputerTheIndexDoesNotKnowGetsItsInputsBackFromItsMirrorAndTheIndexWinsOtherwise() {
        // With nothing in the store for this computer, the mirror on the controller supplies its
        // inputs.
        SonarSelectInputStore.mirror(controller, new SonarSelectInputStore.Input(ItemStack.EMPTY, ItemStack.EMPTY,
            "key.mouse.left", "", ""));
        assertEquals("key.mouse.left", SonarSelectInputStore.of(level, controller).normalKey());

        // Once the server has stored its own binding, a later mirror with a different key is
        // ignored and the stored key wins.
        PacketDistributor.sendToServer(new SonarSelectBindPayload(computer, null, SonarSelectBindPayload.SLOT_REMOTE_NORMAL, "key.keyboard.j"));
        game.server.tickServer();
        SonarSelectInputStore.mirror(controller, new SonarSelectInputStore.Input(ItemStack.EMPTY, ItemStack.EMPTY,
            "key.mouse.right", "", ""));
        assertEquals("key.keyboard.j", SonarSelectInputStore.of(level, controller).normalKey());
    }

    // Job 46: the sonar lock key.

    @Test
    void aRisingSignalOnTheBoundLinkFrequencyLocksTheContactOnTheOperatorsSightLine() {
        SonarBlockEntity sonar = sonar(sonarPos);
        sonar.bind(computer, null);
        sonar.applySettings(200, 180, 90, 90, true, 1, 1, 100, "");
        // Of two mobs 40 blocks away, only the one east of the computer lies on the seated
        // player's sight line, so it is the one locked.
        LivingEntity ahead = mob(Vec3.atCenterOf(computer.offset(40, 1, 0)));
        mob(Vec3.atCenterOf(computer.offset(0, 1, 40)));
        sonar.sweepNow();
        seat();
        ItemStack frequency = new ItemStack(SonarBlocks.MANPORTABLE_SONAR_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, frequency);
        // Binding the wireless-first slot takes the held item as the link frequency.
        PacketDistributor.sendToServer(new SonarSelectBindPayload(computer, null, SonarSelectBindPayload.SLOT_WIRELESS_FIRST, ""));
        tick(1);

        // Adding a sender at strength 15 is the rising edge that takes the lock. Setting strength
        // 15 again and updating the network is no new edge, so the lock stays where it was.
        Transmitter lever = new Transmitter(Couple.create(Frequency.of(frequency), Frequency.EMPTY));
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, lever);
        try {
            SonarLockStore.Lock lock = SonarLockStore.of(level, controller);
            assertEquals(ahead.position(), lock.position());
            assertEquals(SonarKind.MOB, lock.kind());
            assertEquals("message.firecontrolcompat.sonar.lock_taken", lastMessage());
            Minecraft.getInstance().tick();
            // One client tick is enough for the HUD to show the lock position.
            assertEquals(ahead.position(), SonarHudState.lock(), "the HUD is refreshed at once");

            lever.strength = 15;
            Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, lever);
            assertEquals(ahead.position(), SonarLockStore.of(level, controller).position(), "a held signal does not press again");
        } finally {
            // The sender is removed from Create's shared link network even when an assertion
            // fails, so it cannot signal into later tests.
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, lever);
        }
    }

    @Test
    void pressingAgainOnTheHeldMarkReleasesItAndASecondSourceOnTheSamePressIsIgnored() {
        SonarBlockEntity sonar = sonar(sonarPos);
        sonar.bind(computer, null);
        sonar.applySettings(200, 180, 90, 90, true, 1, 1, 100, "");
        mob(Vec3.atCenterOf(computer.offset(40, 1, 0)));
        sonar.sweepNow();
        seat();
        BlockPos remote = computer.offset(-2, 0, 0);
        level.setBlockAndUpdate(remote, Blocks.STONE.defaultBlockState());
        placed.add(remote);
        // One stone block is bound as both the remote terminal and the advanced remote terminal,
        // with key L for normal and K for advanced.
        controller.bind(BindingSlot.REMOTE_TERMINAL, BindingRef.of(remote));
        PacketDistributor.sendToServer(new SonarSelectBindPayload(computer, null, SonarSelectBindPayload.SLOT_REMOTE_NORMAL, "key.keyboard.l"));
        PacketDistributor.sendToServer(new SonarSelectBindPayload(computer, null, SonarSelectBindPayload.SLOT_REMOTE_ADVANCED, "key.keyboard.k"));
        controller.bind(BindingSlot.ADVANCED_REMOTE_TERMINAL, BindingRef.of(remote));

        DriveByWireCompat.setSignal(level, remote, "key.keyboard.l", 15);
        tick(1);
        assertEquals("message.firecontrolcompat.sonar.lock_taken", lastMessage());
        // K arriving while L is still held counts as the same press, so the lock stays taken
        // instead of being released.
        DriveByWireCompat.setSignal(level, remote, "key.keyboard.k", 15);
        tick(1);
        assertEquals("message.firecontrolcompat.sonar.lock_taken", lastMessage(), "the same press over the advanced remote");

        DriveByWireCompat.setSignal(level, remote, "key.keyboard.l", 0);
        DriveByWireCompat.setSignal(level, remote, "key.keyboard.k", 0);
        // Both keys go low for six ticks, so the next L press is a new press. On the held mark it
        // releases the lock and clears the store.
        tick(6);
        DriveByWireCompat.setSignal(level, remote, "key.keyboard.l", 15);
        tick(1);
        assertEquals("message.firecontrolcompat.sonar.lock_released", lastMessage());
        assertNull(SonarLockStore.of(level, controller));
        DriveByWireCompat.setSignal(level, remote, "key.keyboard.l", 0);
    }

    /** A redstone link sender on a frequency pair. */
    private final class Transmitter implements IRedstoneLinkable {
        private final Couple<Frequency> key;
        /**
         * Starts at full strength; a test changes it and calls updateNetworkOf to resend.
         */
        int strength = 15;

        Transmitter(Couple<Frequency> key) {
            this.key = key;
        }

        @Override public int getTransmittedStrength() { return strength; }
        @Override public void setReceivedStrength(int power) { }
        /**
         * Not listening, so the sender only transmits and ignores received strength.
         */
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<Frequency> getNetworkKey() { return key; }
        /**
         * Sits five blocks north of the test's computer, which keeps it within that test's area of
         * the level.
         */
        @Override public BlockPos getLocation() { return computer.offset(0, 0, -5); }
    }
}
