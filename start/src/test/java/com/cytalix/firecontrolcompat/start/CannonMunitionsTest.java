/*
 * Runs the compatibility layer's medium-cannon and big-cannon munitions inside a booted
 * client-side game, driving the server one tick at a time and checking the entities, blocks,
 * explosions and block damage that result. Each test places stone through stone, spawns
 * projectiles through launch, atgm or the round items, advances the server with flyOut or ticks,
 * and reads surviving entities through live. Placed positions and created entities go into
 * instance lists that the AfterEach hook empties, so tests at separate coordinates start clean.
 * Tests that set a muzzle through the static setter or add a sublevel undo it in a finally block.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.EmpEffect;
import com.cytalix.firecontrolcompat.FlakTerrainDamage;
import com.cytalix.firecontrolcompat.compat.cbcbigcannon.CbcBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.cbcbigcannon.EmpShellProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.MetalJetTrigger;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.AtgmMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.IncendiaryApdsMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.MetalJetProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SensorFuzedSubmunition;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.AtgmMediumcannonRoundItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.SfmMediumcannonRoundItem;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.verr1.shaolib.api.projectile.ProjectileHandle;
import com.verr1.shaolib.api.projectile.ProjectileServerContext;
import com.verr1.shaolib.api.projectile.ProjectileType;
import com.verr1.shaolib.api.raycast.ShaolibBlockHitResult;
import com.verr1.shaolib.munitions.config.properties.CbcLikeMunitionProperties;
import com.verr1.shaolib.munitions.projectile.impact.CbcLikePenetrationModel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.index.CBCBlockEntities;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakBurst;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.ritchiesprojectilelib.projectile_burst.ProjectileBurst;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectile;

/** Jobs 60 to 63 and 78: medium-cannon rounds, the HEAT metal jet, the EMP shell, flak terrain damage, round tooltips. */
class CannonMunitionsTest {
    /**
     * Field initialisers run for each test instance, so every test gets fresh tracking lists and
     * the level of the game returned by boot.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Every position placed here is set back to air after the test, including fire blocks a test
     * adds after checking them.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    /**
     * Entities this test created directly; entities spawned by the game itself, such as jets,
     * darts and submunitions, are not added here.
     */
    private final List<Entity> made = new ArrayList<>();

    /**
     * Undoes the test's world changes: placed blocks, created entities, and any leftover entity of
     * a compat type.
     */
    @AfterEach
    void clear() {
        placed.forEach(pos -> level.removeBlock(pos, false));
        made.forEach(Entity::discard);
        // Collects every entity type registered by the two compat registries, so children spawned
        // during a test, which are never added to made, are still discarded.
        List<Object> ours = Stream.concat(CbcModernWarfareCompat.ENTITY_TYPES.getEntries().stream(),
            CbcBigCannonCompat.ENTITY_TYPES.getEntries().stream()).map(holder -> (Object) holder.get()).toList();
        level.entitiesView().stream().filter(e -> ours.contains(e.getType())).forEach(Entity::discard);
    }

    /**
     * Places plain stone and records it for cleanup; most tests use it as the block a projectile
     * hits.
     */
    private void stone(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        placed.add(pos);
    }

    /**
     * Creates, positions and adds an entity of the given type with an initial per-tick velocity,
     * tracking it for cleanup.
     */
    private <T extends Entity> T launch(EntityType<T> type, Vec3 from, Vec3 velocity) {
        T entity = type.create(level);
        entity.setPos(from.x, from.y, from.z);
        entity.setDeltaMovement(velocity);
        level.addFreshEntity(entity);
        made.add(entity);
        return entity;
    }

    /**
     * Returns only entities that are still present, so discarded parents and spent children are
     * not counted.
     */
    private <T extends Entity> List<T> live(Class<T> type) {
        return level.entitiesView().stream().filter(type::isInstance).filter(e -> !e.isRemoved()).map(type::cast).toList();
    }

