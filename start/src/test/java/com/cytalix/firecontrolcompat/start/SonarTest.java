/*
 * Tests for the sonar block, the manportable sonar, the scanner and the sonar blueprint mapper,
 * run against a booted game server. Each test either places blocks with a simulated player or puts
 * them straight into the overworld. It then drives scans by ticking the server or by calling
 * sweepNow, and checks the contacts, chat keys, drops or saved tags that come back. The placed and
 * spawned lists are shared by the helpers and emptied into the world by clear() after each test,
 * so anything a test builds must be recorded there.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.SonicPulse;
import com.cytalix.firecontrolcompat.compat.copycats.SilencerBlocks;
import com.cytalix.firecontrolcompat.sonar.ManportableSonarBlockEntity;
import com.cytalix.firecontrolcompat.sonar.SonarBlockEntity;
import com.cytalix.firecontrolcompat.sonar.SonarBlocks;
import com.cytalix.firecontrolcompat.sonar.SonarCandidates;
import com.cytalix.firecontrolcompat.sonar.SonarContact;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLog;
import com.cytalix.firecontrolcompat.sonar.SonarScanner;
import com.hooya.stabilizedturret.network.BindingSessionPayload;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 41, 42 and 47: the sonar block, the manportable sonar and sonar bindings in blueprints. */
class SonarTest {
    /**
     * JUnit 5 makes a new instance for each test method by default, so these fields are set up
     * again before every test.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();

    /**
     * Removes every position recorded in placed and discards every recorded entity; blocks a test
     * never adds to placed are left in the level.
     */
    @AfterEach
    void clear() {
        placed.forEach(pos -> level.removeBlock(pos, false));
        spawned.forEach(Entity::discard);
    }

    /**
     * Minecraft yaw 0 looks south and 90 looks west; the placement tests use this to predict the
     * block's FACING.
     */
    private ServerPlayer player(Vec3 at, float yRot) {
        ServerPlayer player = game.server.addPlayer("Sonarman", level, at);
        player.setYRot(yRot);
        spawned.add(player);
        return player;
    }

