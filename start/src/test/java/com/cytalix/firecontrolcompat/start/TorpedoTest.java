/*
 * Tests the acoustic and wire-guided torpedoes in a pool of water laid at each test's own site. It
 * also covers wrench binding of tubes to a stabilizer computer, sonar designation and per-computer
 * torpedo settings. Torpedoes are spawned directly or fired from a mounted torpedo tube
 * contraption, then moved by ticking the server while sonic pulses go out before each tick. The
 * checks read their position, velocity and removal. Hulls are sub-levels of a separate plot level,
 * added to the overworld's container with only a bounding box, and serve as launch platforms and
 * as sonar targets. A computer block entity stands beside the pool for each test, and settings are
 * checked on the server and, after a screen edit, in the client's mirrored copy.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedTorpedoTubeContraption;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.TorpedoTubeBlock;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.TorpedoTubeBlockEntity;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.TorpedoProjectileBlock;
import com.cytalix.firecontrolcompat.SonicPulse;
import com.cytalix.firecontrolcompat.TorpedoSettingsStore;
import com.cytalix.firecontrolcompat.client.TorpedoSettingsScreen;
import com.cytalix.firecontrolcompat.network.TorpedoSettingsPayload;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLockStore;
import com.cytalix.firecontrolcompat.sonar.TorpedoSettingsState;
import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoProjectile;
import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoes;
import com.cytalix.firecontrolcompat.underwater.TorpedoLaunchSettings;
import com.cytalix.firecontrolcompat.underwater.TorpedoTubeBinding;
import com.cytalix.firecontrolcompat.underwater.WireGuidedTorpedoProjectile;
import com.cytalix.firecontrolcompat.underwater.WireGuidedTorpedoes;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.myfirstmod.block.entity.TorpedolauncherheadBlockEntity;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/** Jobs 52 and 54-56: the acoustic and the wire-guided torpedo, tube binding, designation and torpedo settings. */
class TorpedoTest {
    /**
     * TUBE and TUBE_TYPE are built outside the registries. TUBE_TYPE creates tube block entities
     * that the tube helper places straight into the level.
     */
    private static final Block TUBE = new TorpedoTubeBlock(Block.Properties.of());
    private static final BlockEntityType<TorpedoTubeBlockEntity> TUBE_TYPE =
        new BlockEntityType<>((pos, state) -> new TorpedoTubeBlockEntity(null, pos, state), Set.of(TUBE));
    /**
     * The item is registered under the impact fuze id, so a fuze stack saved by id into item data
     * reads back as this same instance.
     */
    private static final Item IMPACT_FUZE = Registry.register(BuiltInRegistries.ITEM,
        ResourceLocation.fromNamespaceAndPath("createbigcannons", "impact_fuze"), new Item(new Item.Properties()));
    /**
     * Shared across the per-test instances, so each test's site starts 1000 blocks further east,
     * from x 60000.
     */
    private static int nextSite;

    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final ServerPlayer player = game.clientPlayer;
    /** The corner of this test's stretch of water, 40 long (east), 30 wide and 4 deep, its surface at y 64. */
    private final BlockPos site = new BlockPos(60000 + 1000 * nextSite++, 60, 60000);
    /**
     * A second level, keyed firecontrolcompat:torpedo_plot, is used only as the plot the hull
     * sub-levels belong to.
     */
    private final ServerLevel plot = new ServerLevel(game.server, ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "torpedo_plot")));
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();
    private final List<SubLevel> hulls = new ArrayList<>();
    private StabilizerControllerBlockEntity controller;

    @BeforeEach
    void sea() {
        // betweenClosed includes both corners, so the water fills x offsets 0 to 40, z offsets 0
        // to 30 and y 60 to 63.
        for (BlockPos pos : BlockPos.betweenClosed(site, site.offset(40, 3, 30))) {
            level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        }
        // The computer goes five west of the corner and five up at y 65, outside the water. Only
        // its block entity is set here.
        BlockPos computer = site.offset(-5, 5, 0);
        controller = new StabilizerControllerBlockEntity(computer, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(controller);
        placed.add(computer);
    }

    @AfterEach
    void clear() {
        // The water box is removed with the same bounds it was filled with.
        for (BlockPos pos : BlockPos.betweenClosed(site, site.offset(40, 3, 30))) {
            level.removeBlock(pos, false);
        }
        placed.forEach(pos -> level.removeBlock(pos, false));
        spawned.forEach(Entity::discard);
        hulls.forEach(SubLevel::markRemoved);
        // Sneaking is reset here because the unlink test turns it on.
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Launches from a small hull, as from a ship: the launch noise comes from the platform. */
    private <T extends AcousticTorpedoProjectile> T launchFromShip(T torpedo, BlockPos from) {
        // A box with no size at the launch point, inflated by 1.5, becomes a 3-block cube centred
        // on it.
        hull(new AABB(Vec3.atCenterOf(from), Vec3.atCenterOf(from)).inflate(1.5));
        return launch(torpedo, from);
    }

    private <T extends AcousticTorpedoProjectile> T launch(T torpedo, BlockPos from) {
        torpedo.setPos(Vec3.atCenterOf(from));
        // shoot with direction (1, 0, 0), speed 0.85 and no inaccuracy sends the torpedo due east
        // at 0.85 blocks a tick.
        torpedo.shoot(1, 0, 0, 0.85F, 0);
        level.addFreshEntity(torpedo);
        spawned.add(torpedo);
        return torpedo;
    }

    /** Game ticks, which run the torpedo's own tick, while it lasts. */
    private void run(Entity torpedo, int ticks, Runnable each) {
        // Each pulse is emitted before the tick that follows it, so the torpedo's own tick hears
        // it. The loop stops early once the torpedo is removed.
        for (int i = 0; i < ticks && !torpedo.isRemoved(); i++) {
            each.run();
            game.server.tickServer();
        }
    }

    private SubLevel hull(AABB box) {
        // Each hull gets a fresh UUID in the plot level and is recorded, so clear() marks it
        // removed.
        SubLevel hull = new SubLevel(UUID.randomUUID(), plot);
        hull.setBoundingBox(new BoundingBox3d(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        SubLevelContainer.getContainer(level).add(hull);
        hulls.add(hull);
        return hull;
    }

    private TorpedoTubeBlockEntity tube(BlockPos pos) {
        TorpedoTubeBlockEntity tube = TUBE_TYPE.create(pos, TUBE.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST));
        level.setBlockEntity(tube);
        placed.add(pos);
        return tube;
    }

    /**
     * Puts a wrench in hand and right-clicks the top of the block. The result counts as true only
     * when the click returns FAIL, which these tests read as the binding having acted; selecting
     * the computer or clicking stone gives false.
     */
    private boolean wrench(BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)) == InteractionResult.FAIL;
    }

    private String lastMessage() {
        // Returns the translation key of the newest message sent to the player.
        return player.receivedMessages().get(player.receivedMessages().size() - 1).key();
    }

    // Job 52: the acoustic torpedo.

    @Test
    void aFiredAcousticTorpedoTurnsTowardTheLoudestNoiseNotTheNearest() {
        BlockPos start = site.offset(2, 2, 10);
        BlockPos round = site.offset(-2, 5, 10);
        // The torpedo block sits above the water at offset (-2, 5, 10). getProjectile turns it
        // into the round that is launched.
        level.setBlockAndUpdate(round, AcousticTorpedoes.ACOUSTIC_TORPEDO.get().defaultBlockState());
        placed.add(round);
        AcousticTorpedoProjectile torpedo = launchFromShip((AcousticTorpedoProjectile) AcousticTorpedoes.ACOUSTIC_TORPEDO.get()
            .getProjectile(level, round, level.getBlockState(round)), start);
        // The gunfire is 30 east and 14 on +z, about 33.1 blocks away; the splash is 8 east and 8
        // on -z, about 11.3 away. Ending more than 3 past the start on +z means the torpedo chose
        // the farther, louder gunfire.
        Vec3 gunfire = Vec3.atCenterOf(start.offset(30, 0, 14));
        Vec3 splash = Vec3.atCenterOf(start.offset(8, 0, -8));
        run(torpedo, 24, () -> {
            SonicPulse.gunfire(level, gunfire);
            level.gameEvent(GameEvent.SPLASH, splash, GameEvent.Context.of(Blocks.WATER.defaultBlockState()));
        });
        assertTrue(torpedo.position().z > start.getZ() + 3, "turned toward the far gunfire: " + torpedo.position());
    }

    @Test
    void aTorpedoIgnoresTheNoiseOfThePlatformItWasLaunchedFrom() {
        BlockPos start = site.offset(2, 2, 10);
        // A hull of ±3 blocks around the launch point is built by hand here, with launch rather
        // than launchFromShip. The splash at offset (1, 0, 2) falls inside it.
        hull(new AABB(Vec3.atCenterOf(start), Vec3.atCenterOf(start)).inflate(3));
        AcousticTorpedoProjectile torpedo = launch(AcousticTorpedoes.ACOUSTIC_TORPEDO_ENTITY.get().create(level), start);
        Vec3 platform = Vec3.atCenterOf(start.offset(1, 0, 2));
        run(torpedo, 16, () -> SonicPulse.splash(level, platform, null));
        // z unchanged to within 1e-6 shows the torpedo never turned toward the platform's
        // splashes.
        assertEquals(start.getZ() + 0.5, torpedo.position().z, 1.0E-6);
    }

    @Test
    void aTorpedoPlacedFromAFuzedItemFiresARoundCarryingThatFuze() {
        CompoundTag fittings = new CompoundTag();
        // The fuze stack is saved under "Fuze" in the torpedo item's custom data. Placing that
        // item puts the torpedo block at round, and the projectile is built from that block.
        fittings.put("Fuze", new ItemStack(IMPACT_FUZE).saveOptional(level.registryAccess()));
        ItemStack item = new ItemStack(AcousticTorpedoes.ACOUSTIC_TORPEDO_ITEM.get());
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(fittings));
        BlockPos round = site.offset(-2, 5, 12);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(round), Direction.UP, round, false));
        placed.add(round);

        AcousticTorpedoProjectile torpedo = (AcousticTorpedoProjectile) AcousticTorpedoes.ACOUSTIC_TORPEDO.get()
            .getProjectile(level, round, level.getBlockState(round));
        assertSame(IMPACT_FUZE, torpedo.getFuze().getItem());
    }

    @Test
    void aTorpedoListensOnlyOnceItIsPastItsActivationDistance() {
        BlockPos start = site.offset(2, 2, 10);
        AcousticTorpedoProjectile torpedo = launchFromShip(AcousticTorpedoes.ACOUSTIC_TORPEDO_ENTITY.get().create(level), start);
        // The settings value 12 is the distance the torpedo must travel before it listens. At the
        // launch speed of 0.85 a tick, the first 12 ticks cover about 10.2 blocks, still short of
        // 12, and the next 12 carry it past.
        torpedo.applyLaunchSettings(new TorpedoLaunchSettings.Values(false, 8, 12));
        Vec3 ahead = Vec3.atCenterOf(start.offset(30, 0, 8));
        run(torpedo, 12, () -> SonicPulse.gunfire(level, ahead));
        assertEquals(start.getZ() + 0.5, torpedo.position().z, 1.0E-6, "within 12 blocks of its launch it keeps on");
        run(torpedo, 12, () -> SonicPulse.gunfire(level, ahead));
        assertTrue(torpedo.position().z > start.getZ() + 1, "armed, it turns: " + torpedo.position());
    }

    @Test
    void anAcousticTorpedoFiredFromATubeOnNoHullDoesNotTurnBackToItsOwnLaunchBang() {
        BlockPos tubePos = site.offset(0, 2, 15);
        TorpedoTubeBlockEntity tube = tube(tubePos);
        MountedTorpedoTubeContraption tubes = new MountedTorpedoTubeContraption();
        // The tube is placed in the level and also added to a contraption whose cannon has no hull
        // beneath it.
        tubes.presentBlockEntities.put(tubePos, tube);
        PitchOrientedContraptionEntity cannon = new PitchOrientedContraptionEntity(null, level);
        cannon.setContraption(tubes);
        // The acoustic round is loaded as a hand-loaded east-facing block, as from its item,
        // before the shot.
        tube.cannonBehavior().loadBlock(((TorpedoProjectileBlock<?>) AcousticTorpedoes.ACOUSTIC_TORPEDO.get()).getHandloadingInfo(
            new ItemStack(AcousticTorpedoes.ACOUSTIC_TORPEDO_ITEM.get()), tubePos, Direction.EAST, level.registryAccess()));
        tubes.fireShot(level, cannon);

        AcousticTorpedoProjectile torpedo = level.getEntitiesOfClass(AcousticTorpedoProjectile.class,
            new AABB(tubePos).inflate(3)).get(0);
        spawned.add(torpedo);
        // A one-element array lets the lambda track the highest y the torpedo reaches.
        double[] top = {torpedo.getY()};
        run(torpedo, 30, () -> top[0] = Math.max(top[0], torpedo.getY()));
        // The water's top layer is y 63, so a peak below 64 means the torpedo never rose out of
        // the water.
        assertTrue(top[0] < 64, "it stays under the surface, heading on east, not up toward its own launch bang: " + top[0]);
    }

    // Job 54: the wire-guided torpedo and designation from the computer.

    @Test
    void firingATubeWiredToAComputerLaysTheWireGuidedTorpedoOnItsSonarLock() {
        BlockPos tubePos = site.offset(0, 2, 20);
        TorpedoTubeBlockEntity tube = tube(tubePos);
        // The first wrench click selects the computer, so the click on the tube that follows links
        // it.
        wrench(controller.getBlockPos());
        assertTrue(wrench(tubePos));
        // The target hull sits 30 east of the tube, inflated by 2. The sonar lock is set on its
        // centre as a BODY contact.
        SubLevel target = hull(new AABB(Vec3.atCenterOf(tubePos.offset(30, 0, 0)), Vec3.atCenterOf(tubePos.offset(30, 0, 0))).inflate(2));
        SonarLockStore.set(level, controller, new SonarLockStore.Lock(Vec3.atCenterOf(tubePos.offset(30, 0, 0)), SonarKind.BODY));

        MountedTorpedoTubeContraption tubes = new MountedTorpedoTubeContraption();
        tubes.presentBlockEntities.put(tubePos, tube);
        PitchOrientedContraptionEntity cannon = new PitchOrientedContraptionEntity(null, level);
        cannon.setContraption(tubes);
        tube.cannonBehavior().loadBlock(((TorpedoProjectileBlock<?>) WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO.get()).getHandloadingInfo(new ItemStack(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ITEM.get()),
            tubePos, Direction.EAST, level.registryAccess()));
        tubes.fireShot(level, cannon);

        WireGuidedTorpedoProjectile torpedo = level.getEntitiesOfClass(WireGuidedTorpedoProjectile.class,
            new AABB(tubePos).inflate(3)).get(0);
        spawned.add(torpedo);
        assertTrue(torpedo.designated());
        // The tube is empty after firing, since its block state is now air.
        assertTrue(tube.cannonBehavior().block().state().isAir(), "the round left the tube");
        // The hull's box moves to 28 to 32 east and 2 to 6 on -z of the tube. Ending on -z of the
        // tube shows the torpedo follows the hull rather than the first lock point.
        target.setBoundingBox(new BoundingBox3d(tubePos.getX() + 28, 60, tubePos.getZ() - 6, tubePos.getX() + 32, 64, tubePos.getZ() - 2));
        run(torpedo, 30, () -> { });
        assertTrue(torpedo.position().z < tubePos.getZ(), "it follows the locked hull as it moves: " + torpedo.position());
    }

    @Test
    void aDesignatedWireGuidedTorpedoNeverScuttlesInSilence() {
        WireGuidedTorpedoProjectile torpedo = launch(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ENTITY.get().create(level), site.offset(2, 2, 15));
        // Designated on a fixed point 28 blocks east with a null first argument, the torpedo must
        // last 150 ticks with no noise at all.
        torpedo.designate(null, Vec3.atCenterOf(site.offset(30, 2, 15)));
        run(torpedo, 150, () -> { });
        assertFalse(torpedo.isRemoved());
    }

    @Test
    void anUndesignatedWireGuidedTorpedoWithNothingOnTheWireScuttlesAfterItsAcquireWindow() {
        WireGuidedTorpedoProjectile torpedo = launch(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ENTITY.get().create(level), site.offset(2, 2, 15));
        // The gunfire comes 12 blocks behind the launch point and does not count as something on
        // the wire. The torpedo lives through 40 ticks and is gone within 4 more, so its window
        // closes between ticks 41 and 44.
        Vec3 behind = Vec3.atCenterOf(site.offset(-10, 2, 15));
        run(torpedo, 40, () -> SonicPulse.gunfire(level, behind));
        assertFalse(torpedo.isRemoved());
        run(torpedo, 4, () -> { });
        assertTrue(torpedo.isRemoved());
    }

    @Test
    void aWireGuidedTorpedoTakesTheSourceOnItsLineAndScuttlesWhenItFallsSilent() {
        BlockPos start = site.offset(2, 2, 5);
        WireGuidedTorpedoProjectile torpedo = launch(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ENTITY.get().create(level), start);
        // Seen from the start, the on-line source is about 3.6 degrees off the axis (atan 1/16).
        // The off-line one is about 38.7 degrees off (atan 12/15).
        Vec3 onLine = Vec3.atCenterOf(start.offset(16, 0, 1));
        Vec3 offLine = Vec3.atCenterOf(start.offset(15, 0, 12));
        run(torpedo, 2, () -> {
            SonicPulse.gunfire(level, onLine);
            SonicPulse.gunfire(level, offLine);
        });
        run(torpedo, 10, () -> { });
        // The torpedo starts at z + 0.5 and the on-line source's centre is at z + 1.5. A positive
        // z velocity that still stays under z + 2 means it turned a little toward that source, not
        // toward the one 12 blocks off the line.
        assertTrue(torpedo.getDeltaMovement().z > 0 && torpedo.position().z < start.getZ() + 2,
            "on to the source on its line, not the one off it: " + torpedo.position());
        // Counting the 10 ticks above, this gives 150 ticks of silence after the last pulse.
        run(torpedo, 140, () -> { });
        assertTrue(torpedo.isRemoved(), "silent for over 100 ticks");
    }

    // Job 55: tube binding.

    @Test
    void aWrenchLinksATorpedoTubeToTheComputerClickedBeforeAndSneakingUnlinksIt() {
        BlockPos tubePos = site.offset(0, 6, 25);
        TorpedoTubeBlockEntity tube = tube(tubePos);
        // The click on the computer only selects it and is not reported as FAIL.
        assertFalse(wrench(controller.getBlockPos()));
        assertTrue(wrench(tubePos));
        assertEquals("message.firecontrolcompat.torpedo.connected", lastMessage());
        assertSame(controller, TorpedoTubeBinding.controller(tube));

        // Sneaking turns the next wrench click on the linked tube into an unlink.
        player.setShiftKeyDown(true);
        assertTrue(wrench(tubePos));
        assertEquals("message.firecontrolcompat.torpedo.cleared", lastMessage());
        assertNull(TorpedoTubeBinding.controller(tube));
    }

    @Test
    void aMianbaoLauncherHeadIsATubeButOtherBlocksAreLeftToTheirOwnUse() {
        BlockPos head = site.offset(0, 6, 28);
        // setBlockAndUpdate gives the launcher head its own block entity, which the binding then
        // attaches to.
        level.setBlockAndUpdate(head, MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERHEAD.get().defaultBlockState());
        placed.add(head);
        wrench(controller.getBlockPos());
        assertTrue(wrench(head));
        assertSame(controller, TorpedoTubeBinding.controller(level.getBlockEntity(head)));
        assertTrue(level.getBlockEntity(head) instanceof TorpedolauncherheadBlockEntity);

        BlockPos stone = site.offset(2, 6, 28);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        placed.add(stone);
        // A wrench on plain stone is left to the block's normal handling, so no FAIL comes back.
        assertFalse(wrench(stone));
    }

    // Job 56: torpedo settings per computer.

    @Test
    void theTorpedoPageStoresTheComputersSettingsWhichItsTorpedoesAreLaunchedWith() {
        // sea() placed only the block entity. Setting the computer block here lets the screen open
        // from it.
        level.setBlockAndUpdate(controller.getBlockPos(), StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        Minecraft client = Minecraft.getInstance();
        ComputerSettingsTest.openFromTheComputer(controller.getBlockPos(), "gui.firecontrolcompat.sonar_settings");
        // The sonar settings screen opens first, and its torpedo page button leads to the torpedo
        // settings screen.
        client.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
            .filter(b -> "gui.firecontrolcompat.torpedo_page".equals(b.getMessage().key())).findFirst().orElseThrow().onPress();
        assertInstanceOf(TorpedoSettingsScreen.class, client.screen);
        List<Button> buttons = client.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        // The first button turns hold-depth on, as the later check for true confirms.
        buttons.get(0).onPress();
        List<EditBox> boxes = client.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        boxes.get(0).setValue("12");
        // The depth stays 12 after this, so the box does not take 99.
        boxes.get(0).setValue("99");
        // The second box holds the third setting, here 300.
        boxes.get(1).setValue("300");
        buttons.stream().filter(b -> "gui.done".equals(b.getMessage().key())).findFirst().orElseThrow().onPress();
        // The server tick applies the payload that Done sent. The client tick then picks up the
        // mirrored copy checked in the last assertion.
        game.server.tickServer();
        client.tick();

        // The server, the client screen state and the client mirror must all agree on (true, 12,
        // 300).
        assertEquals(new TorpedoLaunchSettings.Values(true, 12, 300), TorpedoLaunchSettings.forController(level, controller));
        assertTrue(TorpedoSettingsState.holdDepth());
        assertEquals(12.0, TorpedoSettingsState.depth());
        assertEquals(new TorpedoSettingsStore.Entry(true, 12, 300), TorpedoSettingsStore.mirrored(controller));
    }

    @Test
    void theServerClampsTorpedoSettingsAndTubesOfNoComputerUseTheDefaults() {
        // The payload asks for 999 and -5, which the server clamps to 64 and 0.
        PacketDistributor.sendToServer(new TorpedoSettingsPayload(controller.getBlockPos(), null, false, 999, -5));
        game.server.tickServer();
        assertEquals(new TorpedoLaunchSettings.Values(false, 64, 0), TorpedoLaunchSettings.forController(level, controller));
        // A tube never linked to a computer is given TorpedoLaunchSettings.plain().
        assertEquals(TorpedoLaunchSettings.plain(), TorpedoLaunchSettings.forTube(level, tube(site.offset(0, 6, 2))));
    }
}
