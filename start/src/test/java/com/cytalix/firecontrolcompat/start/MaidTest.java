/*
 * JUnit tests that drive a booted game through server ticks to check the maid tasks: fire-control
 * operators who take a computer's seat, lock a radar contact and aim or fire its weapons; manual
 * operators who act only on spyglass marks; and ammo loaders who carry missiles from a crate into
 * a launcher. Each test builds its scene with the helpers post, contact, maid and loading. Each
 * helper pushes undo actions onto the cleanup list, and clear runs them after every test. Time
 * advances only through tick, one server tick per step.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.AmmoClipboardItem;
import com.cytalix.firecontrolcompat.SpyglassLink;
import com.cytalix.firecontrolcompat.SpyglassMarkState;
import com.cytalix.firecontrolcompat.SpyglassMarkStore;
import com.cytalix.firecontrolcompat.compat.maid.TaskAmmoLoader;
import com.cytalix.firecontrolcompat.compat.maid.TaskFireControlOperator;
import com.cytalix.firecontrolcompat.compat.maid.TaskManualFireControlOperator;
import com.cytalix.firecontrolcompat.crate.AmmoCrateBlockEntity;
import com.cytalix.firecontrolcompat.crate.AmmoCrateRegistry;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.hooya.stabilizedturret.content.controller.CannonMountCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.verr1.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MaidTest {
    /**
     * Used by post as the seat the computer binds and the operator maid sits in.
     */
    private static final Block SEAT = new SeatBlock(BlockBehaviour.Properties.of());
    private static final Block LAUNCHER = new Block(BlockBehaviour.Properties.of());
    /**
     * Registered once, when the class loads; the crate in loading holds this item and TaovLauncher
     * is built to accept it.
     */
    private static final Item TAU = Registry.register(BuiltInRegistries.ITEM,
        ResourceLocation.fromNamespaceAndPath("taov_weapons", "tau_launcher_missile"), new Item(new Item.Properties()));

    /**
     * Booted with Dist.CLIENT, so the spyglass test can reach a client player and Minecraft
     * instance alongside the server.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Undo actions in the order the helpers added them; clear runs them front to back.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    /** A TaoV launcher taking two of its missiles. */
    static final class TaovLauncher extends AbstractSingleSlotLauncherBlockEntity {
        /**
         * The only block this type is valid on is LAUNCHER, the plain block the loading helper
         * places it with.
         */
        static final BlockEntityType<TaovLauncher> TYPE = new BlockEntityType<>(TaovLauncher::new, Set.of(LAUNCHER));

        TaovLauncher(BlockPos pos, BlockState state) {
            // The 2 is the limit that aRoundTheFullLauncherRefusesGoesBackIntoTheCrate fills
            // exactly with insertOuterStack.
            super(TYPE, pos, state, TAU, 2);
        }
    }

    @AfterEach
    void clear() {
        cleanup.forEach(Runnable::run);
    }

    /**
     * Places a maid already running the task registered under the given id; orElseThrow fails the
     * test at once if no such task exists.
     */
    private EntityMaid maid(Vec3 at, ResourceLocation task) {
        EntityMaid maid = EntityMaid.TYPE.create(level);
        maid.setPos(at);
        maid.setTask(TaskManager.findTask(task).orElseThrow());
        level.addFreshEntity(maid);
        cleanup.add(maid::discard);
        return maid;
    }

    /** A computer at x, 64, z with its seat two blocks east and a cannon whose muzzle is at the computer. */
    private StabilizerControllerBlockEntity post(int x, int z) {
        BlockPos at = new BlockPos(x, 64, z);
        return post(new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState()));
    }

    /** Places the computer with a seat, a gun mount and its radar on. */
    private StabilizerControllerBlockEntity post(StabilizerControllerBlockEntity computer) {
        BlockPos at = computer.getBlockPos();
        level.setBlockEntity(computer);
        BlockPos seat = at.relative(Direction.EAST, 2);
        level.setBlockAndUpdate(seat, SEAT.defaultBlockState());
        computer.bind(BindingSlot.SEAT, BindingRef.capture(level, seat));
        BlockPos mount = at.relative(Direction.WEST, 2);
        computer.getCannonMountBindings().add(BindingRef.of(mount));
        // The muzzle sits at the computer's centre, so the aim direction is the line from the
        // computer to the contact. Because the record is keyed only by position, cleanup sets it
        // back to null.
        CannonBallisticsCompat.setMuzzle(mount, Vec3.atCenterOf(at));
        computer.setRadarActive(true);
        cleanup.add(() -> {
            CannonBallisticsCompat.setMuzzle(mount, null);
            // The SeatEntity made when the maid sat down is discarded from the seat's box before
            // the seat block is removed.
            level.getEntitiesOfClass(SeatEntity.class, new AABB(seat)).forEach(Entity::discard);
            level.removeBlock(seat, false);
            level.removeBlockEntity(at);
        });
        return computer;
    }

    /**
     * Adds a stationary contact (velocity zero, flag false, 4.0) under a fresh random id and
     * returns that id so tests can compare it with the locked one.
     */
    private static UUID contact(StabilizerControllerBlockEntity computer, Vec3 center) {
        UUID id = UUID.randomUUID();
        computer.putRadarContact(id, new StabilizerControllerBlockEntity.RadarContact(id, center, Vec3.ZERO, false, 4.0));
        return id;
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            game.server.tickServer();
        }
    }

    @Test
    void anOperatorMaidTakesTheSeatAndTurnsTheGunsOnAContact() {
        StabilizerControllerBlockEntity computer = post(0, 700);
        UUID hostile = contact(computer, new Vec3(0.5, 64.5, 730.5));
        EntityMaid maid = maid(new Vec3(3, 64, 701), TaskFireControlOperator.UID);

        // Two ticks are enough here for the maid to reach the seat two blocks away, lock the only
        // contact and turn the gun.
        tick(2);

        assertInstanceOf(SeatEntity.class, maid.getVehicle());
        assertEquals(hostile, computer.getRadarLockedSubLevelId());
        // The muzzle is at (0.5, 64.5, 700.5) and the contact at (0.5, 64.5, 730.5), so the unit
        // direction is (0, 0, 1).
        assertEquals(0, computer.getMeasuredAimDirection().distanceTo(new Vec3(0, 0, 1)), 1e-6);
        assertTrue(CannonMountCompat.isAutomaticFire(level, computer.getCannonMountBindings().get(0)));
        assertEquals(new Vec3(0.5, 64.5, 730.5), maid.getLookControl().wanted());

        // Switching the maid to the idle task must turn automatic fire off within one tick.
        maid.setTask(TaskManager.IDLE);
        tick(1);
        assertFalse(CannonMountCompat.isAutomaticFire(level, computer.getCannonMountBindings().get(0)));
    }

    @Test
    void aGunEngagesAHullThatGainsOnAPostDrivingAwayFromIt() {
        BlockPos at = new BlockPos(0, 64, 1100);
        // A one-element array holds the origin so the anonymous override below can see each update
        // made in the loop.
        Vec3[] origin = {Vec3.atCenterOf(at)};
        StabilizerControllerBlockEntity computer = post(
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState()) {
                @Override public Vec3 getRadarOrigin() { return origin[0]; }
            });
        // The post drives south (-z) at 0.5 a tick; the hull 30 blocks north comes south at 0.6 a tick,
        // so it closes at 0.1 a tick (2 blocks a second).
        UUID hull = UUID.randomUUID();
        computer.putRadarContact(hull, new StabilizerControllerBlockEntity.RadarContact(hull,
            new Vec3(0.5, 64.5, 1130.5), new Vec3(0, 0, -0.6), false, 4.0));
        maid(new Vec3(3, 64, 1101), TaskFireControlOperator.UID);
        for (int i = 0; i < 8; i++) {
            // After eight steps the origin has moved 4 blocks, from z 1100.5 to 1096.5. The stored
            // contact stays at 1130.5 and only its velocity of -0.6 a tick marks it as gaining.
            origin[0] = origin[0].add(0, 0, -0.5);
            tick(1);
        }
        assertTrue(CannonMountCompat.isAutomaticFire(level, computer.getCannonMountBindings().get(0)));
    }

    @Test
    void atAPostWithNoGunTheOperatorReleasesABeamMissileFromTheRack() {
        StabilizerControllerBlockEntity computer = post(0, 960);
        // Clearing the mounts leaves the rack as the computer's only weapon.
        computer.getCannonMountBindings().clear();
        BlockPos rack = new BlockPos(-2, 64, 962);
        // Flag 3 is the usual combination of neighbour update and client sync.
        level.setBlock(rack, MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER.get().defaultBlockState(), 3);
        // The cast relies on this launcher block entity exposing its slots as a Container.
        Container slots = (Container) level.getBlockEntity(rack);
        slots.setItem(0, new ItemStack(MianbaosModernwarfareModItems.ANTITANKMISSILE_2.get(), 2));
        cleanup.add(() -> level.removeBlock(rack, false));
        computer.getMissileLaunchers().add(BindingRef.of(rack));
        contact(computer, new Vec3(0.5, 64.5, 1000.5));
        EntityMaid maid = maid(new Vec3(3, 64, 961), TaskFireControlOperator.UID);

        tick(2);

        // Slot 0 starts with two missiles, so a count of 1 means exactly one was released.
        assertEquals(1, slots.getItem(0).getCount());
    }

    @Test
    void aManualOperatorEngagesOnlyTheHullItsPlayerMarked() {
        StabilizerControllerBlockEntity computer = post(0, 740);
        contact(computer, new Vec3(0.5, 64.5, 760.5));
        UUID marked = contact(computer, new Vec3(20.5, 64.5, 745.5));
        EntityMaid maid = maid(new Vec3(3, 64, 741), TaskManualFireControlOperator.UID);
        // Neither contact is marked yet, so the manual operator must lock nothing even with two
        // targets in range.
        tick(2);
        assertNull(computer.getRadarLockedSubLevelId());

        ServerPlayer player = game.server.addPlayer("Spotter", level, Vec3.ZERO);
        cleanup.add(player::discard);
        // The marked hull is about 20.6 blocks from the computer at (0.5, 64.5, 740.5), while the
        // unmarked one is 20, so locking it shows the mark wins over distance.
        SpyglassMarkStore.mark(level, player, marked, List.of(maid.getUUID()));
        tick(1);
        assertEquals(marked, computer.getRadarLockedSubLevelId());
        // clearLast reports true when it removed the player's last mark; the lock must then drop
        // on the next tick.
        assertTrue(SpyglassMarkStore.clearLast(level, player));
        tick(1);
        assertNull(computer.getRadarLockedSubLevelId());
    }

    @Test
    void anIncomingMissileGoesBeforeANearerHull() {
        StabilizerControllerBlockEntity computer = post(0, 780);
        contact(computer, new Vec3(0.5, 64.5, 790.5));
        UUID missile = UUID.randomUUID();
        // The missile is 120 blocks out against the hull's 10, yet it must be locked first; unlike
        // the hull, it carries the flag true and size 1.0.
        computer.putRadarContact(missile, new StabilizerControllerBlockEntity.RadarContact(missile,
            new Vec3(0.5, 64.5, 900.5), new Vec3(0, 0, -1), true, 1.0));
        EntityMaid maid = maid(new Vec3(3, 64, 781), TaskFireControlOperator.UID);
        tick(2);
        assertEquals(missile, computer.getRadarLockedSubLevelId());
    }

    @Test
    void aLinkedSpyglassMarksTheHullInItsSightForTheMaids() {
        EntityMaid maid = maid(new Vec3(0, 64, 820), TaskManualFireControlOperator.UID);
        ServerPlayer server = game.clientPlayer;
        Vec3 was = server.position();
        // Puts the server player at the maid's spot, just below her, so the later sight line runs
        // from there.
        server.setPos(new Vec3(0.5, 63, 820.5));
        cleanup.add(() -> server.setPos(was));
        ItemStack spyglass = new ItemStack(Items.SPYGLASS);
        server.setItemInHand(InteractionHand.MAIN_HAND, spyglass);
        cleanup.add(() -> server.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY));

        // Posting an entity interact event while the spyglass is in the main hand links the maid,
        // and the link is stored on that stack.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(server, InteractionHand.MAIN_HAND, maid));
        assertEquals(List.of(maid.getUUID()), SpyglassLink.linkedMaids(spyglass));

        UUID plot = UUID.randomUUID();
        // A throwaway dimension named after the hull's id serves as the plot. Its single stone
        // block at the origin, with a one-block bounding box, is all the hull contains.
        ServerLevel plotLevel = new ServerLevel(game.server,
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("test", plot.toString())));
        plotLevel.setBlockAndUpdate(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
        SubLevel hull = new SubLevel(plot, plotLevel);
        // The hull sits 30 blocks along +z from the spotter.
        hull.logicalPose().position().set(0, 64, 850);
        hull.getPlot().setBoundingBox(new BoundingBox3i(0, 0, 0, 0, 0, 0));
        SubLevelContainer.getContainer(level).add(hull);
        cleanup.add(hull::markRemoved);

        Minecraft client = Minecraft.getInstance();
        client.setScreen(null);
        client.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
        client.player.startUsingItem(InteractionHand.MAIN_HAND);
        cleanup.add(client.player::stopUsingItem);
        // Posts a press of mouse button 0 while the client player is scoping. One server tick and
        // one client tick must then record the mark on both sides.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, 1));
        game.server.tickServer();
        client.tick();

        assertTrue(SpyglassMarkStore.isMarked(level, maid.getUUID(), plot));
        // The client-side mark state must be active and point at the same plot id the server store
        // marked.
        assertTrue(SpyglassMarkState.isActive());
        assertEquals(plot, SpyglassMarkState.structureId());
    }

    /**
     * Bundles what loading sets up, so each loader test can inspect the crate, the launcher, the
     * maid's hand and the owner's messages.
     */
    private record Loading(AmmoCrateBlockEntity crate, TaovLauncher launcher, EntityMaid maid, ServerPlayer owner) {
    }

    /** A crate of three TaoV missiles at 0, 64, z, a launcher two blocks east and a loader maid between them, given both
     *  with the loading table. */
    private Loading loading(int z) {
        BlockPos cratePos = new BlockPos(0, 64, z);
        // The crate block state comes from the registry by id, so it needs the mod's blocks
        // already registered when the test boots.
        AmmoCrateBlockEntity crate = new AmmoCrateBlockEntity(cratePos,
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"))
                .defaultBlockState());
        level.setBlockEntity(crate);
        crate.insert(new ItemStack(TAU, 3));
        BlockPos launcherPos = new BlockPos(2, 64, z);
        TaovLauncher launcher = new TaovLauncher(launcherPos, LAUNCHER.defaultBlockState());
        level.setBlockEntity(launcher);
        cleanup.add(() -> level.removeBlockEntity(cratePos));
        cleanup.add(() -> level.removeBlockEntity(launcherPos));
        // The owner stands near the maid. The maid's owner is set to this player, who gets the
        // loader's chat messages.
        ServerPlayer owner = game.server.addPlayer("Owner", level, new Vec3(1, 64, z + 2));
        cleanup.add(owner::discard);
        EntityMaid maid = maid(new Vec3(1.5, 64, z + 0.5), TaskAmmoLoader.UID);
        maid.setOwner(owner);

        ItemStack table = new ItemStack(AmmoCrateRegistry.AMMO_LOADING_TABLE.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, table);
        // The table is applied to the maid first and then used on the crate and the launcher in
        // that order. The test that follows expects only the launcher among the maid's bound
        // launchers.
        table.getItem().interactLivingEntity(table, owner, maid, InteractionHand.MAIN_HAND);
        for (BlockPos pos : List.of(cratePos, launcherPos)) {
            owner.gameMode.useItemOn(owner, level, table, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }
        return new Loading(crate, launcher, maid, owner);
    }

    private static String lastMessage(ServerPlayer player) {
        // Returns the newest message's text. With no messages, the index is -1 and get throws.
        return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
    }

    @Test
    void anAmmoMaidCarriesARoundFromTheCrateIntoTheLauncher() {
        Loading loading = loading(900);
        assertEquals(List.of(new BlockPos(2, 64, 900)),
            AmmoClipboardItem.boundLaunchers(loading.maid().getPersistentData(), level));

        tick(2);

        // One round moved in two ticks: the launcher goes from 0 to 1, the crate from 3 to 2, and
        // the maid ends empty-handed.
        assertEquals(1, loading.launcher().remainingAmmo());
        assertEquals(2, loading.crate().count());
        assertTrue(loading.maid().getMainHandItem().isEmpty());
        // Only the prefix is checked, since the rest of the completion message depends on what was
        // loaded.
        assertTrue(lastMessage(loading.owner()).startsWith("女仆：装填完成："));
    }

    @Test
    void aRoundTheFullLauncherRefusesGoesBackIntoTheCrate() {
        Loading loading = loading(920);
        // Filling the launcher to its limit of 2 (simulate false) leaves no room for the round the
        // maid brings.
        loading.launcher().insertOuterStack(new ItemStack(TAU, 2), false);

        tick(2);

        assertEquals(2, loading.launcher().remainingAmmo());
        // The refused round goes back, so the crate count is still 3 and nothing stays in the
        // maid's hand.
        assertEquals(3, loading.crate().count());
        assertTrue(loading.maid().getMainHandItem().isEmpty());
        assertEquals("女仆：发射器已满", lastMessage(loading.owner()));
    }

    @Test
    void aMarkClearedWhileTheMaidIsUnloadedStaysClearedWhenSheComesBack() {
        EntityMaid maid = maid(new Vec3(3, 64, 1041), TaskManualFireControlOperator.UID);
        ServerPlayer player = game.server.addPlayer("Clearer", level, Vec3.ZERO);
        cleanup.add(player::discard);
        UUID hull = UUID.randomUUID();
        SpyglassMarkStore.mark(level, player, hull, List.of(maid.getUUID()));
        // Her persistent data is copied before the unload so the same state can be restored onto a
        // new entity later.
        CompoundTag saved = maid.getPersistentData().copy();
        maid.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // The mark is cleared while no entity with her UUID is loaded.
        assertTrue(SpyglassMarkStore.clearLast(level, player));

        EntityMaid back = EntityMaid.TYPE.create(level);
        // The returning maid reuses the old UUID and merges in the saved data, so any mark carried
        // in that data would come back with her; the check below requires that it does not.
        back.setUUID(maid.getUUID());
        back.getPersistentData().merge(saved);
        back.setPos(new Vec3(3, 64, 1041));
        level.addFreshEntity(back);
        cleanup.add(back::discard);
        assertFalse(SpyglassMarkStore.isMarked(level, back.getUUID(), hull));
    }
}