    /** The player uses the item on the top of a stone block under pos, looking along yRot. */
    private BlockState placeAs(ServerPlayer player, BlockPos pos, ItemStack item) {
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        placed.add(pos.below());
        placed.add(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        click(player, pos.below());
        return level.getBlockState(pos);
    }

    /**
     * Simulates a right click on the upper face of pos, aiming at the block's centre, with
     * whatever the player holds in the main hand.
     */
    private void click(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * A bare living entity stands in as the target for MOB contacts; it is registered in spawned
     * so that clear() discards it.
     */
    private LivingEntity mob(Vec3 at) {
        LivingEntity mob = new LivingEntity(EntityType.PLAYER, level) {
        };
        mob.setPos(at);
        level.addFreshEntity(mob);
        spawned.add(mob);
        return mob;
    }

    /**
     * Returns the newest chat message after the click, so the block must answer with a message;
     * with none, get(-1) throws.
     */
    private Component use(BlockPos pos, ServerPlayer player) {
        click(player, pos);
        return player.receivedMessages().get(player.receivedMessages().size() - 1);
    }

    /**
     * Always ticks at least once, then keeps ticking until game time is a multiple of period: from
     * time 7 with period 10 it runs 3 ticks, and from time 10 it runs on to 20.
     */
    private void tickTo(int period) {
        do {
            game.server.tickServer();
        } while (level.getGameTime() % period != 0);
    }

    /**
     * Keeps the scanner's order, so assertions on the list also check order and duplicates.
     */
    private static List<SonarKind> kinds(List<SonarContact> contacts) {
        return contacts.stream().map(SonarContact::kind).toList();
    }

    @Test
    void aPlacedSonarFacesThePlayerReportsItsBindingAndPingsWhatIsInItsCone() {
        // With yaw 90 the player looks west, and it stands 10 blocks east of pos, so the placed
        // sonar is expected to face east, back toward the player.
        ServerPlayer placer = player(new Vec3(-19990, 60, -20000), 90.0F);
        BlockPos pos = new BlockPos(-20000, 60, -20000);
        assertEquals(Direction.EAST, placeAs(placer, pos, new ItemStack(SonarBlocks.SONAR_ITEM.get()))
            .getValue(HorizontalDirectionalBlock.FACING));
        SonarBlockEntity sonar = assertInstanceOf(SonarBlockEntity.class, level.getBlockEntity(pos));
        placer.setPos(new Vec3(-19990, 460, -20000));
        assertEquals("message.firecontrolcompat.sonar.status_unbound", use(pos, placer).key());

        // Binding to any position changes the status key from unbound to bound; the controller
        // position need not hold a block.
        sonar.bind(new BlockPos(-20003, 60, -20000), null);
        assertEquals("message.firecontrolcompat.sonar.status_bound", use(pos, placer).key());
        // The argument order follows the drop test below: the first argument is read back as
        // range(), the fifth as activeMode() and the last as name().
        sonar.applySettings(200, 60, 90, 90, true, 1, 1, 100, "Bow");
        // 50 blocks east, in front of the east-facing sonar and inside range 200; the second mob
        // is 50 blocks west, behind it.
        LivingEntity ahead = mob(new Vec3(-19950.5, 60, -19999.5));
        mob(new Vec3(-20050.5, 60, -19999.5));
        // Only the MOB contacts are compared, so other kinds the sweep may report do not affect
        // the test.
        tickTo(10);
        assertEquals(List.of(ahead.position()), sonar.contacts().stream()
            .filter(c -> c.kind() == SonarKind.MOB).map(SonarContact::position).toList());
        // The dish's forward vector is the unit vector of the EAST facing.
        assertEquals(new Vec3(1, 0, 0), sonar.dishForward());
    }

    @Test
    void gunfireOnTheSonarsOwnHullIsNotHeardThoughAWaterPulseFirstTookItsEightBlockCell() {
        // The hull's plot is a separate level, while the hull's bounding box is given in overworld
        // coordinates.
        ServerLevel plot = new ServerLevel(game.server, ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "sonar_plot")));
        SubLevel own = new SubLevel(UUID.randomUUID(), plot);
        own.setBoundingBox(new BoundingBox3d(-20004, 58, -23044, -20001, 62, -23041));
        SubLevelContainer.getContainer(level).add(own);
        // finally marks the hull removed even when an assertion fails, so it does not stay in the
        // overworld's container.
        try {
            // Both points lie in the same 8-block cell; only the second is inside the hull.
            SonarLog.record(level, new Vec3(-20007.5, 60, -23047.5), SonarKind.MACHINE, null);
            SonarLog.record(level, new Vec3(-20002.5, 60, -23042.5), SonarKind.GUNFIRE, null);
            // The set of excluded ids holds the hull's id; the test expects this to drop the
            // gunfire inside it while the machine entry from the same cell is still returned.
            List<SonarContact> heard = SonarScanner.scan(level, new Object(), new Vec3(-20000.5, 60, -23000.5),
                new Vec3(1, 0, 0), 100, 180, 90, 90, false, Set.of(own.getUniqueId()), List.of());
            assertEquals(List.of(SonarKind.MACHINE), kinds(heard));
        } finally {
            own.markRemoved();
        }
    }

