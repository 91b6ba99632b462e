/*
 * Tests how a booted client-side game links the fire-control computer with Vestalihy launchers and
 * rounds. It covers the steering packets the client sends while riding, handing a tube to a
 * computer with the connector item, and the computer's counting, aiming, firing and guidance of
 * it. The connector and the entity types are registered once in static fields so that every test
 * can create them. The helpers place computers, players and entities and push an undo step onto
 * cleanup for each one. clear runs those steps after each test, releases the held keys and
 * dismounts the client player, so no input or ride carries into the next test. Packet tests take
 * the received count before acting and compare only what arrives after it.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.VestalihyBridge;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.mojang.blaze3d.platform.InputConstants;
import com.vestalihy.client.Keybinds;
import com.vestalihy.entity.MalytkaEntity;
import com.vestalihy.entity.MalytkaLauncherEntity;
import com.vestalihy.entity.PturEntity;
import com.vestalihy.entity.TubusEntity;
import com.vestalihy.network.MalyutkaSteerPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VestalihyTest {
    /** Vestalihy's optics connector: a sneaking click with it still goes to the computer, which forgets it there. */
    private static final Item CONNECTOR = Registry.register(BuiltInRegistries.ITEM, vestalihy("optics_connector"),
        new Item(new Item.Properties()) {
            @Override
            public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
                // Returning true lets a sneaking click still reach the clicked block's own use
                // handling. sneakingClearsTheRememberedComputerSoNothingIsBound relies on this to
                // reach the computer while sneaking.
                return true;
            }
        });
    private static final EntityType<TubusEntity> TUBUS = type("tubus", TubusEntity::new);
    private static final EntityType<MalytkaLauncherEntity> MALYTKA_LAUNCHER = type("malytka_launcher", MalytkaLauncherEntity::new);
    private static final EntityType<MalytkaEntity> MALYTKA = type("malytka", MalytkaEntity::new);
    private static final EntityType<PturEntity> PTUR = type("ptur", PturEntity::new);
    /**
     * A second type made from the same PturEntity factory under its own id; it is used only to
     * check that the type test accepts it too.
     */
    private static final EntityType<PturEntity> TOW = type("tow", PturEntity::new);
    /**
     * A raw key code pressed and released through InputConstants in the steering tests and
     * released again in clear.
     */
    private static final int PAD_UP = 328;

    /**
     * Each test instance boots its own client-side game, and the level and client fields below are
     * read from it at construction.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final Minecraft client = Minecraft.getInstance();
    /**
     * Undo steps added by the helpers; clear runs them in the order they were added.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @AfterEach
    void clear() {
        // Removes every block, block entity and entity the test placed before the key state is
        // reset.
        cleanup.forEach(Runnable::run);
        Keybinds.CONTROL_LEFT.setDown(false);
        InputConstants.setKeyDown(PAD_UP, false);
        // onFootNothingIsSent expects the client player not to be riding, so any ride left by a
        // steering test is ended here and settled by one client tick.
        client.player.stopRiding();
        client.tick();
    }

    private static ResourceLocation vestalihy(String path) {
        return ResourceLocation.fromNamespaceAndPath("vestalihy", path);
    }

    private static <T extends Entity> EntityType<T> type(String path, EntityType.EntityFactory<T> factory) {
        // Every type is registered under the vestalihy namespace, and the path is passed to the
        // type as well.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, vestalihy(path), new EntityType<>(factory, path));
    }

    private StabilizerControllerBlockEntity computer(BlockPos at) {
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        // Only the block entity is set here. It is removed again on cleanup so that computers from
        // earlier tests do not stay in the level.
        level.setBlockEntity(computer);
        cleanup.add(() -> level.removeBlockEntity(at));
        return computer;
    }

    private ServerPlayer gunner() {
        ServerPlayer player = game.server.addPlayer("Gunner", level, new Vec3(200, 65, 200));
        // The connector goes in the main hand because use() and interact() both act with the
        // main-hand item.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CONNECTOR));
        cleanup.add(player::discard);
        return player;
    }

    /** The entity standing on a stone block at x, 64, z. */
    private <T extends Entity> T standing(EntityType<T> type, int x, int z) {
        BlockPos ground = new BlockPos(x, 64, z);
        // The stone gives the entity ground. Its position, one block below the entity's feet, is
        // the position later passed to BindingRef.capture and launcherAt to name the launcher; for
        // example, a tube at 310, 300 is named by 310, 64, 300.
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        T entity = type.create(level);
        // The entity is centred on the block, so a call with x 310 puts it at 310.5, 65.
        entity.setPos(x + 0.5, 65, z + 0.5);
        level.addFreshEntity(entity);
        cleanup.add(() -> level.removeBlock(ground, false));
        cleanup.add(entity::discard);
        return entity;
    }

    private static String lastMessage(ServerPlayer player) {
        // Reads the newest chat message. On an empty list the index is -1 and get throws, so only
        // call this after an action that replies.
        return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
    }

    /** The player right-clicks the block with what they hold. */
    private void use(ServerPlayer player, BlockPos pos) {
        // The click goes through the server game-mode path on the block's top face at its centre,
        // so the item's sneak bypass and the block's use handling both apply.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** With the connector: the computer, then the tube. */
    private void bind(ServerPlayer player, BlockPos computer, TubusEntity tube) {
        // The order matters: clicking the computer records it for the player, and clicking the
        // tube afterwards hands the tube to that recorded computer.
        use(player, computer);
        tube.interact(player, InteractionHand.MAIN_HAND);
    }

    private List<MalyutkaSteerPacket> steering() {
        return MalyutkaSteerPacket.receivedFrom(game.clientPlayer);
    }

    @Test
    void heldSteerKeysReachTheServerWhileRidingAndTheReleaseIsSentOnce() {
        // An open screen stops keypad steering, as the next test shows, so any screen is closed
        // first.
        client.setScreen(null);
        // Riding an anonymous entity is enough for steering to be sent, while onFootNothingIsSent
        // shows that nothing is sent on foot.
        client.player.startRiding(new Entity(null, client.level) { }, true);
        Keybinds.CONTROL_LEFT.setDown(true);
        InputConstants.setKeyDown(PAD_UP, true);
        int before = steering().size();
        // With both keys held, each client tick sends one packet, so these two ticks give two
        // identical packets once the server has ticked.
        client.tick();
        client.tick();
        game.server.tickServer();
        assertEquals(List.of(new MalyutkaSteerPacket(true, false, true, false),
            new MalyutkaSteerPacket(true, false, true, false)), steering().subList(before, steering().size()));

        Keybinds.CONTROL_LEFT.setDown(false);
        InputConstants.setKeyDown(PAD_UP, false);
        // After the release, two more ticks add only one packet. The all-false release is sent
        // once and nothing follows, so the count grows to before + 3 and index before + 2 holds
        // the release.
        client.tick();
        client.tick();
        game.server.tickServer();
        assertEquals(before + 3, steering().size());
        assertEquals(new MalyutkaSteerPacket(false, false, false, false), steering().get(before + 2));
    }

    @Test
    void theKeypadSteersNothingWhileAScreenIsOpen() {
        client.player.startRiding(new Entity(null, client.level) { }, true);
        // The screen is opened after mounting, so only the open screen can explain why nothing is
        // sent.
        client.setScreen(new Screen(Component.empty()) { });
        InputConstants.setKeyDown(PAD_UP, true);
        int before = steering().size();
        client.tick();
        game.server.tickServer();
        // The screen is closed before the assertion so that it is not left open, because clear
        // does not close screens.
        client.setScreen(null);
        assertEquals(before, steering().size());
    }

    @Test
    void onFootNothingIsSent() {
        // There is no startRiding here, so the held key is pressed on foot.
        Keybinds.CONTROL_LEFT.setDown(true);
        int before = steering().size();
        client.tick();
        game.server.tickServer();
        assertEquals(before, steering().size());
    }

    @Test
    void theConnectorHandsATubeToTheComputerWhichThenCountsAimsAndFiresIt() {
        BlockPos at = new BlockPos(300, 64, 300);
        StabilizerControllerBlockEntity computer = computer(at);
        ServerPlayer player = gunner();
        TubusEntity tube = standing(TUBUS, 310, 300);
        // A yaw of -90 faces +x, which is why the launcher direction is expected to be (1, 0, 0).
        tube.setYRot(-90);
        // Loading gives exactly one round, so the ammo count starts at 1.
        tube.setLoaded(true);

        use(player, at);
        // The chat reply confirms that the computer was recorded; the tube is not bound until the
        // next click.
        assertEquals("已记录火控计算机 [AAA]，再对导弹右键就能把发射器交给它", lastMessage(player));
        tube.interact(player, InteractionHand.MAIN_HAND);

        // The launcher is named by the stone block under the tube, at 310, 64, 300.
        BindingRef ref = BindingRef.capture(level, new BlockPos(310, 64, 300));
        assertEquals(List.of(ref), computer.getMissileLaunchers());
        assertEquals("发射器已交给火控计算机 [AAA]，发射和制导由它接手（已绑定 1 具）", lastMessage(player));
        assertEquals(1, MianbaoMissileCompat.getAmmoCount(level, ref));
        // The tube stands at 310.5, 65, 300.5, and the muzzle is expected 0.9 above that, at
        // 310.5, 65.9, 300.5.
        assertEquals(0, MianbaoMissileCompat.getLauncherMuzzlePosition(level, ref).distanceTo(new Vec3(310.5, 65.9, 300.5)), 1e-6);
        assertEquals(new Vec3(1, 0, 0), MianbaoMissileCompat.getLauncherDirection(level, ref));
        // Firing uses up the single round: the count drops to 0 and a second fireOne returns
        // false.
        assertTrue(MianbaoMissileCompat.fireOne(level, ref));
        assertEquals(0, MianbaoMissileCompat.getAmmoCount(level, ref));
        assertFalse(MianbaoMissileCompat.fireOne(level, ref));
    }

    @Test
    void aFireControlledPturIsSpedUpAndTurnedAlongItsCourseWhileANativeOneIsLeftAlone() {
        PturEntity guided = flying(true);
        PturEntity plain = flying(false);
        // One server tick: the guided round goes from 0.5 to 0.62 along x and is turned to yaw -90
        // to face that course, while the plain round keeps 0.5 and yaw 0.
        game.server.tickServer();

        assertEquals(0, guided.getDeltaMovement().distanceTo(new Vec3(0.62, 0, 0)), 1e-9);
        assertEquals(-90, guided.getYRot(), 1e-4);
        assertEquals(new Vec3(0.5, 0, 0), plain.getDeltaMovement());
        assertEquals(0, plain.getYRot());
    }

    private PturEntity flying(boolean fireControl) {
        PturEntity round = PTUR.create(level);
        // Both rounds start high in the air at y 100 with the same motion of 0.5 along x.
        round.setPos(300, 100, 400);
        round.setDeltaMovement(0.5, 0, 0);
        // This persistent-data flag is the only difference between the guided round and the plain
        // one.
        round.getPersistentData().putBoolean("CreateFireControlGuided", fireControl);
        level.addFreshEntity(round);
        cleanup.add(round::discard);
        return round;
    }

    @Test
    void sneakingClearsTheRememberedComputerSoNothingIsBound() {
        BlockPos at = new BlockPos(300, 64, 320);
        StabilizerControllerBlockEntity computer = computer(at);
        ServerPlayer player = gunner();
        TubusEntity tube = standing(TUBUS, 310, 320);

        use(player, at);
        // The second click on the same computer is made while sneaking, which clears the record
        // instead of setting it again.
        player.setShiftKeyDown(true);
        use(player, at);
        assertEquals("已清除记录的火控计算机", lastMessage(player));
        // With no computer recorded, clicking the tube only gets the no-computer reply and binds
        // nothing.
        tube.interact(player, InteractionHand.MAIN_HAND);

        assertEquals("还没有记录火控计算机：先用光学连接器右键一台火控计算机，再右键导弹", lastMessage(player));
        assertTrue(computer.getMissileLaunchers().isEmpty());
    }

    @Test
    void aTubeBelongsToOneComputerAtATime() {
        StabilizerControllerBlockEntity first = computer(new BlockPos(300, 64, 340));
        StabilizerControllerBlockEntity second = computer(new BlockPos(302, 64, 340));
        ServerPlayer player = gunner();
        TubusEntity tube = standing(TUBUS, 310, 340);

        bind(player, first.getBlockPos(), tube);
        // Binding the same tube again moves it: the first computer's list ends up empty and only
        // the second computer holds it.
        bind(player, second.getBlockPos(), tube);

        assertTrue(first.getMissileLaunchers().isEmpty());
        assertEquals(List.of(BindingRef.capture(level, new BlockPos(310, 64, 340))), second.getMissileLaunchers());
    }

    @Test
    void theTubeThatRemembersTheBlockAnswersForItOverANearerOne() {
        computer(new BlockPos(300, 64, 360));
        ServerPlayer player = gunner();
        TubusEntity bound = standing(TUBUS, 310, 360);
        bind(player, new BlockPos(300, 64, 360), bound);
        // The bound tube is moved six blocks away from its block at 310. The nearer tube stands on
        // the next block and is then set directly above 310 at y 66.
        bound.setPos(316.5, 65, 360.5);
        TubusEntity nearer = standing(TUBUS, 311, 360);
        nearer.setPos(310.5, 66, 360.5);

        // launcherAt still returns the bound tube rather than the closer one, because the tube
        // that remembers the block wins over distance.
        assertSame(bound, VestalihyBridge.launcherAt(level, new BlockPos(310, 64, 360)));
    }

    @Test
    void onlyTheOperatorOfTheComputerHoldingTheLauncherSteersItsRounds() {
        StabilizerControllerBlockEntity computer = computer(new BlockPos(300, 64, 380));
        ServerPlayer player = gunner();
        MalytkaLauncherEntity launcher = standing(MALYTKA_LAUNCHER, 310, 380);
        use(player, computer.getBlockPos());
        launcher.interact(player, InteractionHand.MAIN_HAND);
        MalytkaEntity round = standing(MALYTKA, 311, 380);
        MalytkaEntity stray = standing(MALYTKA, 320, 380);
        launcher.setLoaded(true);
        // The launcher was loaded so that this launch succeeds; the round at 311 is the one
        // expected to be in its charge.
        assertTrue(launcher.launch());

        // Guidance needs a seated operator on the computer: before setSeatedMissileOperator the
        // player is not guiding the round, and afterwards they are.
        assertFalse(round.isGuidedBy(player));
        computer.setSeatedMissileOperator(player);
        assertTrue(round.isGuidedBy(player));
        // The stray round at 320 stays unguided, and so does the same round for any player other
        // than the seated operator.
        assertFalse(stray.isGuidedBy(player));
        ServerPlayer other = game.server.addPlayer("Other", level, Vec3.ZERO);
        cleanup.add(other::discard);
        assertFalse(round.isGuidedBy(other));
    }

    @Test
    void onlyVestalihysPturAndTowRoundsCountAsGuidedMissilesForTheComputer() {
        // PTUR and TOW count as guided missiles and types, while MALYTKA and the player type do
        // not.
        assertTrue(MianbaoMissileCompat.isGuidedMissile(PTUR.create(level)));
        assertTrue(MianbaoMissileCompat.isGuidedMissileType(TOW));
        assertFalse(MianbaoMissileCompat.isGuidedMissile(MALYTKA.create(level)));
        assertFalse(MianbaoMissileCompat.isGuidedMissileType(EntityType.PLAYER));
    }
}
