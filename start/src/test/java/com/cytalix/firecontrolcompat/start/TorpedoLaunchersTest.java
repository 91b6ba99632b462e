/*
 * Drives torpedo launchers built from another mod's blocks and procedures. These are the
 * three-block launcher loaded by hand and fired along its tube, the air-dropped torpedo rack,
 * visual-guided rounds loaded into a mounted torpedo tube contraption, and the decoy fired from
 * the grenade launcher. Each test builds at its own far-off site. It calls the blocks' reload and
 * fire procedures directly or right-clicks as the player, then checks block swaps, the persistent
 * data the blocks keep, the held item count and the entities spawned. After each test, the placed
 * blocks are removed, the spawned entities and any others near the site are discarded, and the
 * player's hand is emptied.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cainiao1053.cbcmoreshells.cannon_control.contraption.MountedTorpedoTubeContraption;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.TorpedoTubeBlock;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.TorpedoTubeBlockEntity;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.breeches.quick_firing_breech.TorpQuickfiringBreechBlock;
import com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.breeches.quick_firing_breech.TorpQuickfiringBreechBlockEntity;
import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarLog;
import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoProjectile;
import com.cytalix.firecontrolcompat.underwater.AcousticTorpedoes;
import com.cytalix.firecontrolcompat.underwater.AirdroppedAcousticTorpedoProjectile;
import com.cytalix.firecontrolcompat.underwater.AirdroppedTorpedoRack;
import com.cytalix.firecontrolcompat.underwater.TorpedoDecoy;
import com.cytalix.firecontrolcompat.underwater.TorpedoDecoyEntity;
import com.cytalix.firecontrolcompat.underwater.WireGuidedTorpedoProjectile;
import com.cytalix.firecontrolcompat.underwater.WireGuidedTorpedoes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.mcreator.myfirstmod.entity.HighexplosivevisualguidedtorpedotansheEntity;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems;
import net.mcreator.myfirstmod.procedures.AntimangrenadeFireProcedure;
import net.mcreator.myfirstmod.procedures.High_explosive_visual_guided_torpedo_goProcedure;
import net.mcreator.myfirstmod.procedures.Torpedo_launcher_fireProcedure;
import net.mcreator.myfirstmod.procedures.Torpedo_launcher_reloadProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.multiloader.NetworkPlatform;

/** Jobs 53, 57-59: the air-dropped torpedo rack, the Mianbao torpedo launcher, visual rounds and the decoy. */
class TorpedoLaunchersTest {
    /**
     * The tube and breech blocks are built from plain properties for use inside contraptions, not
     * placed in the level. TUBE_TYPE creates block entities for TUBE only, and the tube helper
     * further down uses it.
     */
    private static final Block TUBE = new TorpedoTubeBlock(Block.Properties.of());
    private static final Block BREECH = new TorpQuickfiringBreechBlock(Block.Properties.of());
    private static final BlockEntityType<TorpedoTubeBlockEntity> TUBE_TYPE =
        new BlockEntityType<>((pos, state) -> new TorpedoTubeBlockEntity(null, pos, state), Set.of(TUBE));
    /**
     * The static counter is shared across instances. JUnit makes a new instance for each test, so
     * each site lies 1000 blocks further east than the one before, starting at x 70000, and one
     * test's leftovers stay clear of the next.
     */
    private static int nextSite;

    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final ServerPlayer player = game.clientPlayer;
    private final BlockPos site = new BlockPos(70000 + 1000 * nextSite++, 64, 70000);
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void clear() {
        // Blocks go first, then tracked entities, then every non-player entity within 64 blocks of
        // the site's box. The procedures spawn projectiles that spawned never records, so the last
        // sweep catches them.
        placed.forEach(pos -> level.removeBlock(pos, false));
        spawned.forEach(Entity::discard);
        level.getEntitiesOfClass(Entity.class, new AABB(site).inflate(64), e -> e != player).forEach(Entity::discard);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Places the block's default state, turned east when it has a horizontal facing, and records
     * the position for cleanup. The returned state is the one the launcher procedures are handed.
     */
    private BlockState place(BlockPos pos, Block block) {
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            state = state.setValue(HorizontalDirectionalBlock.FACING, Direction.EAST);
        }
        level.setBlockAndUpdate(pos, state);
        placed.add(pos);
        return state;
    }