    @Test
    void listeningAMobShowsOnlyOnceItHasMovedAndAHullOfTheSonarsOwnIsNeverHeard() {
        // Put directly into the level, the block keeps its default facing, and sweepNow runs a
        // scan without ticking the server.
        BlockPos pos = new BlockPos(-20000, 60, -21000);
        level.setBlockAndUpdate(pos, SonarBlocks.SONAR.get().defaultBlockState());
        placed.add(pos);
        SonarBlockEntity sonar = (SonarBlockEntity) level.getBlockEntity(pos);
        sonar.applySettings(200, 180, 90, 90, false, 1, 1, 100, "");
        // The mob is about 50 blocks from the sonar, and the settings are passive listening with
        // range 200.
        LivingEntity mob = mob(new Vec3(-20000.5, 60, -21050.5));
        sonar.sweepNow();
        assertEquals(List.of(), kinds(sonar.contacts()), "a first sighting is not a movement");
        // A shift of 0.2 blocks is enough to count as movement between two sweeps.
        mob.setPos(mob.position().add(0.2, 0, 0));
        sonar.sweepNow();
        assertEquals(List.of(SonarKind.MOB), kinds(sonar.contacts()));
        sonar.sweepNow();
        assertEquals(List.of(), kinds(sonar.contacts()), "standing still again");
    }

    @Test
    void passiveListeningLosesGunfireBehindASilencerButAnActivePingOnlyLosesReach() {
        BlockPos pos = new BlockPos(-20000, 60, -22000);
        level.setBlockAndUpdate(pos, SonarBlocks.SONAR.get().defaultBlockState());
        placed.add(pos);
        SonarBlockEntity sonar = (SonarBlockEntity) level.getBlockEntity(pos);
        // Passive listening with range 100; the shot lies about 40 blocks south of the sonar's
        // centre.
        sonar.applySettings(100, 180, 90, 90, false, 1, 1, 100, "");
        Vec3 shot = new Vec3(-19999.5, 60.5, -22039.5);
        SonicPulse.gunfire(level, shot);
        sonar.sweepNow();
        assertEquals(List.of(SonarKind.GUNFIRE), kinds(sonar.contacts()));

        // The silencer board sits 20 blocks south, on the straight line between the sonar and the
        // shot.
        BlockPos wall = new BlockPos(-20000, 60, -22020);
        level.setBlockAndUpdate(wall, SilencerBlocks.SILENCER_BOARD.get().defaultBlockState());
        placed.add(wall);
        sonar.sweepNow();
        assertEquals(List.of(), kinds(sonar.contacts()));
        sonar.applySettings(100, 180, 90, 90, true, 1, 1, 100, "");
        sonar.sweepNow();
        assertEquals(List.of(), kinds(sonar.contacts()), "two wall samples leave a quarter of 100: short of 40");
        // 170 / 4 = 42.5, which is at least the roughly 40 blocks to the shot, while 100 / 4 = 25
        // falls short.
        sonar.applySettings(170, 180, 90, 90, true, 1, 1, 100, "");
        sonar.sweepNow();
        assertEquals(List.of(SonarKind.GUNFIRE), kinds(sonar.contacts()), "a quarter of 170 reaches 40");
    }

    @Test
    void theBrokenSonarDropsItselfKeepingItsSettingsAndBindingWhichPlacingItRestoresAtTheSameOffset() {
        BlockPos pos = new BlockPos(-20000, 60, -23000);
        level.setBlockAndUpdate(pos, SonarBlocks.SONAR.get().defaultBlockState());
        SonarBlockEntity sonar = (SonarBlockEntity) level.getBlockEntity(pos);
        sonar.bind(pos.offset(2, 0, -3), null);
        sonar.applySettings(800, 30, 20, 10, true, 5, 6, 120, "Keel");

        // The block is broken through the player's game mode, so it goes through the normal drop
        // path rather than a plain removal.
        player(Vec3.atCenterOf(pos.above()), 0.0F).gameMode.destroyBlock(pos);
        // Only item entities inside the broken block's own box are counted, and they go into
        // spawned so clear() discards them.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos));
        spawned.addAll(drops);
        assertEquals(1, drops.size());
        ItemStack item = drops.get(0).getItem();
        assertEquals(SonarBlocks.SONAR_ITEM.get(), item.getItem());

        BlockPos there = new BlockPos(-19900, 70, -23000);
        // The player stands two blocks north with yaw 0, aiming at the stone under there.
        placeAs(player(Vec3.atCenterOf(there.offset(0, 0, -2)), 0.0F), there, item);
        SonarBlockEntity again = (SonarBlockEntity) level.getBlockEntity(there);
        // The binding is kept as an offset from the sonar: the controller was at (-19998, 60,
        // -23003) and comes back at (-19898, 70, -23003), that is (2, 0, -3) from the new
        // position.
        assertEquals(there.offset(2, 0, -3), again.controllerPos());
        assertEquals(800, again.range());
        assertEquals("Keel", again.name());
        assertTrue(again.activeMode());
    }

