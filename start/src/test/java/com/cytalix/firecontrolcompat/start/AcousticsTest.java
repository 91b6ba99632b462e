/*
 * Tests sonar logging end to end on one shared client-dist boot. Each test creates sounds, blocks,
 * entities or hulls in the overworld, ticks the server and filters SonarLog.recent to an exact
 * position to see which SonarKind, if any, was logged. Tests work in separate x ranges between
 * about 4000 and 4200, and positions must match within 1e-6, so one test's pulses never match
 * another's. clear undoes the recorded blocks, hulls and entities after every test. The silencer
 * tests also call SilencerShield directly to check muffling, line crossings and echo reach.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.copycatsplus.copycats.CCCustomModels;
import com.copycatsplus.copycats.content.copycat.board.CopycatMultiBoardModelCore;
import com.cytalix.firecontrolcompat.SilencerShield;
import com.cytalix.firecontrolcompat.SilencerSupport;
import com.cytalix.firecontrolcompat.SonicPulse;
import com.cytalix.firecontrolcompat.compat.copycats.SilencerBlockEntity;
import com.cytalix.firecontrolcompat.compat.cbcbigcannon.CbcBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.copycats.SilencerBlocks;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLog;
import com.cytalix.firecontrolcompat.sonar.SonarPulse;
import com.simibubi.create.content.kinetics.steamEngine.PoweredShaftBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 48-51: world sounds, machine and munition noise, hull splashes and silencer tiles. */
class AcousticsTest {
    /**
     * An air block context, so game events can be posted without a source entity.
     */
    private static final GameEvent.Context AIR = GameEvent.Context.of(Blocks.AIR.defaultBlockState());
    /**
     * A block and block entity type built here rather than taken from a registry, giving the tests
     * a ticking PoweredShaftBlockEntity.
     */
    private static final Block SHAFT = new EngineShaft();
    private static final BlockEntityType<PoweredShaftBlockEntity> SHAFT_TYPE =
        new BlockEntityType<>((pos, state) -> new PoweredShaftBlockEntity(null, pos, state), Set.of(SHAFT));