    private void hold(Item item, int count) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    private <T extends Entity> List<T> near(Class<T> type, BlockPos pos) {
        return level.getEntitiesOfClass(type, new AABB(pos).inflate(4));
    }

    /**
     * Reads RACK, then looks the block up by path in the mianbaos_modernwarfare namespace of the
     * block registry.
     */
    private static Block mianbao(String path) {
        MianbaosModernwarfareModBlocks.RACK.get();
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path));
    }

    /** The player right-clicks the block with what they hold. */
    private void use(BlockPos pos) {
        // The hit lands on the centre of the block's top face, as a right-click with whatever is
        // in the main hand.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * The launcher head keeps its load as an "ammo" string in its persistent data. getString
     * returns "" for a missing key, and the tests read that as an empty tube.
     */
    private String ammo(BlockPos head) {
        return level.getBlockEntity(head).getPersistentData().getString("ammo");
    }

    // Job 57: the Mianbao torpedo launcher.

    @Test
    void theMianbaoLauncherLoadsAnAcousticTorpedoByHandAndFiresItAlongTheTube() {
        BlockPos head = site;
        // The head plus the two tail blocks west of it form a whole tube facing east.
        BlockState state = place(head, MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERHEAD.get());
        place(head.offset(-1, 0, 0), MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERTAIL.get());
        place(head.offset(-2, 0, 0), MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERTAIL.get());
        hold(AcousticTorpedoes.ACOUSTIC_TORPEDO_ITEM.get(), 1);

        // The reload takes the round from the player's main hand. The stored code "FCAT" marks an
        // acoustic torpedo, and the single held item is used up.
        Torpedo_launcher_reloadProcedure.execute(level, head.getX(), head.getY(), head.getZ(), state, player);
        assertEquals("FCAT", ammo(head));
        assertTrue(player.getMainHandItem().isEmpty());
        // Fires whatever the head's ammo string names.
        Torpedo_launcher_fireProcedure.execute(level, head.getX(), head.getY(), head.getZ(), state);

        AcousticTorpedoProjectile torpedo = near(AcousticTorpedoProjectile.class, head).get(0);
        // The round appears at the centre of the block east of the head. It moves at speed 2.0,
        // and x above 1.99 leaves at most about 0.2 of that (the square root of 4 - 1.99²) for the
        // other axes.
        assertEquals(Vec3.atCenterOf(head.offset(1, 0, 0)), torpedo.position());
        assertEquals(2.0, torpedo.getDeltaMovement().length(), 1.0E-6);
        assertTrue(torpedo.getDeltaMovement().x > 1.99);
        // Firing clears the stored load back to empty.
        assertEquals("", ammo(head));
    }

    @Test
    void aLauncherLoadsOnlyWhenItsTubeIsWholeAndEmptyAndAWireGuidedRoundFiresAsOne() {
        BlockPos head = site;
        BlockState state = place(head, MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERHEAD.get());
        place(head.offset(-1, 0, 0), MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERTAIL.get());
        hold(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ITEM.get(), 2);
        // With only one tail behind the head, this reload neither stores a round nor takes the
        // item.
        Torpedo_launcher_reloadProcedure.execute(level, head.getX(), head.getY(), head.getZ(), state, player);
        assertEquals("", ammo(head), "one tail block is not a tube");

        place(head.offset(-2, 0, 0), MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERTAIL.get());
        Torpedo_launcher_reloadProcedure.execute(level, head.getX(), head.getY(), head.getZ(), state, player);
        // The second reload on the now-loaded head must leave the hand alone: two items were held
        // and one remains.
        Torpedo_launcher_reloadProcedure.execute(level, head.getX(), head.getY(), head.getZ(), state, player);
        // "FCWT" is the code stored for a wire-guided round.
        assertEquals("FCWT", ammo(head));
        assertEquals(1, player.getMainHandItem().getCount(), "a loaded tube takes no second round");
        Torpedo_launcher_fireProcedure.execute(level, head.getX(), head.getY(), head.getZ(), state);
        // The shot spawns exactly one wire-guided projectile, however many items the player held.
        assertEquals(1, near(WireGuidedTorpedoProjectile.class, head).size());
    }

    // Job 53: the air-dropped torpedo rack.

    @Test
    void anAirDroppedTorpedoHungOnAnEmptyRackDropsFromItWithItsLoaderAsOwner() {
        BlockPos rack = site;
        place(rack, MianbaosModernwarfareModBlocks.RACK.get());
        hold(AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO_ITEM.get(), 1);
        // Right-clicking the empty rack with the air-dropped torpedo loads it.
        use(rack);
        assertTrue(player.getMainHandItem().isEmpty());
        // Loading swaps the empty rack block for the loaded rack block, sets LOADED_KEY in its
        // persistent data, and keeps the east facing that place() gave.
        assertSame(MianbaosModernwarfareModBlocks.HIGHEXPLOSIVEVISUALGUIDEDTORPEDORACK.get(), level.getBlockState(rack).getBlock());
        assertTrue(level.getBlockEntity(rack).getPersistentData().getBoolean(AirdroppedTorpedoRack.LOADED_KEY));
        assertEquals(Direction.EAST, level.getBlockState(rack).getValue(HorizontalDirectionalBlock.FACING));

        High_explosive_visual_guided_torpedo_goProcedure.execute(level, rack.getX(), rack.getY(), rack.getZ());
        AirdroppedAcousticTorpedoProjectile torpedo = near(AirdroppedAcousticTorpedoProjectile.class, rack).get(0);
        // For a rack at (x, y, z) facing east, the torpedo appears at (x + 1.1, y - 2, z + 0.5),
        // two blocks below, and the player who loaded it becomes its owner.
        assertEquals(new Vec3(rack.getX() + 1.1, rack.getY() - 2, rack.getZ() + 0.5), torpedo.position());
        assertSame(player, torpedo.getOwner());
        assertSame(MianbaosModernwarfareModBlocks.RACK.get(), level.getBlockState(rack).getBlock());
        // After the drop, the block turns back into the empty rack and the flag is removed from
        // the data, not merely set false.
        assertFalse(level.getBlockEntity(rack).getPersistentData().contains(AirdroppedTorpedoRack.LOADED_KEY));
        // A second fire on the emptied rack adds nothing, so one torpedo remains in range.
        High_explosive_visual_guided_torpedo_goProcedure.execute(level, rack.getX(), rack.getY(), rack.getZ());
        assertEquals(1, near(AirdroppedAcousticTorpedoProjectile.class, rack).size(), "the emptied rack fires nothing more");
    }

    @Test
    void onlyAnEmptyRackTakesATorpedoAndOnlyALoadedOneFires() {
        BlockPos rack = site;
        // The loaded rack block is placed directly, with no LOADED_KEY. Firing it spawns nothing,
        // and it still refuses a torpedo because it is not the empty rack.
        place(rack, MianbaosModernwarfareModBlocks.HIGHEXPLOSIVEVISUALGUIDEDTORPEDORACK.get());
        High_explosive_visual_guided_torpedo_goProcedure.execute(level, rack.getX(), rack.getY(), rack.getZ());
        assertEquals(List.of(), near(AirdroppedAcousticTorpedoProjectile.class, rack));
        hold(AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO_ITEM.get(), 1);
        use(rack);
        // The refusal shows up as the fixed text of the last chat message the player received.
        assertEquals("只能装填到空挂架上", player.receivedMessages().get(player.receivedMessages().size() - 1).getString());
    }

    // Job 58: visual rounds in torpedo tubes.

    private TorpedoTubeBlockEntity tube(MountedTorpedoTubeContraption tubes, BlockPos local, Block block) {
        // Builds an east-facing tube at a contraption-local position and records it both in the
        // contraption's block map and among its present block entities.
        BlockState state = block.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST);
        TorpedoTubeBlockEntity tube = TUBE_TYPE.create(local, state);
        tube.setLevel(level);
        tubes.getBlocks().put(local, new StructureBlockInfo(local, state, null));
        tubes.presentBlockEntities.put(local, tube);
        return tube;
    }

    private PitchOrientedContraptionEntity cannon(MountedTorpedoTubeContraption tubes) {
        // The cannon entity has a null type, sits at the site's lower corner, carries the
        // contraption and has the player as its controlling passenger.
        PitchOrientedContraptionEntity cannon = new PitchOrientedContraptionEntity(null, level);
        cannon.setPos(Vec3.atLowerCornerOf(site));
        cannon.setContraption(tubes);
        cannon.setControllingPassenger(player);
        return cannon;
    }

    @Test
    void aVisualRoundLoadedByHandLeavesTheTubeAsTheMianbaoSeekerOfItsLoader() {
        MountedTorpedoTubeContraption tubes = new MountedTorpedoTubeContraption();
        TorpedoTubeBlockEntity tube = tube(tubes, BlockPos.ZERO, TUBE);
        PitchOrientedContraptionEntity cannon = cannon(tubes);
        hold(MianbaosModernwarfareModItems.HIGHEXPLOSIVEVISUALGUIDEDTORPEDOITEM.get(), 2);
        // Packets already sent are counted first, so the check below sees exactly the one packet
        // the load sends.
        int sent = NetworkPlatform.sent().size();

        // A click on the tube's east face, along its facing, loads the held round.
        assertTrue(cannon.handlePlayerInteraction(player, BlockPos.ZERO, Direction.EAST, InteractionHand.MAIN_HAND));
        // The visual round sits in the tube as a wire-guided torpedo block, and one of the two
        // held items is used.
        assertSame(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO.get(), tube.cannonBehavior().block().state().getBlock());
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(sent + 1, NetworkPlatform.sent().size());

        tubes.fireShot(level, cannon);
        // The shot first spawns a wire-guided projectile. One server tick later it is gone, and
        // the seeker entity is there instead, owned by the player who loaded the round and moving
        // due east at 2 blocks a tick.
        WireGuidedTorpedoProjectile stand = near(WireGuidedTorpedoProjectile.class, site).get(0);
        game.server.tickServer();
        assertTrue(stand.isRemoved());
        HighexplosivevisualguidedtorpedotansheEntity seeker = near(HighexplosivevisualguidedtorpedotansheEntity.class, site).get(0);
        assertSame(player, seeker.getOwner());
        assertEquals(new Vec3(2, 0, 0), seeker.getDeltaMovement());
    }

    @Test
    void aVisualRoundGoesInOnlyAlongTheTubeAndThroughAnOpenBreechPushingTheOldRoundOn() {
        MountedTorpedoTubeContraption tubes = new MountedTorpedoTubeContraption();
        // The near tube is at local 0 and the far tube one block west at -1. The breech at +1
        // closes the east end, and all three face east.
        TorpedoTubeBlockEntity near = tube(tubes, BlockPos.ZERO, TUBE);
        TorpedoTubeBlockEntity far = tube(tubes, new BlockPos(-1, 0, 0), TUBE);
        BlockState breechState = BREECH.defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST);
        TorpQuickfiringBreechBlockEntity breech = new TorpQuickfiringBreechBlockEntity(null, new BlockPos(1, 0, 0), breechState);
        tubes.getBlocks().put(new BlockPos(1, 0, 0), new StructureBlockInfo(new BlockPos(1, 0, 0), breechState, null));
        tubes.presentBlockEntities.put(new BlockPos(1, 0, 0), breech);
        PitchOrientedContraptionEntity cannon = cannon(tubes);
        hold(MianbaosModernwarfareModItems.HIGHEXPLOSIVEVISUALGUIDEDTORPEDOITEM.get(), 3);
        // A stone block stands in the near tube as the round already loaded.
        StructureBlockInfo old = new StructureBlockInfo(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), null);
        near.cannonBehavior().loadBlock(old);

        // A click on the tube's north face, across the tube rather than along it, is refused.
        assertFalse(cannon.handlePlayerInteraction(player, BlockPos.ZERO, Direction.NORTH, InteractionHand.MAIN_HAND));
        // The click on the breech's east face is accepted, but while the breech is shut no round
        // goes in, so the count stays at 3.
        assertTrue(cannon.handlePlayerInteraction(player, new BlockPos(1, 0, 0), Direction.EAST, InteractionHand.MAIN_HAND));
        assertEquals(3, player.getMainHandItem().getCount(), "a shut breech lets nothing in");

        // With the breech open, the new round enters from the breech end. It pushes the stone one
        // block west into the far tube and takes the near tube itself, using one item.
        breech.setOpen(true);
        assertTrue(cannon.handlePlayerInteraction(player, new BlockPos(1, 0, 0), Direction.EAST, InteractionHand.MAIN_HAND));
        assertSame(old, far.cannonBehavior().block());
        assertSame(WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO.get(), near.cannonBehavior().block().state().getBlock());
        assertEquals(2, player.getMainHandItem().getCount());
    }

    // Job 59: the torpedo decoy.

    @Test
    void aDecoyLoadedIntoTheGrenadeLauncherIsFiredAndThenCallsLikeGunfireEveryTwentyTicks() {
        BlockPos launcher = site;
        // The plain antimangrenade block is the empty launcher. One load turns it into
        // antimangrenade_1, keeps the east facing and takes one of the two held decoys.
        place(launcher, mianbao("antimangrenade"));
        hold(TorpedoDecoy.TORPEDO_DECOY_ITEM.get(), 2);
        use(launcher);
        assertEquals(1, player.getMainHandItem().getCount());
        assertSame(mianbao("antimangrenade_1"), level.getBlockState(launcher).getBlock());
        assertEquals(Direction.EAST, level.getBlockState(launcher).getValue(HorizontalDirectionalBlock.FACING));

        // Firing returns the block to the empty launcher and spawns the decoy 0.6 east of the
        // block centre.
        AntimangrenadeFireProcedure.execute(level, launcher.getX(), launcher.getY(), launcher.getZ());
        assertSame(mianbao("antimangrenade"), level.getBlockState(launcher).getBlock());
        TorpedoDecoyEntity decoy = near(TorpedoDecoyEntity.class, launcher).get(0);
        assertEquals(Vec3.atCenterOf(launcher).add(0.6, 0, 0), decoy.position());
        // After 20 server ticks, the sonar log must hold exactly one pulse at the decoy's current
        // position, and that pulse must be of the GUNFIRE kind.
        for (int i = 0; i < 20; i++) game.server.tickServer();
        Vec3 at = decoy.position();
        assertEquals(List.of(SonarKind.GUNFIRE), SonarLog.recent(level, 0, 768).stream()
            .filter(p -> p.position().equals(at)).map(SonarLog.Pulse::kind).toList());
    }

    @Test
    void aFullDrumTakesNoMoreAndALauncherFiresOnlyTheRoundsItWasLoadedWith() {
        BlockPos full = site;
        // The antimangrenade_6 variant is placed directly, never loaded through use.
        place(full, mianbao("antimangrenade_6"));
        hold(TorpedoDecoy.TORPEDO_DECOY_ITEM.get(), 1);
        use(full);
        // The full launcher turns the decoy away, and its block stays the same.
        assertSame(mianbao("antimangrenade_6"), level.getBlockState(full).getBlock());
        AntimangrenadeFireProcedure.execute(level, full.getX(), full.getY(), full.getZ());
        assertSame(mianbao("antimangrenade_6"), level.getBlockState(full).getBlock(), "no magazine was ever filled here");
        // No decoy entity is anywhere near the full launcher.
        assertEquals(List.of(), near(TorpedoDecoyEntity.class, full));
    }

    @Test
    void aDecoyThatHitsABlockStaysWhereItLanded() {
        // Stone at the site with the decoy at the centre of the block two above starts it 1.5 over
        // the stone's top face. Falling 1 a tick, it reaches the stone well within 5 ticks.
        place(site, Blocks.STONE);
        TorpedoDecoyEntity decoy = new TorpedoDecoyEntity(TorpedoDecoy.TORPEDO_DECOY.get(), level);
        decoy.setPos(Vec3.atCenterOf(site.above(2)));
        decoy.setDeltaMovement(0, -1, 0);
        level.addFreshEntity(decoy);
        spawned.add(decoy);
        for (int i = 0; i < 5; i++) game.server.tickServer();
        Vec3 landed = decoy.position();
        // One more tick after landing must neither move the decoy nor leave it any velocity.
        game.server.tickServer();
        assertEquals(landed, decoy.position());
        assertEquals(Vec3.ZERO, decoy.getDeltaMovement());
    }
}