    /**
     * Ticks until the entity is removed or ten ticks pass; at four blocks a tick every shot here
     * reaches its target well within that limit.
     */
    private void flyOut(Entity entity) {
        for (int i = 0; i < 10 && !entity.isRemoved(); i++) {
            game.server.tickServer();
        }
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) game.server.tickServer();
    }

    /**
     * The fuze and tracer are written to the round's custom data before the projectile is built,
     * so the shell is expected to carry both.
     */
    @Test
    void fuzedSfmRoundOpensIntoTwoSubmunitionsAlongItsFlightAtTheImpact() {
        ItemStack round = new ItemStack(CbcModernWarfareCompat.SFM_MEDIUMCANNON_ROUND.get());
        round.getCustomData().putString("Fuze", "firecontrolcompat:sfm_submunition");
        round.getCustomData().putBoolean("Tracer", true);
        Entity shell = ((SfmMediumcannonRoundItem) round.getItem()).getMediumcannonProjectile(round, level);
        assertTrue(((AbstractMediumcannonProjectile) shell).isTracer());
        shell.setPos(300.5, 70.5, 300.5);
        shell.setDeltaMovement(new Vec3(4, 0, 0));
        level.addFreshEntity(shell);
        // The shell starts at x 300.5 moving 4 blocks a tick, so it reaches the stone's west face
        // at x 305 on the second tick.
        stone(305, 70, 300);

        flyOut(shell);

        assertTrue(shell.isRemoved());
        List<SensorFuzedSubmunition> submunitions = live(SensorFuzedSubmunition.class);
        assertEquals(2, submunitions.size());
        // Sorting the x positions puts the submunition behind the impact first: expected at 303.5
        // and 306.5, 1.5 blocks each side of the face along the line of flight.
        double[] xs = submunitions.stream().mapToDouble(Entity::getX).sorted().toArray();
        assertEquals(305 - 1.5, xs[0], 0.01);
        assertEquals(305 + 1.5, xs[1], 0.01);
        for (SensorFuzedSubmunition submunition : submunitions) {
            Vec3 v = submunition.getDeltaMovement();
            // Each submunition moves away from the impact point at 0.24 a tick along x, with the
            // sign taken from its side of x 305, and rises at 0.16.
            assertEquals(Math.signum(submunition.getX() - 305) * 0.24, v.x, 0.01);
            assertEquals(0.16, v.y, 0.01);
        }
    }

    /**
     * Same flight as the fuzed case but with no Fuze entry, so impact is expected to spawn no
     * submunitions.
     */
    @Test
    void sfmRoundWithoutFuzeEndsItsFlightWithoutOpening() {
        ItemStack round = new ItemStack(CbcModernWarfareCompat.SFM_MEDIUMCANNON_ROUND.get());
        Entity shell = ((SfmMediumcannonRoundItem) round.getItem()).getMediumcannonProjectile(round, level);
        shell.setPos(310.5, 70.5, 310.5);
        shell.setDeltaMovement(new Vec3(4, 0, 0));
        level.addFreshEntity(shell);
        stone(315, 70, 310);

        flyOut(shell);

        assertTrue(shell.isRemoved());
        assertTrue(live(SensorFuzedSubmunition.class).isEmpty());
    }

    @Test
    void submunitionFiresAnIncendiaryDartAtAVisibleSubLevelBelowButNotAtItsCarrierOrACoveredOne() {
        // A sublevel whose box spans x and z 398 to 403 and y 70 to 74 sits directly below the
        // submunition at y 80, with nothing in between.
        SubLevel target = new SubLevel(UUID.randomUUID(), null);
        target.setBoundingBox(new BoundingBox3d(398, 70, 398, 403, 74, 403));
        SubLevelContainer.getContainer(level).add(target);
        try {
            SensorFuzedSubmunition carried = launch(CbcModernWarfareCompat.SFM_SUBMUNITION_ENTITY.get(), new Vec3(400.5, 80, 400.5), Vec3.ZERO);
            // The first submunition names the target sublevel as its carrier, so after ten ticks
            // it must neither fire nor be removed.
            carried.markEjection(Vec3.ZERO, target.getUniqueId());
            ticks(10);
            assertFalse(carried.isRemoved());
            assertTrue(live(IncendiaryApdsMediumcannonProjectile.class).isEmpty());
            carried.discard();

            SensorFuzedSubmunition submunition = launch(CbcModernWarfareCompat.SFM_SUBMUNITION_ENTITY.get(), new Vec3(400.5, 80, 400.5), Vec3.ZERO);
            // With no carrier, nothing fires for nine ticks and the dart appears on the tenth
            // tick.
            submunition.markEjection(Vec3.ZERO, null);
            ticks(9);
            assertTrue(live(IncendiaryApdsMediumcannonProjectile.class).isEmpty());
            ticks(1);

            assertTrue(submunition.isRemoved());
            List<IncendiaryApdsMediumcannonProjectile> darts = live(IncendiaryApdsMediumcannonProjectile.class);
            assertEquals(1, darts.size());
            assertEquals(submunition.position(), darts.get(0).position());
            // The dart starts exactly where the submunition was and moves straight down at 17
            // blocks a tick.
            assertEquals(new Vec3(0, -17, 0).distanceTo(darts.get(0).getDeltaMovement()), 0, 1e-9);

            darts.get(0).discard();
            // A 5 by 5 stone roof at y 76 lies between the submunition at 80 and the sublevel's
            // top at 74, hiding the target, so no dart fires and the submunition stays.
            for (int x = 398; x <= 402; x++) {
                for (int z = 398; z <= 402; z++) stone(x, 76, z);
            }
            SensorFuzedSubmunition covered = launch(CbcModernWarfareCompat.SFM_SUBMUNITION_ENTITY.get(), new Vec3(400.5, 80, 400.5), Vec3.ZERO);
            covered.markEjection(Vec3.ZERO, null);
            ticks(10);
            assertFalse(covered.isRemoved());
            assertTrue(live(IncendiaryApdsMediumcannonProjectile.class).isEmpty());
        } finally {
            target.markRemoved();
        }
    }

    /**
     * Builds an ATGM through the round item, as firing a round would, then places and tracks it
     * like launch.
     */
    private AtgmMediumcannonProjectile atgm(Vec3 from, Vec3 velocity) {
        ItemStack round = new ItemStack(CbcModernWarfareCompat.ATGM_MEDIUMCANNON_ROUND.get());
        AtgmMediumcannonProjectile atgm = (AtgmMediumcannonProjectile)
            ((AtgmMediumcannonRoundItem) round.getItem()).getMediumcannonProjectile(round, level);
        atgm.setPos(from.x, from.y, from.z);
        atgm.setDeltaMovement(velocity);
        level.addFreshEntity(atgm);
        made.add(atgm);
        return atgm;
    }

    /**
     * Places a controller block entity, binds the mount one block above it, registers that mount's
     * muzzle and sets the measured aim; the muzzle entry lives in a static table keyed by the
     * mount position, so callers clear it afterwards.
     */
    private StabilizerControllerBlockEntity computerWithGunAt(BlockPos at, Vec3 muzzle, Vec3 aim) {
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        placed.add(at);
        computer.getCannonMountBindings().add(BindingRef.of(at.above()));
        CannonBallisticsCompat.setMuzzle(at.above(), muzzle);
        computer.setMeasuredAim(muzzle, aim);
        return computer;
    }

    @Test
    void atgmSteersTowardTheAimLineOfTheComputerWhoseMuzzleIsWithin32BlocksFromItsThirdTick() {
        // The muzzle is at x 500.5, z 500.5 and the aim runs along +x; the ATGM starts 5 east and
        // 3 south of it, about 5.8 blocks away, so it is inside the 32-block range.
        computerWithGunAt(new BlockPos(500, 60, 500), new Vec3(500.5, 70, 500.5), new Vec3(1, 0, 0));
        try {
            AtgmMediumcannonProjectile atgm = atgm(new Vec3(505.5, 70, 503.5), new Vec3(2, 0, 0));
            ticks(2);
            Vec3 before = atgm.getDeltaMovement();
            // No steering happens on the first two ticks, so the sideways velocity stays exactly
            // zero.
            assertEquals(0, before.z);

            ticks(1);

            Vec3 after = atgm.getDeltaMovement();
            // On the third tick the ATGM turns toward the aim line at z 500.5, which lies in the
            // negative z direction, keeping its speed and turning between 3.9 and 4.05 degrees.
            assertTrue(after.z < 0, after.toString());
            assertEquals(before.length(), after.length(), 1e-9);
            double turn = Math.toDegrees(Math.acos(before.normalize().dot(after.normalize())));
            assertTrue(turn > 3.9 && turn < 4.05, "turned " + turn);
        } finally {
            // Clears the muzzle at the bound mount position so later tests don't find this gun.
            CannonBallisticsCompat.setMuzzle(new BlockPos(500, 61, 500), null);
        }
    }

    @Test
    void atgmFliesBallisticWhenTheOnlyMuzzleIsFartherThan32Blocks() {
        computerWithGunAt(new BlockPos(520, 60, 520), new Vec3(520.5, 70, 520.5), new Vec3(1, 0, 0));
        try {
            // Offset 33 east and 3 south of the muzzle, about 33.1 blocks away and just outside
            // 32, so after four ticks the ATGM still has no sideways velocity.
            AtgmMediumcannonProjectile atgm = atgm(new Vec3(553.5, 70, 523.5), new Vec3(2, 0, 0));
            ticks(4);
            assertEquals(0, atgm.getDeltaMovement().z);
        } finally {
            CannonBallisticsCompat.setMuzzle(new BlockPos(520, 61, 520), null);
        }
    }

    @Test
    void atgmHittingABlockThrowsOneMetalJetForwardThenExplodes() {
        stone(605, 70, 600);
        // Moving 4 blocks a tick from x 600.5, the ATGM reaches the stone face at x 605 within the
        // flyOut limit.
        AtgmMediumcannonProjectile atgm = atgm(new Vec3(600.5, 70.5, 600.5), new Vec3(4, 0, 0));
        int explosions = level.explosions().size();

        flyOut(atgm);

        assertTrue(atgm.isRemoved());
        List<MetalJetProjectile> jets = live(MetalJetProjectile.class);
        assertEquals(1, jets.size());
        MetalJetProjectile jet = jets.get(0);
        assertEquals(MetalJetProjectile.JET_SPEED, jet.getDeltaMovement().length(), 1e-9);
        // The jet's speed must equal JET_SPEED and its x component must exceed 139, so it keeps
        // the ATGM's forward direction.
        assertTrue(jet.getDeltaMovement().x > 139);
        assertSame(atgm, jet.getOwner());
        assertTrue(jet.isTracer());
        // Exactly one new explosion, centred on the hit face at x 605.
        assertEquals(explosions + 1, level.explosions().size());
        assertEquals(605, level.explosions().get(explosions).center().x, 1e-9);

        // Calling throwJet again for the same spent ATGM must not add a second jet.
        MetalJetTrigger.throwJet(atgm, level, atgm.position());
        assertEquals(1, live(MetalJetProjectile.class).size());
    }

    @Test
    void anyHeapRoundDetonatingThrowsAMetalJet() {
        stone(655, 70, 650);
        // An ad-hoc HEAP entity type outside the compat registries shows the jet comes from any
        // HEAP round; getItem is stubbed to an empty stack.
        EntityType<HEAPMediumcannonProjectile> heap = new EntityType<>((type, world) -> new HEAPMediumcannonProjectile(type, world) {
            @Override
            public ItemStack getItem() {
                return ItemStack.EMPTY;
            }
        }, "heap_mediumshell");
        HEAPMediumcannonProjectile round = launch(heap, new Vec3(650.5, 70.5, 650.5), new Vec3(4, 0, 0));
        // Any fuze item is enough here; the check is only that detonation throws a jet owned by
        // the round.
        round.setFuze(new ItemStack(CbcModernWarfareCompat.SFM_SUBMUNITION.get()));

        flyOut(round);

        assertTrue(round.isRemoved());
        List<MetalJetProjectile> jets = live(MetalJetProjectile.class);
        assertEquals(1, jets.size());
        assertSame(round, jets.get(0).getOwner());
    }

    @Test
    void metalJetSetsFireOnTheHitFaceThenTheSidesUpToThreeAndBurnsWhatIsNear() {
        // A stone floor at y 64 under the jet's path, plus a single wall block at 710, 65, 700 for
        // the jet to strike.
        for (int x = 700; x <= 712; x++) {
            for (int z = 699; z <= 701; z++) stone(x, 64, z);
        }
        stone(710, 65, 700);
        ServerPlayer bystander = game.server.addPlayer("Bystander", level, new Vec3(709.5, 65, 701.0));
        made.add(bystander);

        // Spawned at x 700.5 heading +x, the jet reaches the wall and is removed within one tick.
        MetalJetProjectile jet = MetalJetProjectile.spawnFrom(level, new Vec3(700.5, 65.5, 700.5), new Vec3(3, 0, 0), null);
        ticks(1);

        assertTrue(jet.isRemoved());
        BlockPos wall = new BlockPos(710, 65, 700);
        // Fire is expected on the hit face first (west, facing the jet) and then on two sides,
        // above and north, for three in total.
        for (BlockPos fire : List.of(wall.relative(Direction.WEST), wall.above(), wall.relative(Direction.NORTH))) {
            assertSame(Blocks.FIRE, level.getBlockState(fire).getBlock(), fire.toString());
            placed.add(fire);
        }
        // South and east stay air, so no more than three fires are set and the face away from the
        // jet is skipped.
        assertTrue(level.getBlockState(wall.relative(Direction.SOUTH)).isAir());
        assertTrue(level.getBlockState(wall.relative(Direction.EAST)).isAir());
        // The player standing beside the wall is expected to be set alight by the jet's hit.
        assertTrue(bystander.isOnFire());
    }

    @Test
    void metalJetIsGoneAfterFortyTicksInTheOpen() {
        MetalJetProjectile jet = MetalJetProjectile.spawnFrom(level, new Vec3(750, 100, 750), new Vec3(0, 1, 0), null);
        // The jet survives forty ticks in open air and is removed on the forty-first.
        ticks(40);
        assertFalse(jet.isRemoved());
        ticks(1);
        assertTrue(jet.isRemoved());
        // A zero direction gives no jet at all: spawnFrom returns null.
        assertNull(MetalJetProjectile.spawnFrom(level, new Vec3(750, 100, 750), Vec3.ZERO, null));
    }

    @Test
    void fuzedEmpShellBurstsWhereItHitsSparingTheTerrainAndDownsBlocksWithin72() {
        stone(800, 64, 800);
        // Falling 3 blocks a tick from y 70.5 onto stone whose top is at y 65.
        EmpShellProjectile shell = launch(CbcBigCannonCompat.EMP_SHELL_ENTITY.get(), new Vec3(800.5, 70.5, 800.5), new Vec3(0, -3, 0));
        shell.setFuze(new ItemStack(CbcBigCannonCompat.EMP_SHELL_ITEM.get()));

        flyOut(shell);

        assertTrue(shell.isRemoved());
        // The stone under the impact must survive, and the blast it makes lists no blocks to
        // destroy.
        assertSame(Blocks.STONE, level.getBlockState(new BlockPos(800, 64, 800)).getBlock());
        Explosion blast = level.explosions().get(level.explosions().size() - 1);
        assertInstanceOf(ShellExplosion.class, blast);
        assertEquals(new Vec3(800.5, 65, 800.5), blast.center());
        assertTrue(blast.getToBlow().isEmpty());
        // From a blast centre at x 800.5, a block at x 870 lies about 70 blocks away and inside
        // the 72-block radius, while x 873 lies about 73 away and outside it.
        assertTrue(EmpEffect.isDown(level, new BlockPos(870, 65, 800)));
        assertFalse(EmpEffect.isDown(level, new BlockPos(873, 65, 800)));
        // A separate Nether level is not affected, so the downed state is kept per level.
        assertFalse(EmpEffect.isDown(new ServerLevel(game.server, Level.NETHER), new BlockPos(800, 65, 800)));
    }

    @Test
    void empShellWithoutFuzeDoesNotBurst() {
        stone(850, 64, 1000);
        EmpShellProjectile shell = launch(CbcBigCannonCompat.EMP_SHELL_ENTITY.get(), new Vec3(850.5, 70.5, 1000.5), new Vec3(0, -3, 0));
        // The EMP shell block is not a base-fuzed shell, so without a fuze item it hits and is
        // removed without bursting.
        assertFalse(CbcBigCannonCompat.EMP_SHELL.get().isBaseFuze());

        flyOut(shell);

        assertTrue(shell.isRemoved());
        assertFalse(EmpEffect.isDown(level, new BlockPos(850, 65, 1000)));
    }

    @Test
    void shellsHaveRenderersRoundsReadTheirShellsPropertiesAndAllAreListedTogetherInTheWeaponsTab() {
        // Every compat projectile type, including the jet, the submunition and the EMP shell,
        // needs a registered renderer.
        for (EntityType<?> type : List.of(CbcModernWarfareCompat.SAP_MEDIUMSHELL.get(), CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMSHELL.get(),
                CbcModernWarfareCompat.ATGM_MEDIUMSHELL.get(), CbcModernWarfareCompat.SFM_MEDIUMSHELL.get(),
                CbcModernWarfareCompat.SFM_SUBMUNITION_ENTITY.get(), CbcModernWarfareCompat.INCENDIARY_APDS_MEDIUMSHELL.get(),
                CbcModernWarfareCompat.METAL_JET.get(), CbcBigCannonCompat.EMP_SHELL_ENTITY.get())) {
            assertTrue(game.entityRenderers.renderers().containsKey(type), type.toString());
        }
        for (Item item : List.of(CbcModernWarfareCompat.SAP_MEDIUMCANNON_ROUND.get(), CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMCANNON_ROUND.get(),
                CbcModernWarfareCompat.ATGM_MEDIUMCANNON_ROUND.get(), CbcModernWarfareCompat.SFM_MEDIUMCANNON_ROUND.get())) {
            MediumcannonRoundItem round = (MediumcannonRoundItem) item;
            assertNotNull(round.getMediumcannonProperties(new ItemStack(item)), item.toString());
            // The creative-tab cartridge for each round must record that round's registry id as
            // its Projectile id, so cartridge and round stay paired.
            ItemStack cartridge = ((MediumcannonCartridgeItem) round.getCartridgeType().getItem()).getCreativeTabCartridgeItem();
            assertEquals(BuiltInRegistries.ITEM.getKey(item).toString(), cartridge.getCustomData().getCompound("Projectile").getString("id"));
        }
        // The fuzed block entity type must accept the EMP shell block, or the shell could not hold
        // a fuze.
        assertTrue(CBCBlockEntities.FUZED_BLOCK.get().isValid(CbcBigCannonCompat.EMP_SHELL.get().defaultBlockState()));
        List<String> weapons = BeamMissileRegistry.FIRE_CONTROL_EYE_TAB.get().buildContents().stream()
            .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
        // The rounds, their cartridges and the EMP shell must appear in the weapons tab as one
        // unbroken run in exactly this order.
        assertTrue(Collections.indexOfSubList(weapons, List.of("sap_mediumcannon_round", "sap_mediumcannon_cartridge",
            "traffic_cone_mediumcannon_round", "traffic_cone_mediumcannon_cartridge", "atgm_mediumcannon_round",
            "atgm_mediumcannon_cartridge", "sfm_mediumcannon_round", "sfm_mediumcannon_cartridge", "emp_shell")) >= 0, weapons.toString());
    }

    /** A shrapnel burst whose fragments strike blocks, as its tick would make them. */
    private static final class Burst extends FlakBurst {
        private Burst(Level level) {
            super(null, level);
        }

        /**
         * Builds a block hit at the block's centre on its top face, with a sub-projectile falling
         * straight down at the given speed, and feeds it to the burst's block-hit handler.
         */
        void strike(BlockPos pos, double speed) {
            onSubProjectileHitBlock(new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false),
                new ProjectileBurst.SubProjectile(new double[] {0, -speed, 0}));
        }
    }

    @Test
    void flakFragmentsAndShaolibShrapnelPelletsWearTheBlockTheyStrike() {
        stone(950, 64, 950);
        BlockPos flakHit = new BlockPos(950, 64, 950);
        new Burst(level).strike(flakHit, 6.0);
        // A fragment at speed 6 is expected to add exactly burstFragmentDamage(1.0, 6.0, 6.0F) to
        // the block.
        assertEquals(FlakTerrainDamage.burstFragmentDamage(1.0, 6.0, 6.0F), CreateBigCannons.BLOCK_DAMAGE.getDamage(flakHit));

        stone(952, 64, 950);
        BlockPos pelletHit = new BlockPos(952, 64, 950);
        // A pellet whose third ballistic value is 2.0, moving at 12 blocks a tick through context,
        // is expected to add burstFragmentDamage(2.0, 12.0, 3.0F).
        CbcLikeMunitionProperties pellet = new CbcLikeMunitionProperties(new BallisticPropertiesComponent(0.05, 0.01, 2.0));
        CbcLikePenetrationModel.resolve(context("shaolib_munitions", "shrapnel_pellet"),
            new ShaolibBlockHitResult(Vec3.atCenterOf(pelletHit), pelletHit, false), pellet);
        assertEquals(FlakTerrainDamage.burstFragmentDamage(2.0, 12.0, 3.0F), CreateBigCannons.BLOCK_DAMAGE.getDamage(pelletHit));
        // A second pellet hit with the hit-result flag set, and a hit from a projectile type that
        // is not a shrapnel pellet, must both leave the block's damage unchanged.
        CbcLikePenetrationModel.resolve(context("shaolib_munitions", "shrapnel_pellet"),
            new ShaolibBlockHitResult(Vec3.atCenterOf(pelletHit), pelletHit, true), pellet);
        CbcLikePenetrationModel.resolve(context("shaolib_munitions", "ap_shell"),
            new ShaolibBlockHitResult(Vec3.atCenterOf(pelletHit), pelletHit, false), pellet);
        assertEquals(FlakTerrainDamage.burstFragmentDamage(2.0, 12.0, 3.0F), CreateBigCannons.BLOCK_DAMAGE.getDamage(pelletHit));
    }

    /**
     * Wraps a projectile type of the given id in a server context whose velocity is always 12
     * blocks a tick straight down.
     */
    private ProjectileServerContext<Object> context(String namespace, String path) {
        ProjectileType<Object> type = new ProjectileType<>(ResourceLocation.fromNamespaceAndPath(namespace, path));
        return new ProjectileServerContext<>(level, new ProjectileHandle<>() {
            @Override
            public ProjectileType<Object> type() {
                return type;
            }

            @Override
            public Vec3 velocity() {
                return new Vec3(0, -12, 0);
            }
        });
    }

    @Test
    void flakFragmentsWearTerrainOnlyOnTheServerAndNotUnbreakableBlocksWithinTheDamageBounds() {
        BlockPos pos = new BlockPos(900, 64, 900);
        stone(900, 64, 900);
        BlockState state = level.getBlockState(pos);
        float hit = FlakTerrainDamage.burstFragmentDamage(1.0, 6.0, 6.0F);
        // A fragment at speed 6 is worth 3.5 damage, the value the accumulation steps below build
        // on.
        assertEquals(3.5F, hit);

        // Neither a client-side level nor an air block takes damage, so the stone still reads
        // zero.
        FlakTerrainDamage.apply(Minecraft.getInstance().level, pos, state, hit);
        FlakTerrainDamage.apply(level, pos.above(), Blocks.AIR.defaultBlockState(), hit);
        assertEquals(0.0F, CreateBigCannons.BLOCK_DAMAGE.getDamage(pos));
        FlakTerrainDamage.apply(level, pos, state, hit);
        assertEquals(3.5F, CreateBigCannons.BLOCK_DAMAGE.getDamage(pos));
        // A 0.1 hit after the 3.5 one is expected to bring the total to 3.75, not 3.6, so small
        // hits are not added as given.
        FlakTerrainDamage.apply(level, pos, state, 0.1F);
        assertEquals(3.75F, CreateBigCannons.BLOCK_DAMAGE.getDamage(pos));
        // Four more 3.5 hits break the stone.
        for (int i = 0; i < 4; i++) FlakTerrainDamage.apply(level, pos, state, hit);
        assertTrue(level.getBlockState(pos).isAir());

        BlockPos hard = new BlockPos(902, 64, 900);
        level.setBlockAndUpdate(hard, new Block(BlockBehaviour.Properties.of().strength(50.0F)).defaultBlockState());
        placed.add(hard);
        // A 500 hit on a block of strength 50 is expected to record 80, so damage per block is
        // bounded.
        FlakTerrainDamage.apply(level, hard, level.getBlockState(hard), 500.0F);
        assertEquals(80.0F, CreateBigCannons.BLOCK_DAMAGE.getDamage(hard));

        BlockPos bedrock = new BlockPos(904, 64, 900);
        level.setBlockAndUpdate(bedrock, new Block(BlockBehaviour.Properties.of().strength(-1.0F)).defaultBlockState());
        placed.add(bedrock);
        // A strength of -1 marks an unbreakable block, which records no damage.
        FlakTerrainDamage.apply(level, bedrock, level.getBlockState(bedrock), 50.0F);
        assertEquals(0.0F, CreateBigCannons.BLOCK_DAMAGE.getDamage(bedrock));

        // Expected values for a fragment with third value 4.0: 13 at speed 30 and 6.8 at speed 1.
        assertEquals(4 * 2.0F + 5, FlakTerrainDamage.burstFragmentDamage(10, 30, 4.0F), 1e-6);
        assertEquals(4 * 0.45F + 5, FlakTerrainDamage.burstFragmentDamage(10, 1, 4.0F), 1e-6);
    }

    private static List<Component> tooltip(Item item) {
        List<Component> lines = new ArrayList<>();
        // Tooltips are gathered by posting the same event a client fires, with no player and an
        // empty line list.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(item), null, lines));
        return lines;
    }

    @Test
    void roundTooltipsFollowTheItemNameWithWarningsAfterTheGrayLine() {
        List<Component> cone = tooltip(CbcModernWarfareCompat.TRAFFIC_CONE_MEDIUMCANNON_CARTRIDGE.get());
        // The traffic cone cartridge's description comes first in gray, then two warnings, the
        // last in light purple.
        assertEquals(List.of("tooltip.firecontrolcompat.traffic_cone_round", "tooltip.firecontrolcompat.traffic_cone_warn_creative",
            "tooltip.firecontrolcompat.traffic_cone_warn_pvp"), cone.stream().map(Component::key).toList());
        assertEquals(List.of(ChatFormatting.GRAY), ((MutableComponent) cone.get(0)).styles());
        assertEquals(List.of(ChatFormatting.LIGHT_PURPLE), ((MutableComponent) cone.get(2)).styles());

        assertEquals(List.of("tooltip.firecontrolcompat.atgm_round"),
            tooltip(CbcModernWarfareCompat.ATGM_MEDIUMCANNON_ROUND.get()).stream().map(Component::key).toList());
        assertEquals(List.of("tooltip.firecontrolcompat.sfm_submunition"),
            tooltip(CbcModernWarfareCompat.SFM_SUBMUNITION.get()).stream().map(Component::key).toList());
        // The EMP shell item and an empty stack get no tooltip lines.
        assertTrue(tooltip(CbcBigCannonCompat.EMP_SHELL_ITEM.get()).isEmpty());
        List<Component> empty = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(ItemStack.EMPTY, null, empty));
        assertTrue(empty.isEmpty());
    }
}
