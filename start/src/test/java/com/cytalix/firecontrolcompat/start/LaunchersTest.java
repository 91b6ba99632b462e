/*
 * Checks how launchers, racks and rails bound to a `StabilizerControllerBlockEntity` select, hold
 * and fire their rounds. This covers air-defence kind cycling and cadence, the one-round Neva
 * launcher, IR seeker locks, IR anti-tank, bomb and JDAM racks that need a painted spot, cruise
 * rails, lead-marked beam riders, rounds shown on rails, explosion chain detonation, ammo counters
 * and controller lookup. Helpers record every block position in `placed` and every entity in
 * `spawned`. `clear` discards the entities, then removes each block entity and sets air at each
 * placed position, and finally removes the radar-lock sub-level if one was made.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.AaWeaponSlots;
import com.cytalix.firecontrolcompat.BeamLeadMark;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.BombRackCompat;
import com.cytalix.firecontrolcompat.IrAtgm;
import com.cytalix.firecontrolcompat.IrSeekerSession;
import com.cytalix.firecontrolcompat.NevaLauncher;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;
import com.cytalix.firecontrolcompat.entity.IrAtgmMissileEntity;
import com.hooya.stabilizedturret.content.controller.AcceleratingMissileIntercept;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoLauncherAmmo;
import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.verr1.shaolib.api.projectile.ProjectileType;
import com.verr1.shaolib.api.projectile.ShaolibProjectiles;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LaunchersTest {
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();
    /**
     * Holds only the latest sub-level from `lockRadar`. No test here calls `lockRadar` more than
     * once.
     */
    private SubLevel lockedStructure;

    @AfterEach
    void clear() {
        spawned.forEach(Entity::discard);
        placed.forEach(pos -> {
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        });
        if (lockedStructure != null) lockedStructure.markRemoved();
    }

    private StabilizerControllerBlockEntity controller(BlockPos at) {
        StabilizerControllerBlockEntity controller =
                new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(controller);
        placed.add(at);
        return controller;
    }

    /** A Mianbao rack (a one-slot launcher) at the position, holding the rounds. */
    private BlockPos rack(BlockPos at, Item round, int count) {
        // Slot 0 is the launcher's only round slot. A count of 0 stores `ItemStack.EMPTY`, since a
        // zero-count stack is not wanted there.
        level.setBlock(at, MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER.get().defaultBlockState(), 3);
        ((Container) level.getBlockEntity(at)).setItem(0, count == 0 ? ItemStack.EMPTY : new ItemStack(round, count));
        placed.add(at);
        return at;
    }

    private BlockPos block(BlockPos at, Block block) {
        level.setBlock(at, block.defaultBlockState(), 3);
        placed.add(at);
        return at;
    }

    private BlockPos nevaLauncher(BlockPos at) {
        level.setBlock(at, NevaLauncher.NEVA_LAUNCHER.get().defaultBlockState(), 3);
        placed.add(at);
        return at;
    }

    private ServerPlayer player(String name, Vec3 at) {
        ServerPlayer player = game.server.addPlayer(name, level, at);
        spawned.add(player);
        return player;
    }

    private <T extends Entity> List<T> around(Class<T> type, Vec3 at, double size) {
        // The cube has edge `size`, so it reaches size/2 from `at` on each axis.
        return level.getEntitiesOfClass(type, AABB.ofSize(at, size, size, size));
    }

    private void lockRadar(StabilizerControllerBlockEntity controller) {
        // Built with a null level. It is registered in the overworld's container so that the id
        // set as the radar lock can be found.
        lockedStructure = new SubLevel(UUID.randomUUID(), null);
        SubLevelContainer.getContainer(level).add(lockedStructure);
        controller.setRadarActive(true);
        controller.setRadarLockedSubLevelId(lockedStructure.getUniqueId());
    }

    @Test
    void selectingAirDefenceCyclesTheLoadedKindsAndFiresTheSelectedOneAtItsCadence() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(400, 64, 400));
        ServerPlayer operator = player("Operator", new Vec3(400, 65, 402));
        controller.setSeatedMissileOperator(operator);
        BlockPos infrared = rack(new BlockPos(403, 64, 400), BeamMissileRegistry.INFRARED_MISSILE.get(), 3);
        BlockPos neva = nevaLauncher(new BlockPos(406, 64, 400));
        controller.getAaMissileLaunchers().add(BindingRef.of(infrared));
        controller.getAaMissileLaunchers().add(BindingRef.of(neva));
        lockRadar(controller);

        // The air-defence key picks the first loaded kind, and the controller takes that kind's (high-speed) group.
        controller.selectBoundWeapon(0);
        assertSame(AaWeaponSlots.Kind.INFRARED, AaWeaponSlots.selected(controller));
        assertSame(AaWeaponSlots.Kind.INFRARED.family(), controller.getSelectedGroundWeapon());
        assertEquals("message.create_fire_control.weapon.selected", operator.receivedMessages().get(0).key());
        // Key 1 steps between the two loaded kinds: infrared, then Neva, then infrared again.
        controller.selectBoundWeapon(1);
        assertSame(AaWeaponSlots.Kind.NEVA, AaWeaponSlots.selected(controller));
        controller.selectBoundWeapon(1);
        assertSame(AaWeaponSlots.Kind.INFRARED, AaWeaponSlots.selected(controller));

        // Worked cadence: 3 rounds become 2 on the first shot. An immediate second shot is held,
        // and after 12 server ticks the next shot leaves 1.
        controller.fireSelectedGroundWeapon();
        assertEquals(2, ((Container) level.getBlockEntity(infrared)).getItem(0).getCount());
        controller.fireSelectedGroundWeapon();
        assertEquals(2, ((Container) level.getBlockEntity(infrared)).getItem(0).getCount(), "held back by the cadence");
        for (int i = 0; i < 12; i++) game.server.tickServer();
        controller.fireSelectedGroundWeapon();
        assertEquals(1, ((Container) level.getBlockEntity(infrared)).getItem(0).getCount());
    }

    @Test
    void aNevaLauncherFiresItsOneRoundAsAnAirDefenceLauncher() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(420, 64, 400));
        BlockPos neva = nevaLauncher(new BlockPos(423, 64, 400));
        controller.getAaMissileLaunchers().add(BindingRef.of(neva));
        lockRadar(controller);

        controller.selectBoundWeapon(1);
        assertSame(AaWeaponSlots.Kind.NEVA, AaWeaponSlots.selected(controller));
        controller.fireSelectedGroundWeapon();
        // The launcher block becomes air once its round is fired. The fired Neva entity is looked
        // for in an 8-block cube around it.
        assertTrue(level.getBlockState(neva).isAir(), "a Neva launcher holds one round and goes with it");
        List<Entity> fired = around(Entity.class, Vec3.atCenterOf(neva), 8);
        assertTrue(fired.stream().anyMatch(e -> e.getType() == BeamMissileRegistry.NEVA_TANSHE.get()), fired.toString());
        fired.forEach(Entity::discard);
    }

    @Test
    void theIrSeekerMustLockATargetBeforeTheLauncherFiresAndTheRoundTakesTheLock() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(440, 64, 400));
        ServerPlayer operator = player("Gunner", new Vec3(440, 65, 402));
        controller.setSeatedMissileOperator(operator);
        // Input 3 is configured for this test.
        controller.setInputConfigured(3, true);
        BlockPos launcher = rack(new BlockPos(443, 64, 400), BeamMissileRegistry.INFRARED_MISSILE.get(), 2);
        controller.getMissileLaunchers().add(BindingRef.of(launcher));
        // The launcher faces north: the target hangs 100 blocks out along its axis.
        ServerPlayer target = player("Target", new Vec3(443.5, 64, 300));

        // Fired before any tick, so the seeker has no lock yet. No round leaves the launcher, and
        // the operator gets a searching message.
        controller.fireNextMissile();
        assertEquals(2, ((Container) level.getBlockEntity(launcher)).getItem(0).getCount(), "no lock, no launch");
        assertEquals("红外导引头搜索中…", operator.receivedMessages().get(0).getString());

        // 60 ticks let the seeker acquire the target 100 blocks north. The next shot then uses one
        // round.
        for (int i = 0; i < 60; i++) game.server.tickServer();
        controller.fireNextMissile();
        assertEquals(1, ((Container) level.getBlockEntity(launcher)).getItem(0).getCount());

        // A round is built here and marked with the launcher as its source. On spawn it is
        // expected to take the seeker's lock as its target UUID.
        InfraredMissileEntity round = BeamMissileRegistry.INFRARED_TANSHE.get().create(level);
        round.setPos(Vec3.atCenterOf(launcher));
        round.markLaunchSource(launcher);
        level.addFreshEntity(round);
        spawned.add(round);
        assertEquals(target.getUUID(), round.getPersistentData().getUUID(InfraredMissileEntity.TARGET_ENTITY_TAG));
    }

    @Test
    void theFireKeyReleasesTheIrAtgmRackOnlyOnAPaintedSpotSwappingThePacksRoundForAnArmedOne() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(460, 64, 400));
        BlockPos rack = rack(new BlockPos(463, 64, 400), BeamMissileRegistry.IR_ATGM.get(), 2);
        controller.getAircraftMissileRacks().add(BindingRef.of(rack));
        // Input 6 is configured for this test.
        controller.setInputConfigured(6, true);
        selectAirToGround(controller);

        // With no painted spot the rack keeps both rounds.
        controller.fireNextAircraftMissile();
        assertEquals(2, ((Container) level.getBlockEntity(rack)).getItem(0).getCount(), "no spot, no release");

        Vec3 spot = new Vec3(463.5, 64, 200.5);
        controller.setPodViewEnabled(true);
        // Paints a spot 200 blocks north of the rack. Two ticks pass before firing.
        controller.setPodGuidanceTarget(spot);
        game.server.tickServer();
        game.server.tickServer();
        controller.fireNextAircraftMissile();

        // One round is still in slot 0, and no live pack anti-tank round is near the rack. The
        // launched round must be an unmounted `IrAtgmMissileEntity` set for top attack on the
        // spot.
        ItemStack left = ((Container) level.getBlockEntity(rack)).getItem(0);
        assertSame(BeamMissileRegistry.IR_ATGM.get(), left.getItem());
        assertEquals(1, left.getCount());
        List<Entity> out = around(Entity.class, Vec3.atCenterOf(rack), 12);
        assertTrue(out.stream().noneMatch(e -> e.getType() == MianbaosModernwarfareModEntities.ANTITANKMISSILE_2TANSHE.get()
                && !e.isRemoved()), "the pack's own round is taken away");
        IrAtgmMissileEntity ours = (IrAtgmMissileEntity) out.stream()
                .filter(e -> e instanceof IrAtgmMissileEntity round && !round.isRemoved() && !round.firecontrolcompat$isMounted())
                .findFirst().orElseThrow();
        spawned.add(ours);
        assertTrue(IrAtgm.isTopAttack(ours));
        assertEquals(spot, IrAtgm.targetOf(ours));
        // Not queued in `clear`, so this runs only if the assertions above pass.
        controller.setPodViewEnabled(false);
    }

    /** The pilot presses the weapon-cycle key until the air-to-ground weapon is selected. */
    private static void selectAirToGround(StabilizerControllerBlockEntity controller) {
        // Each `cycleAircraftWeapon` step may message the operator. The JDAM test reads the last
        // such message.
        while (controller.getSelectedAircraftWeapon() != MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
            controller.cycleAircraftWeapon();
        }
    }

    @Test
    void aLeadMarkedBeamRiderIsSteeredTowardItsTargetsLeadPoint() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(480, 64, 400));
        UUID target = UUID.randomUUID();
        // The contact is 50 blocks north of the controller, 56 blocks above the round, and moving
        // east. Arming the lead mark for this controller and target makes a beam rider spawned
        // afterwards one of the marked rounds.
        controller.putRadarContact(target, new StabilizerControllerBlockEntity.RadarContact(target,
                new Vec3(480, 120, 350), new Vec3(1, 0, 0), false, 4.0));
        BeamLeadMark.arm(controller.getBlockPos(), target);
        BeamRidingMissileEntity round = BeamMissileRegistry.BEAMRIDER_TANSHE.get().create(level);
        round.setPos(new Vec3(480, 70, 398));
        round.setDeltaMovement(new Vec3(0, 3, 0));
        level.addFreshEntity(round);
        spawned.add(round);
        assertTrue(BeamLeadMark.markedRounds().contains(round));

        // After one tick the speed stays exactly 3, and the velocity has turned to negative z,
        // toward the target.
        game.server.tickServer();
        Vec3 v = round.getDeltaMovement();
        assertEquals(3.0, v.length(), 1.0E-9);
        assertTrue(v.z < 0, "turned north toward the target: " + v);
    }

    @Test
    void eachBoundRackShowsItsRoundOnItsRailUntilTheRackIsEmpty() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(500, 64, 400));
        BlockPos infrared = rack(new BlockPos(502, 64, 400), BeamMissileRegistry.INFRARED_MISSILE.get(), 1);
        BlockPos atgm = rack(new BlockPos(504, 64, 400), BeamMissileRegistry.IR_ATGM.get(), 2);
        controller.getMissileLaunchers().add(BindingRef.of(infrared));
        controller.getAircraftMissileRacks().add(BindingRef.of(atgm));
        // Two ticks let each bound rack show its round. The 8-block cube around the infrared rack
        // also reaches the anti-tank rack 2 blocks further east, so 2 rounds are expected.
        game.server.tickServer();
        game.server.tickServer();
        List<InfraredMissileEntity> shown = around(InfraredMissileEntity.class, Vec3.atCenterOf(infrared), 8);
        assertEquals(2, shown.size(), shown.toString());
        InfraredMissileEntity round = shown.stream()
                .filter(e -> e.getType() == BeamMissileRegistry.INFRARED_TANSHE.get()).findFirst().orElseThrow();
        assertTrue(round.firecontrolcompat$isMounted());
        Vec3 rail = round.position();
        // A mounted round is moved 5 blocks east and must be back on its rail after one tick.
        round.setPos(rail.add(5, 0, 0));
        game.server.tickServer();
        assertEquals(rail, round.position());

        ((Container) level.getBlockEntity(infrared)).setItem(0, ItemStack.EMPTY);
        game.server.tickServer();
        assertTrue(round.isRemoved());
        shown = around(InfraredMissileEntity.class, Vec3.atCenterOf(infrared), 8);
        assertEquals(1, shown.size(), shown.toString());
        assertSame(BeamMissileRegistry.IR_ATGM_TANSHE.get(), shown.get(0).getType());
        ((Container) level.getBlockEntity(atgm)).setItem(0, ItemStack.EMPTY);
        game.server.tickServer();
    }

    @Test
    void anExplosionSetsOffAirbornePackOrdnanceWithinTwelveBlocks() {
        Entity near = MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get().create(level);
        near.setPos(new Vec3(520, 100, 405));
        level.addFreshEntity(near);
        Entity far = MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get().create(level);
        far.setPos(new Vec3(520, 100, 420));
        level.addFreshEntity(far);
        spawned.add(near);
        spawned.add(far);

        // The explosion at z=400 is expected to set off the pack round 5 blocks away but not the
        // one 20 blocks away. The test name puts the range at twelve blocks.
        level.explode(null, 520, 100, 400, 2.0F, Level.ExplosionInteraction.NONE);
        assertTrue(near.isRemoved());
        assertFalse(far.isRemoved());
    }

    @Test
    void ordinaryAirDefenceRoundsFlyFasterAndLongerAndBeamRidersTurnAtLeastEightDegrees() {
        // For a range of 300 the profile gives a top speed of 34 and 100 ticks of acceleration.
        AcceleratingMissileIntercept.SpeedProfile profile = OrdinaryAirDefenseGuidance.speedProfile(300.0);
        assertEquals(34.0, profile.maxSpeed());
        assertEquals(100, profile.accelerationTicks());

        // A controller whose beam runs east fires a portable round north from its launcher; 500 ticks into its flight.
        StabilizerControllerBlockEntity controller = controller(new BlockPos(640, 64, 400));
        controller.setMeasuredAim(new Vec3(640.5, 64.5, 400.5), new Vec3(1, 0, 0));
        BlockPos launcher = rack(new BlockPos(643, 64, 400), MianbaosModernwarfareModItems.PORTABLEANTIAIRMISSILE.get(), 1);
        controller.getAaMissileLaunchers().add(BindingRef.of(launcher));
        controller.selectBoundWeapon(0);
        controller.fireSelectedGroundWeapon();
        assertTrue(((Container) level.getBlockEntity(launcher)).getItem(0).isEmpty());
        Entity round = around(Entity.class, Vec3.atCenterOf(launcher), 4).stream()
                .filter(e -> e.getType() == MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get()).findFirst().orElseThrow();
        spawned.add(round);
        // Jumps the round to 500 ticks of age, so one more tick tests its lifetime and its turn.
        round.tickCount = 500;

        game.server.tickServer();
        assertFalse(round.isRemoved(), "an ordinary round now lives 600 ticks");
        // Computes the angle between the velocity and due north (-z) as acos(-z/|v|). The round
        // turns toward the eastward beam and is expected to end exactly 8° off north.
        assertEquals(8.0, Math.toDegrees(Math.acos(-round.getDeltaMovement().normalize().z)), 1.0E-6);

        assertTrue(OrdinaryAirDefenseGuidance.isOrdinaryType(BeamMissileRegistry.INFRARED_TANSHE.get()), "this mod's BVR round");
        assertFalse(OrdinaryAirDefenseGuidance.isOrdinaryType(MianbaosModernwarfareModEntities.ANTITANKMISSILE_2TANSHE.get()));
    }

    @Test
    void anAirDefenceMissileBelongsToTheLockedControllerWithTheNearestLauncher() {
        StabilizerControllerBlockEntity locked = controller(new BlockPos(540, 64, 400));
        StabilizerControllerBlockEntity idle = controller(new BlockPos(540, 64, 410));
        // Each controller gets a launcher beside the missile's spot, but only `locked` gets a
        // radar lock. The lookup is expected to return it.
        locked.getAaMissileLaunchers().add(BindingRef.of(new BlockPos(543, 64, 400)));
        idle.getAaMissileLaunchers().add(BindingRef.of(new BlockPos(541, 64, 400)));
        lockRadar(locked);
        Entity missile = MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get().create(level);
        missile.setPos(new Vec3(542.5, 64.5, 399.5));
        level.addFreshEntity(missile);
        spawned.add(missile);

        assertSame(locked, ControllerTracker.findForMianbaoAaMissile(missile));
    }

    @Test
    void launcherAmmoCountsRoundsInSlotZeroAndThisModsCounters() {
        BlockPos at = rack(new BlockPos(560, 64, 400), BeamMissileRegistry.INFRARED_MISSILE.get(), 3);
        // Three rounds in slot 0 count 3. A "fcbeamammo" counter of 5 then gives 5 for both air
        // defence and anti-tank.
        assertEquals(3, MianbaoLauncherAmmo.airDefense(level.getBlockEntity(at)));
        level.getBlockEntity(at).getPersistentData().putDouble("fcbeamammo", 5.0);
        assertEquals(5, MianbaoLauncherAmmo.airDefense(level.getBlockEntity(at)));
        assertEquals(5, MianbaoLauncherAmmo.antiTank(level.getBlockEntity(at), "antitankmissile_2"));

        BlockPos empty = rack(new BlockPos(560, 64, 430), BeamMissileRegistry.INFRARED_MISSILE.get(), 0);
        // An empty slot with a legacy "missileammo" counter of 2 counts 2, so the counter is not
        // added twice.
        level.getBlockEntity(empty).getPersistentData().putDouble("missileammo", 2.0);
        assertEquals(2, MianbaoLauncherAmmo.airDefense(level.getBlockEntity(empty)), "the legacy counter counts once");
    }

    @Test
    void anAircraftMissilesFuzeAlsoGoesOffBesideAnEntityOrAShaolibTarget() {
        ServerPlayer target = player("Bandit", new Vec3(580, 150, 400));
        ShaolibProjectiles.Projectile<?> drone = (ShaolibProjectiles.Projectile<?>) ShaolibProjectiles.spawn(level,
                new ProjectileType<>(ResourceLocation.fromNamespaceAndPath("shaolib", "drone")), new Vec3(580, 150, 440), Vec3.ZERO);
        // Each missile starts 3 blocks east of its target and 1 block up, flying away from it at 5
        // blocks a tick. One tick is expected to set both off.
        Entity atBandit = aircraftMissile(new Vec3(583, 151, 400), target.getUUID());
        Entity atDrone = aircraftMissile(new Vec3(583, 151, 440), drone.uuid());

        game.server.tickServer();
        assertTrue(atBandit.isRemoved());
        assertTrue(atDrone.isRemoved());
    }

    /** A pack missile guided by an aircraft's controller at the target, flying east 5 blocks a tick. */
    private Entity aircraftMissile(Vec3 at, UUID target) {
        Entity missile = MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get().create(level);
        missile.setPos(at);
        missile.setDeltaMovement(new Vec3(5, 0, 0));
        // These two persistent-data keys make the missile aircraft-guided at the given target.
        missile.getPersistentData().putBoolean("CreateFireControlAircraftGuided", true);
        missile.getPersistentData().putUUID("CreateFireControlAircraftTarget", target);
        level.addFreshEntity(missile);
        spawned.add(missile);
        return missile;
    }

    @Test
    void theWeaponCycleNamesTheBombRackAndTheFireKeyDropsAJdamOnlyOnALasedTarget() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(600, 80, 400));
        ServerPlayer pilot = player("Pilot", new Vec3(600, 81, 402));
        controller.setAircraftMissileOperator(pilot);
        BlockPos jdam = block(new BlockPos(606, 80, 400), MianbaosModernwarfareModBlocks.JDAM_1RACK.get());
        controller.getAircraftMissileRacks().add(BindingRef.of(jdam));
        selectAirToGround(controller);
        // The last message the pilot received is the selection message, and its first argument
        // names the rack's weapon.
        Component selected = pilot.receivedMessages().get(pilot.receivedMessages().size() - 1);
        assertEquals("JDAM", ((Component) selected.args()[0]).getString());

        controller.fireNextAircraftMissile();
        assertSame(MianbaosModernwarfareModBlocks.JDAM_1RACK.get(), level.getBlockState(jdam).getBlock(), "held without a lased target");

        controller.setPodViewEnabled(true);
        // Lases a ground point 100 blocks north. After two ticks the JDAM drops: the rack block
        // becomes the empty `RACK`, and a bomb entity appears within a 6-block cube.
        controller.setPodGuidanceTarget(new Vec3(606.5, 64, 300.5));
        game.server.tickServer();
        game.server.tickServer();
        controller.fireNextAircraftMissile();
        assertSame(MianbaosModernwarfareModBlocks.RACK.get(), level.getBlockState(jdam).getBlock(), "the rack is left empty");
        List<Entity> dropped = around(Entity.class, Vec3.atCenterOf(jdam), 6);
        assertTrue(dropped.stream().anyMatch(BombRackCompat::isBombEntity), dropped.toString());
        spawned.addAll(dropped);
        controller.setPodViewEnabled(false);
    }

    @Test
    void eachPassOfTheWeaponCycleOverAirToGroundStepsTheBombKindTheFireKeyReleases() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(640, 80, 420));
        BlockPos bomb = block(new BlockPos(643, 80, 420), MianbaosModernwarfareModBlocks.BOMBRACK.get());
        BlockPos jdam = block(new BlockPos(646, 80, 420), MianbaosModernwarfareModBlocks.JDAM_1RACK.get());
        controller.getAircraftMissileRacks().add(BindingRef.of(bomb));
        controller.getAircraftMissileRacks().add(BindingRef.of(jdam));
        selectAirToGround(controller);

        // The first pass takes up the first kind, the second steps on to the JDAM, which holds without a lased target.
        for (int pass = 0; pass < 2; pass++) {
            controller.cycleAircraftWeapon();
            selectAirToGround(controller);
        }
        controller.fireNextAircraftMissile();
        assertSame(MianbaosModernwarfareModBlocks.BOMBRACK.get(), level.getBlockState(bomb).getBlock(), "only the selected kind goes");
        assertSame(MianbaosModernwarfareModBlocks.JDAM_1RACK.get(), level.getBlockState(jdam).getBlock());

        // A third pass returns to the bomb kind, and the plain bomb drops.
        controller.cycleAircraftWeapon();
        selectAirToGround(controller);
        controller.fireNextAircraftMissile();
        assertSame(MianbaosModernwarfareModBlocks.RACK.get(), level.getBlockState(bomb).getBlock(), "back on the bomb, it drops");
        spawned.addAll(around(Entity.class, Vec3.atCenterOf(bomb), 6));
    }

    @Test
    void aCruiseRailsMissileIsTakenOverAndFlownAtFiveBlocksATickTowardTheGroundTarget() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(620, 64, 400));
        // The rail sits 26 blocks above the controller, and the target is 300 blocks north.
        BlockPos rail = block(new BlockPos(623, 90, 400), MianbaosModernwarfareModBlocks.CRUISEMISSILERACK.get());
        controller.getAircraftMissileRacks().add(BindingRef.of(rail));
        Vec3 target = new Vec3(623.5, 64, 100.5);
        controller.setAirToGroundTargetSnapshot(new StabilizerControllerBlockEntity.GroundTargetSnapshot(
                UUID.randomUUID(), target, AABB.ofSize(target, 2, 2, 2), Set.of()));

        assertTrue(MianbaoAircraftCompat.fireOne(level, BindingRef.of(rail), MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT));
        Entity missile = around(Entity.class, Vec3.atCenterOf(rail), 12).stream()
                .filter(e -> e.getType() == MianbaosModernwarfareModEntities.CRUISEMISSILETANSHE.get()).findFirst().orElseThrow();
        spawned.add(missile);
        assertTrue(missile.getPersistentData().getBoolean("CreateFireControlCruiseGuided"));

        // After one tick the missile flies at 5 blocks a tick, northward. The next tick advances
        // it by exactly that velocity.
        game.server.tickServer();
        Vec3 v = missile.getDeltaMovement();
        assertEquals(5.0, v.length(), 1.0E-6);
        assertTrue(v.z < 0, "heading for the target to the north: " + v);
        Vec3 at = missile.position();
        game.server.tickServer();
        assertEquals(at.add(v), missile.position(), "the server's tick flies it on");
    }

    @Test
    void aCruiseRoundFollowsAGroundTargetThatCreepsUnderHalfABlockATick() {
        StabilizerControllerBlockEntity controller = controller(new BlockPos(720, 64, 400));
        BlockPos rail = block(new BlockPos(723, 90, 400), MianbaosModernwarfareModBlocks.CRUISEMISSILERACK.get());
        controller.getAircraftMissileRacks().add(BindingRef.of(rail));
        UUID id = UUID.randomUUID();
        Vec3 target = new Vec3(723.5, 64, 100.5);
        controller.setAirToGroundTargetSnapshot(new StabilizerControllerBlockEntity.GroundTargetSnapshot(
                id, target, AABB.ofSize(target, 2, 2, 2), Set.of()));
        assertTrue(MianbaoAircraftCompat.fireOne(level, BindingRef.of(rail), MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT));
        Entity missile = around(Entity.class, Vec3.atCenterOf(rail), 12).stream()
                .filter(e -> e.getType() == MianbaosModernwarfareModEntities.CRUISEMISSILETANSHE.get()).findFirst().orElseThrow();
        spawned.add(missile);
        // The target drives east at 0.3 blocks a tick: 12 blocks over 40 ticks.
        for (int i = 1; i <= 40; i++) {
            Vec3 moved = target.add(0.3 * i, 0, 0);
            controller.setAirToGroundTargetSnapshot(new StabilizerControllerBlockEntity.GroundTargetSnapshot(
                    id, moved, AABB.ofSize(moved, 2, 2, 2), Set.of()));
            game.server.tickServer();
        }
        assertTrue(missile.getDeltaMovement().x > 0.05, "turned east after the moving target: " + missile.getDeltaMovement());
    }

    @Test
    void aHandedOverSeekerLockIsNotTakenAfterItsDeadline() {
        BlockPos launcher = rack(new BlockPos(740, 64, 400), BeamMissileRegistry.INFRARED_MISSILE.get(), 2);
        ServerPlayer target = player("Stale", new Vec3(740.5, 64, 300));
        // Hands the launcher a lock on a player 100 blocks north, then lets 60 ticks pass. A round
        // launched after that must carry no target tag.
        IrSeekerSession.handOver(level, launcher,
                new IrSeekerSession.Lock(target.getUUID(), null, null, target.position()));
        for (int i = 0; i < 60; i++) game.server.tickServer();
        InfraredMissileEntity round = BeamMissileRegistry.INFRARED_TANSHE.get().create(level);
        round.setPos(Vec3.atCenterOf(launcher));
        round.markLaunchSource(launcher);
        level.addFreshEntity(round);
        spawned.add(round);
        assertFalse(round.getPersistentData().hasUUID(InfraredMissileEntity.TARGET_ENTITY_TAG));
    }

    @Test
    void anIrAtgmRackFiresOnTheSpotOfItsOwnComputersLaserCodeNotANearerOne() {
        StabilizerControllerBlockEntity own = controller(new BlockPos(460, 64, 430));
        // The own computer gets laser code 4321. The other computer paints a spot 100 blocks
        // closer to the rack, and the round must still take the own computer's spot.
        own.getPersistentData().putInt("fclasercode", 4321);
        BlockPos rack = rack(new BlockPos(463, 64, 430), BeamMissileRegistry.IR_ATGM.get(), 2);
        own.getAircraftMissileRacks().add(BindingRef.of(rack));
        own.setInputConfigured(6, true);
        selectAirToGround(own);
        Vec3 ownSpot = new Vec3(463.5, 64, 230.5);
        own.setPodViewEnabled(true);
        own.setPodGuidanceTarget(ownSpot);
        StabilizerControllerBlockEntity other = controller(new BlockPos(466, 64, 430));
        Vec3 nearer = new Vec3(463.5, 64, 330.5);
        other.setPodViewEnabled(true);
        other.setPodGuidanceTarget(nearer);
        game.server.tickServer();
        game.server.tickServer();
        own.fireNextAircraftMissile();

        IrAtgmMissileEntity ours = (IrAtgmMissileEntity) around(Entity.class, Vec3.atCenterOf(rack), 12).stream()
                .filter(e -> e instanceof IrAtgmMissileEntity round && !round.isRemoved() && !round.firecontrolcompat$isMounted())
                .findFirst().orElseThrow();
        spawned.add(ours);
        own.setPodViewEnabled(false);
        other.setPodViewEnabled(false);
        assertEquals(ownSpot, IrAtgm.targetOf(ours));
    }
}