    @Test
    void aBindingSessionIsOfferedTheNearSonarsThatItDoesNotListYet() {
        // Near is 50 blocks from the controller, listed is 40 and far is 100.
        BlockPos controller = new BlockPos(-20000, 60, -24000);
        BlockPos near = new BlockPos(-19950, 60, -24000);
        BlockPos listed = new BlockPos(-19960, 60, -24000);
        BlockPos far = new BlockPos(-19900, 60, -24000);
        for (BlockPos pos : List.of(near, listed, far)) {
            level.setBlockAndUpdate(pos, SonarBlocks.SONAR.get().defaultBlockState());
            placed.add(pos);
        }
        ((SonarBlockEntity) level.getBlockEntity(near)).bind(controller, null);
        List<BindingSessionPayload.Candidate> session = List.of(new BindingSessionPayload.Candidate(listed, null, false));
        // Only new entries come back: listed is left out even though it is closer, far is not
        // offered, and near, the sonar bound to this controller, carries true.
        assertEquals(List.of(new BindingSessionPayload.Candidate(near, null, true)),
            SonarCandidates.add(level, controller, session));
    }

    @Test
    void theManportableSonarListensAlongItsFacingAndReportsItsMarksToClients() {
        // Yaw 0 looks south and the player stands 10 blocks south of pos, so the manportable sonar
        // is expected to face north.
        ServerPlayer placer = player(new Vec3(-20000, 60, -25490), 0.0F);
        BlockPos pos = new BlockPos(-20000, 60, -25500);
        assertEquals(Direction.NORTH, placeAs(placer, pos, new ItemStack(SonarBlocks.MANPORTABLE_SONAR_ITEM.get()))
            .getValue(HorizontalDirectionalBlock.FACING));
        ManportableSonarBlockEntity sonar = (ManportableSonarBlockEntity) level.getBlockEntity(pos);
        assertEquals("message.firecontrolcompat.sonar.manportable_quiet", use(pos, placer).key());

        // The loop ends one tick before game time plus this position-derived phase becomes a
        // multiple of 60. The single tick after the two shots is therefore that tick, which the
        // test expects the manportable sonar to listen on.
        long phase = Math.floorMod(pos.asLong(), 60L);
        while ((level.getGameTime() + 1 + phase) % 60 != 0) game.server.tickServer();
        // One shot lies 30 blocks north, ahead of the sonar, and the other 30 blocks south, behind
        // it.
        SonicPulse.gunfire(level, new Vec3(-19999.5, 60.5, -25530.5));
        SonicPulse.gunfire(level, new Vec3(-19999.5, 60.5, -25470.5));
        game.server.tickServer();
        assertEquals(List.of(SonarKind.GUNFIRE), kinds(sonar.contacts()), "the shot behind it is not heard");
        Component marks = use(pos, placer);
        assertEquals("message.firecontrolcompat.sonar.manportable_marks", marks.key());
        // The first message argument is the number of contacts, here the single shot ahead.
        assertEquals(1, marks.args()[0]);

        // Loading the update packet's tag into a fresh block entity checks that the contacts
        // survive the trip to the client.
        ClientboundBlockEntityDataPacket packet = (ClientboundBlockEntityDataPacket) sonar.getUpdatePacket();
        ManportableSonarBlockEntity onClient = new ManportableSonarBlockEntity(pos, level.getBlockState(pos));
        onClient.loadWithComponents(packet.getTag(), level.registryAccess());
        assertEquals(sonar.contacts(), onClient.contacts());
    }