    /**
     * boot returns the same Start every time; JUnit makes a new test instance per test, so these
     * fields are rebuilt while the server stays shared.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /** The level a test hull's own blocks stand in. */
    private final ServerLevel plot = new ServerLevel(game.server, ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "acoustics_plot")));
    /**
     * Records what each test adds, so clear can undo it.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<SubLevel> hulls = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void clear() {
        // Undoes blocks, then hulls, then entities; a position recorded without a block being
        // placed there, as in the tiling test, is cleared too.
        placed.forEach(pos -> level.removeBlock(pos, false));
        hulls.forEach(SubLevel::markRemoved);
        spawned.forEach(Entity::discard);
    }

    /** A steam engine's shaft, whose block entity ticks with the level as Create's do. */
    private static final class EngineShaft extends Block implements EntityBlock {
        EngineShaft() {
            super(Block.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return SHAFT_TYPE.create(pos, state);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // The double cast adapts a ticker for PoweredShaftBlockEntity to the generic
            // signature; it is returned for any type passed in, so it holds only with SHAFT_TYPE.
            return (BlockEntityTicker<T>) (BlockEntityTicker<PoweredShaftBlockEntity>) (l, pos, s, engine) -> engine.tick();
        }
    }

    private <T extends Entity> T fire(EntityType<T> type, Vec3 at, Vec3 velocity) {
        // Creates the entity, sets its position and velocity, adds it to the level and records it
        // for discarding.
        T round = type.create(level);
        round.setPos(at);
        round.setDeltaMovement(velocity);
        level.addFreshEntity(round);
        spawned.add(round);
        return round;
    }

    private void place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        placed.add(pos);
    }

    private SubLevel hull(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Each hull gets a fresh random id; its blocks live in plot, while its bounding box sits
        // in the overworld's SubLevelContainer.
        SubLevel hull = new SubLevel(UUID.randomUUID(), plot);
        hull.setBoundingBox(new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ));
        SubLevelContainer.getContainer(level).add(hull);
        hulls.add(hull);
        return hull;
    }

    /** The kinds of sonar pulse logged this tick at the position. */
    private List<SonarKind> heardAt(Vec3 at) {
        // Pulses are matched to the exact point within 1e-6, so a pulse logged elsewhere in the
        // same tick never counts.
        return SonarLog.recent(level, 0, 768).stream()
            .filter(p -> p.position().distanceTo(at) < 1.0E-6).map(SonarLog.Pulse::kind).toList();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) game.server.tickServer();
    }

    // Job 48: world sounds reach the sonar log; silencers mute them.

    @Test
    void anExplosionInTheWorldIsLoggedAsGunfireAndFootstepsAreNot() {
        // The explosion must be logged as GUNFIRE at its exact point, while a step ten blocks away
        // logs nothing.
        Vec3 blast = new Vec3(4000.5, 60, 4000.5);
        Vec3 step = new Vec3(4010.5, 60, 4000.5);
        level.gameEvent(GameEvent.EXPLODE, blast, AIR);
        level.gameEvent(GameEvent.STEP, step, AIR);
        assertEquals(List.of(SonarKind.GUNFIRE), heardAt(blast));
        assertEquals(List.of(), heardAt(step));
    }

    @Test
    void aWorldSoundNextToASilencerIsCancelledAndNotLogged() {
        // The board sits at 4020,60,4000 and the event is about one block away in x, inside the
        // muffled cube, so posting it must cancel the event and log nothing.
        place(new BlockPos(4020, 60, 4000), SilencerBlocks.SILENCER_BOARD.get());
        Vec3 at = new Vec3(4021.5, 60.5, 4000.5);
        VanillaGameEvent event = new VanillaGameEvent(level, GameEvent.SPLASH, at, AIR);
        NeoForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled());
        assertEquals(List.of(), heardAt(at));
    }

    @Test
    void theSameSoundInOneCellIsLoggedOncePerTenTicks() {
        // Both points fall in the block cell 4030,60,4000, so the second splash is dropped; after
        // ten ticks the same cell must log again.
        Vec3 first = new Vec3(4030.2, 60, 4000.2);
        Vec3 sameCell = new Vec3(4030.6, 60, 4000.6);
        level.gameEvent(GameEvent.SPLASH, first, AIR);
        level.gameEvent(GameEvent.SPLASH, sameCell, AIR);
        assertEquals(List.of(SonarKind.WORLD), heardAt(first));
        assertEquals(List.of(), heardAt(sameCell));
        tick(10);
        level.gameEvent(GameEvent.SPLASH, sameCell, AIR);
        assertEquals(List.of(SonarKind.WORLD), heardAt(sameCell));
    }

    @Test
    void aSonarHearsNeitherItsOwnPingNorTheModsOwnGameEventsAsWorldSounds() {
        Vec3 dish = new Vec3(4040.5, 60.5, 4000.5);
        // The ping itself logs nothing here, and once it has been checked, isOwn reports false for
        // the same point.
        SonarPulse.ping(level, dish, Blocks.AIR.defaultBlockState());
        assertEquals(List.of(), heardAt(dish));
        assertFalse(SonarPulse.isOwn(level, dish), "the ping is recognised once, then forgotten");

        Vec3 shot = new Vec3(4050.5, 60.5, 4000.5);
        // The list must hold exactly one GUNFIRE, with no WORLD entry added at the same point.
        SonicPulse.gunfire(level, shot);
        assertEquals(List.of(SonarKind.GUNFIRE), heardAt(shot), "logged by SonicPulse only, not again as a world sound");
    }

    // Job 49: machines, vehicles and munitions make noise (each through the tick its mixin hooks).

    @Test
    void aRunningSteamEnginePulsesOnTheSharedTenTickBeatAndAStoppedOneIsQuiet() {
        BlockPos pos = new BlockPos(4060, 60, 4000);
        place(pos, SHAFT);
        PoweredShaftBlockEntity engine = (PoweredShaftBlockEntity) level.getBlockEntity(pos);
        // Nonzero efficiency and speed make the engine count as running.
        engine.engineEfficiency = 0.5F;
        engine.setSpeed(16.0F);
        Vec3 centre = Vec3.atCenterOf(pos);
        while ((level.getGameTime() + 1) % 10 != 0) tick(1);
        tick(1);
        assertEquals(List.of(SonarKind.MACHINE), heardAt(centre));
        tick(1);
        assertEquals(List.of(), heardAt(centre), "off the beat");
        engine.setSpeed(0.0F);
        // Nine more ticks reach the next multiple of ten with speed zero, for example 31 to 40,
        // and nothing may be logged.
        tick(9);
        assertEquals(List.of(), heardAt(centre), "a stopped engine is quiet");
    }

    @Test
    void aPackMissileIsGunfireOnItsFirstTickThenTorpedoInWaterOrMissileInAirEachThrottled() {
        BlockPos pool = new BlockPos(4070, 60, 4000);
        // Three water blocks along x keep the round submerged for its first ticks at 0.3 blocks
        // per tick.
        for (int x = 0; x < 3; x++) place(pool.offset(x, 0, 0), Blocks.WATER);
        Entity round = fire(MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get(), Vec3.atCenterOf(pool), new Vec3(0.3, 0, 0));
        // The test expects each pulse at the position the round held before that tick, so
        // positions are read before each tick.
        Vec3 launched = round.position();
        tick(1);
        assertEquals(List.of(SonarKind.GUNFIRE), heardAt(launched));
        Vec3 running = round.position();
        tick(1);
        assertEquals(List.of(SonarKind.TORPEDO), heardAt(running));
        Vec3 later = round.position();
        tick(1);
        assertEquals(List.of(), heardAt(later), "a run pulses at most once per ten ticks");

        // A second missile at y 80, away from the pool, must log MISSILE on its second tick.
        Entity missile = fire(MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get(), new Vec3(4080.5, 80, 4000.5), new Vec3(1, 0, 0));
        tick(1);
        Vec3 flying = missile.position();
        tick(1);
        assertEquals(List.of(SonarKind.MISSILE), heardAt(flying));
    }

    @Test
    void aShellSoundsOnceOnItsFirstTicksAndSnapsToTheHullItWasFiredFrom() {
        // The hull spans x 4090 to 4110 and the muzzle is one block outside at 4111; the shell's
        // GUNFIRE is expected at the hull's centre, not at the muzzle.
        SubLevel ship = hull(4090, 58, 3990, 4110, 66, 4010);
        Vec3 muzzle = new Vec3(4111, 62, 4000);
        fire(CbcBigCannonCompat.EMP_SHELL_ENTITY.get(), muzzle, new Vec3(1, 0, 0));
        Vec3 centre = ship.boundingBox().toMojang().getCenter();
        tick(1);
        assertEquals(List.of(SonarKind.GUNFIRE), heardAt(centre));
        assertEquals(List.of(), heardAt(muzzle));
        tick(1);
        assertEquals(List.of(), heardAt(centre), "once per shell");
    }

    @Test
    void aShotFiredNextToASilencerIsNotLogged() {
        // The layer at 4120,60,4000 must muffle the shot one block away, while the shot ten blocks
        // along z is outside its cube and must log GUNFIRE.
        place(new BlockPos(4120, 60, 4000), SilencerBlocks.SILENCER_LAYER.get());
        Vec3 muffled = new Vec3(4121.5, 61.5, 4000.5);
        Vec3 open = new Vec3(4121.5, 61.5, 4010.5);
        fire(CbcBigCannonCompat.EMP_SHELL_ENTITY.get(), muffled, new Vec3(1, 0, 0));
        fire(CbcBigCannonCompat.EMP_SHELL_ENTITY.get(), open, new Vec3(1, 0, 0));
        tick(1);
        assertEquals(List.of(), heardAt(muffled));
        assertEquals(List.of(SonarKind.GUNFIRE), heardAt(open));
    }

    // Job 50: hulls moving in water splash.

    @Test
    void aHullMovingInWaterSplashesAndOneAtRestDoesNot() {
        // Water runs from x 4129 to 4133, so the boat is still over water after it moves.
        for (int x = 4129; x <= 4133; x++) place(new BlockPos(x, 60, 4000), Blocks.WATER);
        SubLevel boat = hull(4129, 60, 3999, 4132, 62, 4002);
        tick(1);
        // Shifting the box 0.5 in x between two ticks is the motion; the splash is expected at the
        // new centre.
        boat.setBoundingBox(new BoundingBox3d(4129.5, 60, 3999, 4132.5, 62, 4002));
        tick(1);
        Vec3 moved = boat.boundingBox().toMojang().getCenter();
        assertEquals(List.of(SonarKind.BODY), heardAt(moved));
        // Eleven ticks with the box unchanged, then a query with 10 in place of 0 must still find
        // nothing at that centre.
        tick(11);
        assertEquals(List.of(), SonarLog.recent(level, 10, 768).stream()
            .filter(p -> p.position().distanceTo(moved) < 1.0E-6).toList(), "at rest it stays quiet");
    }

    @Test
    void aHullStoppingHardAsItMeetsTheWaterSplashesThoughItBarelyMoves() {
        place(new BlockPos(4140, 60, 4000), Blocks.WATER);
        // The box bottom goes from 61.06 to 60.76 with no splash, then to 60.74, a move of just
        // 0.02 that must splash after the earlier 0.3 drop.
        SubLevel boat = hull(4139, 61.06, 3999, 4142, 63.06, 4002);
        tick(1);
        boat.setBoundingBox(new BoundingBox3d(4139, 60.76, 3999, 4142, 62.76, 4002));
        tick(1);
        assertEquals(List.of(), heardAt(boat.boundingBox().toMojang().getCenter()), "still above the water");
        boat.setBoundingBox(new BoundingBox3d(4139, 60.74, 3999, 4142, 62.74, 4002));
        tick(1);
        assertEquals(List.of(SonarKind.BODY), heardAt(boat.boundingBox().toMojang().getCenter()));
    }

    // Job 51: silencer tiles take any block's look and mute what is near or behind them.

    @Test
    void withCopycatsTheThreeSilencerTilesAreRegisteredWithTheirEntitiesModelsAndTabItems() {
        // Each of the three ids must exist as both a block and an item in the mod's namespace.
        for (String id : List.of("silencer_board", "silencer_layer", "silencer_half_layer")) {
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", id);
            assertTrue(BuiltInRegistries.BLOCK.containsKey(name), id);
            assertTrue(BuiltInRegistries.ITEM.containsKey(name), id);
        }
        List<Item> tab = new ArrayList<>();
        SilencerSupport.acceptTabItems(tab::add);
        assertEquals(List.of(SilencerBlocks.SILENCER_BOARD_ITEM.get(), SilencerBlocks.SILENCER_LAYER_ITEM.get(),
            SilencerBlocks.SILENCER_HALF_LAYER_ITEM.get()), tab);
        assertInstanceOf(CopycatMultiBoardModelCore.class, CCCustomModels.modelOf(SilencerBlocks.SILENCER_BOARD.get()).get());

        BlockPos pos = new BlockPos(4150, 60, 4000);
        place(pos.below(), Blocks.STONE);
        // pos is recorded without a block being placed, so clear also removes the tile that
        // useItemOn puts there.
        placed.add(pos);
        ServerPlayer tiler = game.server.addPlayer("Tiler", level, Vec3.atCenterOf(pos.offset(0, 0, -2)));
        tiler.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SilencerBlocks.SILENCER_HALF_LAYER_ITEM.get()));
        // Clicking the top face of the stone below places the half layer at pos, which must then
        // hold a SilencerBlockEntity.
        tiler.gameMode.useItemOn(tiler, level, tiler.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        // The player is discarded straight away, because it is not in spawned.
        tiler.discard();
        assertInstanceOf(SilencerBlockEntity.class, level.getBlockEntity(pos));
        assertTrue(SilencerShield.isTile(level.getBlockState(pos)));
        assertFalse(SilencerShield.isTile(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void aSilencerMufflesOnlyTheCubeAroundIt() {
        place(new BlockPos(4160, 60, 4000), SilencerBlocks.SILENCER_BOARD.get());
        // The board at 4160,60,4000 must muffle 4161.9,61.9,4001.9, just under two blocks out on
        // each axis, but not 4162.1 on x.
        assertTrue(SilencerShield.muffled(level, new Vec3(4161.9, 61.9, 4001.9)));
        assertFalse(SilencerShield.muffled(level, new Vec3(4162.1, 60.5, 4000.5)));
    }

    @Test
    void eachSilencerSampleOnTheLineHalvesAnEchoDownToAnEighth() {
        Vec3 from = new Vec3(4170.5, 60.5, 4000.5);
        Vec3 to = new Vec3(4180.5, 60.5, 4000.5);
        // With no tile on the line there are no crossings, and the echo keeps its full reach of
        // 1.0.
        assertEquals(0, SilencerShield.crossings(level, from, to));
        assertEquals(1.0, SilencerShield.echoReach(level, from, to));
        place(new BlockPos(4175, 60, 4000), SilencerBlocks.SILENCER_BOARD.get());
        assertEquals(2, SilencerShield.crossings(level, from, to), "two half-block samples fall in the tile");
        // The tile gives two samples, so the reach halves twice, from 1.0 to 0.25.
        assertEquals(0.25, SilencerShield.echoReach(level, from, to));
        place(new BlockPos(4177, 60, 4000), SilencerBlocks.SILENCER_BOARD.get());
        // A second tile adds more samples, but the reach stops at its floor of 0.125.
        assertEquals(0.125, SilencerShield.echoReach(level, from, to));
    }

    @Test
    void tilesInsideAHullAreLeftToTheHullsOwnPass() {
        place(new BlockPos(4195, 60, 4000), SilencerBlocks.SILENCER_BOARD.get());
        Vec3 from = new Vec3(4190.5, 60.5, 4000.5);
        Vec3 to = new Vec3(4200.5, 60.5, 4000.5);
        assertEquals(2, SilencerShield.crossings(level, from, to));
        // Once the hull's box covers the tile, the world check must leave it to the hull, whose
        // plot has no tile there, so crossings drop to 0.
        hull(4194, 59, 3999, 4197, 62, 4002);
        assertEquals(0, SilencerShield.crossings(level, from, to), "the hull has no tiles of its own here");
    }

}