    @Test
    void aBlueprintCarriesTheSonarsBindingToThePrintedControllerOrNoneWithoutIt() {
        // The mapper is looked up by the sonar's block entity type, the same one the save and load
        // calls below act on.
        SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(SonarBlocks.SONAR_BE.get());
        BlockPos pos = new BlockPos(-20000, 60, -26600);
        BlockPos controller = pos.offset(0, 0, 4);
        level.setBlockAndUpdate(pos, SonarBlocks.SONAR.get().defaultBlockState());
        placed.add(pos);
        SonarBlockEntity sonar = (SonarBlockEntity) level.getBlockEntity(pos);
        sonar.bind(controller, null);
        CompoundTag saved = sonar.saveWithoutMetadata(level.registryAccess());
        // The save context maps only the controller's world position to block (1, 0, 5) in
        // sub-level 3, and reports the sonar at local (1, 0, 1); both differ by the same (0, 0, 4)
        // as in the world.
        CompoundTag blueprint = mapper.save(new BlueprintBlockSaveContext() {
            @Override
            public Optional<BlueprintBlockRef> blockRef(BlockPos worldPos) {
                return worldPos.equals(controller) ? Optional.of(new BlueprintBlockRef(3, new BlockPos(1, 0, 5)))
                    : Optional.empty();
            }

            @Override
            public BlockPos localPos() {
                return new BlockPos(1, 0, 1);
            }
        }, saved);
        // The saved blueprint no longer holds the absolute controller position; it keeps only the
        // reference to the blueprint block.
        assertFalse(blueprint.contains("ControllerPos"));

        BlockPos printedController = new BlockPos(-19800, 64, -26596);
        // copy() keeps the original tag for the second print, whatever the first print does to the
        // tag it is given.
        SonarBlockEntity printed = print(mapper, blueprint.copy(), new BlockPos(-19800, 64, -26600), printedController);
        assertEquals(printedController, printed.controllerPos());
        assertTrue(printed.isBoundTo(printedController, null));
        // With no controller printed, mapBlock returns null for the reference and the printed
        // sonar is left unbound.
        assertFalse(print(mapper, blueprint, new BlockPos(-19700, 64, -26600), null).isBound(), "printed without it");
    }

    /** Prints the blueprint's sonar at "at" and its controller (block 3:(1,0,5)) at controller, or nowhere if null. */
    private SonarBlockEntity print(SableBlueprintBlockMapper mapper, CompoundTag blueprint, BlockPos at, BlockPos controller) {
        // Only reference 3:(1, 0, 5) resolves, to the given controller or null; the storage
        // position is the print position, the sub-level id is 3, and the session returns null for
        // every id.
        BlueprintBlockPlaceContext print = new BlueprintBlockPlaceContext() {
            @Override
            public BlockPos mapBlock(BlueprintBlockRef ref) {
                return ref.equals(new BlueprintBlockRef(3, new BlockPos(1, 0, 5))) ? controller : null;
            }

            @Override
            public BlockPos storagePos() {
                return at;
            }

            @Override
            public int blueprintSubLevelId() {
                return 3;
            }

            @Override
            public BlueprintPlaceSession session() {
                return id -> null;
            }
        };
        // Order of steps: the mapper first sees the raw tag, then the block is placed and reads
        // that tag, and only then does afterLoadBlockEntity see the loaded entity to restore the
        // binding.
        mapper.beforeLoadBlockEntity(print, blueprint);
        level.setBlockAndUpdate(at, SonarBlocks.SONAR.get().defaultBlockState());
        placed.add(at);
        SonarBlockEntity printed = (SonarBlockEntity) level.getBlockEntity(at);
        printed.loadWithComponents(blueprint, level.registryAccess());
        mapper.afterLoadBlockEntity(print, printed, blueprint);
        return printed;
    }
}
