/*
 * Checks friend-or-foe filtering, seat priority, optical locks, the pod config file and the radar
 * and aim HUD renderers against a game booted on the client side, so one process has both the
 * server player and the client Minecraft instance. Helpers build transponders, radar computers,
 * sub-level structures and ridden seats in the overworld. Each helper queues an undo step in
 * `cleanup`, and the @AfterEach runs those steps in the order they were added. A transponder's
 * channel string is all that `IffRadar` compares: `radar` gives a computer its own channels, and
 * `structure` gives a contact's hull its channel. The pod config tests overwrite the shared config
 * file, read it through a fresh class loader so its static state starts again, and restore the
 * earlier contents in `finally`.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.AtgmAirRack;
import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.IffRadar;
import com.cytalix.firecontrolcompat.SeatPriority;
import com.cytalix.firecontrolcompat.client.OpticalLockFollowState;
import com.cytalix.firecontrolcompat.network.RadarNamePayload;
import com.cytalix.firecontrolcompat.network.SeekerHudPayload;
import com.hooya.stabilizedturret.client.ClientAimState;
import com.hooya.stabilizedturret.client.ClientRadarState;
import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.hooya.stabilizedturret.client.ThirdPersonAimHudRenderer;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.RwrThreat;
import com.hooya.stabilizedturret.content.controller.RwrThreatCollector;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.hooya.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.hooya.stabilizedturret.network.AimDirectionPayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IffAndHudTest {
    /**
     * A field initializer, so every test instance calls `Start.boot`. JUnit's default lifecycle
     * makes a new instance per test method.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Undo steps queued by helpers and tests, run in insertion order after each test. In
     * `clientSeatedAt`, for example, the seat is discarded before the client player stops riding
     * it.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @AfterEach
    void clear() {
        cleanup.forEach(Runnable::run);
    }

    /**
     * Sets the channel before placing the block entity. The undo step removes it from the same
     * level `in`, which may be a structure's plot rather than the overworld.
     */
    private IffTransponderBlockEntity transponder(ServerLevel in, BlockPos at, String channel) {
        IffTransponderBlockEntity t = new IffTransponderBlockEntity(at, IffTransponderBlockEntity.BLOCK.defaultBlockState());
        t.setChannel(channel);
        in.setBlockEntity(t);
        cleanup.add(() -> in.removeBlockEntity(at));
        return t;
    }

    /** A structure (sub-level) of the overworld carrying one transponder on the channel. */
    private UUID structure(String channel) {
        // The random id names both the plot dimension ("test:<id>") and the sub-level, so each
        // call yields a distinct hull. The caller uses the same id in contacts and marks to find
        // this transponder.
        UUID id = UUID.randomUUID();
        ServerLevel plot = new ServerLevel(game.server,
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("test", id.toString())));
        transponder(plot, BlockPos.ZERO, channel);
        SubLevel hull = new SubLevel(id, plot);
        SubLevelContainer.getContainer(level).add(hull);
        cleanup.add(hull::markRemoved);
        return id;
    }

    /**
     * Only the structure id varies between contacts; position, velocity, flag and size stay fixed.
     * Any difference in the results therefore comes from the channel of the transponder on that
     * hull.
     */
    private StabilizerControllerBlockEntity.RadarContact contact(UUID structure) {
        return new StabilizerControllerBlockEntity.RadarContact(structure, new Vec3(0, 80, 0), Vec3.ZERO, false, 4.0);
    }

    @Test
    void aContactSharingTheRigsChannelIsHiddenAndAForeignOneKept() {
        // `ownChannels` reads the channel of the transponder bound above the rig. The contact on a
        // "blue" hull is then hidden, and the "red" one stays visible.
        StabilizerControllerBlockEntity rig = radar(new BlockPos(-50, 70, 0), "blue");
        Set<String> own = IffRadar.ownChannels(level, rig);
        assertEquals(Set.of("blue"), own);
        assertTrue(IffRadar.hiddenFromRadar(level, contact(structure("blue")), own));
        assertFalse(IffRadar.hiddenFromRadar(level, contact(structure("red")), own));
    }

    @Test
    void aRadarThreatFromARigSharingTheChannelIsDroppedAndAForeignOneKept() {
        StabilizerControllerBlockEntity own = radar(new BlockPos(-60, 70, 10), "blue");
        StabilizerControllerBlockEntity friend = radar(new BlockPos(-70, 70, 0), "blue");
        StabilizerControllerBlockEntity foe = radar(new BlockPos(-80, 70, 0), "red");
        // Threats are collected only after one server tick. They are matched by radar origin, so
        // the friendly rig must not appear among the positions and the "red" rig must.
        game.server.tickServer();
        List<Vec3> heard = RwrThreatCollector.collect(own).stream().map(RwrThreat::position).toList();
        assertFalse(heard.contains(friend.getRadarOrigin()));
        assertTrue(heard.contains(foe.getRadarOrigin()));
    }

    /** A radar-active computer answering on the channel through a bound transponder. */
    private StabilizerControllerBlockEntity radar(BlockPos at, String channel) {
        // Places the transponder one block above the computer and binds that same position. Radar
        // is switched on last, once a channel is reachable.
        StabilizerControllerBlockEntity rig =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(rig);
        cleanup.add(() -> level.removeBlockEntity(at));
        transponder(level, at.above(), channel);
        rig.getIffTransponderBindings().add(BindingRef.of(at.above()));
        rig.setRadarActive(true);
        return rig;
    }

    @Test
    void marksTellFriendHostileAndUnknownApart() {
        // Four cases: a matching channel reads friendly, a different one hostile, an empty channel
        // unknown. With an empty own set the answer is none, even for a "blue" hull.
        Set<String> own = Set.of("blue");
        assertEquals("friendly", IffRadar.answerName(IffRadar.mark(level, structure("blue"), own)));
        assertEquals("hostile", IffRadar.answerName(IffRadar.mark(level, structure("red"), own)));
        assertEquals("unknown", IffRadar.answerName(IffRadar.mark(level, structure(""), own)));
        assertEquals("none", IffRadar.answerName(IffRadar.mark(level, structure("blue"), Set.of())));
    }

    @Test
    void withTwoSeatsBoundOnlyThePlayerInTheLowerMannedSeatSteers() {
        // The pilot's seat is bound first, one block east, and the gunner's second. Only the pilot
        // may steer until leaving the seat, and then the gunner takes over.
        BlockPos at = new BlockPos(-90, 70, 0);
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        cleanup.add(() -> level.removeBlockEntity(at));
        ServerPlayer pilot = seated(computer, at.offset(1, 0, 0), "Pilot");
        ServerPlayer gunner = seated(computer, at.offset(-1, 0, 0), "Gunner");

        assertTrue(SeatPriority.maySteer(pilot));
        assertFalse(SeatPriority.maySteer(gunner));
        pilot.stopRiding();
        assertTrue(SeatPriority.maySteer(gunner));
    }

    /** A computer at the position whose bound seat the client's player sits in. */
    private StabilizerControllerBlockEntity clientSeatedAt(BlockPos at) {
        // Binds the seat slot to the block above the computer. The anonymous entity sits at that
        // block's centre (x+0.5, y+1, z+0.5), and the client's own player rides it so client-bound
        // payloads reach the test.
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        cleanup.add(() -> level.removeBlockEntity(at));
        computer.bind(BindingSlot.SEAT, BindingRef.of(at.above()));
        Entity seat = new Entity(null, level) {
        };
        seat.setPos(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
        level.addFreshEntity(seat);
        cleanup.add(seat::discard);
        game.clientPlayer.startRiding(seat, true);
        cleanup.add(game.clientPlayer::stopRiding);
        return computer;
    }

    @Test
    void theSeatedClientGetsTheWeaponHudAndAnOpticalLockOnNoEntityAsABlockLock() {
        StabilizerControllerBlockEntity computer = clientSeatedAt(new BlockPos(-100, 70, 0));

        // The lock is switched on before counting so that exactly one server tick separates the
        // baseline count from the check. One server tick plus one client tick must yield a block
        // lock (no entity is locked) and exactly one more `SeekerHudPayload`.
        computer.setOpticalLock(true);
        long huds = game.clientPlayer.receivedPayloads().stream().filter(SeekerHudPayload.class::isInstance).count();
        game.server.tickServer();
        Minecraft.getInstance().tick();
        assertTrue(OpticalLockFollowState.isBlockLockActive());
        assertEquals(huds + 1, game.clientPlayer.receivedPayloads().stream().filter(SeekerHudPayload.class::isInstance).count());
        // Turning the lock off and ticking both sides again must clear the client's block-lock
        // state.
        computer.setOpticalLock(false);
        game.server.tickServer();
        Minecraft.getInstance().tick();
        assertFalse(OpticalLockFollowState.isBlockLockActive());
    }

    @Test
    void afterAnAimPacketTheOpticalLockTakesTheMissileOnTheAimRay() {
        BlockPos at = new BlockPos(-120, 70, 0);
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        cleanup.add(() -> level.removeBlockEntity(at));
        // The missile is spawned 40 blocks along +z from the computer's centre. The aim direction
        // (0, 0, 1) sent next points straight at it.
        Entity missile = BeamMissileRegistry.INFRARED_TANSHE.get().create(level);
        missile.setPos(Vec3.atCenterOf(at).add(0, 0, 40));
        level.addFreshEntity(missile);
        cleanup.add(missile::discard);
        ServerPlayer gunner = game.clientPlayer;

        PacketDistributor.sendToServer(new AimDirectionPayload(at, new Vec3(0, 0, 1)));
        // The tick lets the server take the aim packet before `acquireOpticalLock` casts along
        // that aim ray.
        game.server.tickServer();
        computer.acquireOpticalLock(gunner);
        assertEquals(missile.getUUID(), computer.getLockedEntityId());
    }

    @Test
    void thePodConfigFileKeysSetThePodSwitchesAndCameraOffsetWhenTheyAreRead() throws Exception {
        Path file = Path.of("config/firecontrolcompat-pod.txt");
        // Remembers any existing file so that `finally` can restore it, or delete the file if
        // there was none.
        String before = Files.isRegularFile(file) ? Files.readString(file) : null;
        Files.createDirectories(file.getParent());
        try {
            // With "lockCamera=on" the chain switch and the lock-camera flag both read true, and
            // the three comma-separated numbers become (1.5, 2.0, -3.0).
            Files.writeString(file, "lockCamera=on\ncameraOffset=1.5, 2, -3\n");
            assertEquals(List.of(true, true, "(1.5, 2.0, -3.0)"), readPodConfig());
            // A bare "off" line is expected to turn both switches off. An offset with only two
            // components is expected to leave the offset at zero.
            Files.writeString(file, "off\ncameraOffset=1, 2\n");
            assertEquals(List.of(false, false, "(0.0, 0.0, 0.0)"), readPodConfig());
        } finally {
            if (before == null) {
                Files.delete(file);
            } else {
                Files.writeString(file, before);
            }
        }
    }

    @Test
    void withLockCameraOnTheViewAndTheBodyTurnToTheOpticalLock() {
        LocalPlayer player = Minecraft.getInstance().player;
        // The yaw and pitch are saved and restored afterwards because the client tick below turns
        // the shared client player.
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        cleanup.add(() -> {
            player.setYRot(yaw);
            player.setXRot(pitch);
        });
        ClientAimState.setOpticalLock(true, false, new Vec3(10, 10, 0));
        cleanup.add(() -> ClientAimState.setOpticalLock(false, false, null));

        Minecraft.getInstance().tick();
        // Yaw -90 faces +x and pitch -45 looks 45° upward, the direction the test expects toward
        // the lock point at (10, 10, 0). The body yaw follows the view yaw.
        assertEquals(List.of(-90f, -45f, -90f), List.of(player.getYRot(), player.getXRot(), player.yBodyRot));
        // The event is posted with yaw 30, pitch 20 and roll 5. A listener is expected to replace
        // them with the lock angles and zero roll.
        ViewportEvent.ComputeCameraAngles frame = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(0.5, 30f, 20f, 5f));
        assertEquals(List.of(-90f, -45f, 0f), List.of(frame.getYaw(), frame.getPitch(), frame.getRoll()));
    }

    @Test
    void aCameraFlipAboutXTurnsThePodViewAboutXThoughAFlipModeLineComesFirst() throws Exception {
        Path file = Path.of("config/firecontrolcompat-pod.txt");
        String before = Files.isRegularFile(file) ? Files.readString(file) : null;
        Files.createDirectories(file.getParent());
        try {
            // The flip-mode line comes before the flip line on purpose, and the flip about x is
            // still expected to apply.
            Files.writeString(file, "cameraFlipMode=state\ncameraFlip=x,pitch\n");
            // Loads `PodView` through `MixinStart.fresh()`, so the pod file is read anew in that
            // loader. Worked example: (0.6, 0.3, 0.74) turned 180° about x gives (0.6, -0.3,
            // -0.74), with y and z negated.
            Object view = Class.forName(PodView.class.getName(), true, MixinStart.fresh()).getConstructor().newInstance();
            assertEquals("(0.6, -0.3, -0.74)", ((Supplier<?>) view).get());
        } finally {
            if (before == null) {
                Files.delete(file);
            } else {
                Files.writeString(file, before);
            }
        }
    }

    /** The pod view of a computer looking along (0.6, 0.3, 0.74), in a fresh start that reads the pod file anew. */
    public static final class PodView implements Supplier<String> {
        @Override
        public String get() {
            StabilizerControllerBlockEntity computer =
                new StabilizerControllerBlockEntity(BlockPos.ZERO, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
            computer.setPodViewEnabled(true);
            computer.setDesiredPodWorldDirection(new Vec3(0.6, 0.3, 0.74));
            return computer.getPodDesiredWorldDirection().toString();
        }
    }

    /** The pod chain switch, the lock-camera flag and the camera offset, as a fresh start reads them. */
    private static List<Object> readPodConfig() throws Exception {
        // Rebuilds the test's classpath as URLs.
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(Path.of(entry).toUri().toURL());
        }
        // The platform loader is the parent, so the mod classes are defined again in `fresh` and
        // their static initialisers read the file anew. The loader is closed after the reflective
        // calls.
        try (URLClassLoader fresh = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> link = Class.forName("com.cytalix.firecontrolcompat.PodLinkSwitch", true, fresh);
            Class<?> offset = Class.forName("com.cytalix.firecontrolcompat.PodCameraOffset", true, fresh);
            // The results are Boolean and String values from the bootstrap loader, so they compare
            // equal to `List.of(true, true, "...")` in the caller.
            return List.of(link.getMethod("enabled").invoke(null), link.getMethod("lockCameraEnabled").invoke(null),
                offset.getMethod("offset").invoke(null).toString());
        }
    }

    /** Binds a seat at the position to the computer and sits a new player in it. */
    private ServerPlayer seated(StabilizerControllerBlockEntity computer, BlockPos seatPos, String name) {
        // Unlike `clientSeatedAt`, the seat sits at the bound block's own height
        // (`seatPos.getY()`), and a new server player is created at the seat's position.
        computer.bind(BindingSlot.SEAT, BindingRef.of(seatPos));
        Entity seat = new Entity(null, level) {
        };
        seat.setPos(seatPos.getX() + 0.5, seatPos.getY(), seatPos.getZ() + 0.5);
        level.addFreshEntity(seat);
        ServerPlayer player = game.server.addPlayer(name, level, seat.position());
        player.startRiding(seat, true);
        // The seat is discarded before the player.
        cleanup.add(seat::discard);
        cleanup.add(player::discard);
        return player;
    }

    @Test
    void onAnAircraftWithOnlyIrAntiTankRacksTheHudHeartbeatNamesBothSlots() {
        BlockPos at = new BlockPos(-110, 70, 0);
        StabilizerControllerBlockEntity computer = clientSeatedAt(at);
        BlockPos rack = at.offset(3, 0, 0);
        // A launcher block 3 blocks east holding two IR anti-tank rounds in slot 0 and bound as an
        // aircraft rack. With CLOSE selected, the 20 server ticks give the HUD heartbeat time to
        // reach the client.
        level.setBlock(rack, MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER.get().defaultBlockState(), 3);
        ((Container) level.getBlockEntity(rack)).setItem(0, new ItemStack(BeamMissileRegistry.IR_ATGM.get(), 2));
        cleanup.add(() -> level.removeBlock(rack, false));
        computer.getAircraftMissileRacks().add(BindingRef.of(rack));
        computer.setSelectedAircraftWeapon(MianbaoAircraftCompat.WeaponType.CLOSE);

        for (int i = 0; i < 20; i++) game.server.tickServer();
        Minecraft.getInstance().tick();
        // The air-to-ground weapon takes its display name from `AtgmAirRack.LABEL`. Slot 0's input
        // label and the only HUD line for CLOSE are expected to be the same literal.
        assertEquals(AtgmAirRack.LABEL, MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT.displayName().getString());
        assertEquals("\u7a7a\u5c04\u7ea2\u5916\u5f39", FireControlWeaponInputs.label(0).getString());
        assertEquals(List.of("\u7a7a\u5c04\u7ea2\u5916\u5f39"), RadarHudRenderer.aircraftWeaponHudLines(
            MianbaoAircraftCompat.WeaponType.CLOSE).stream().map(Component::getString).toList());
    }

    @Test
    void theRadarFrameLabelsTheLockByItsRadarsCallSignAndTheLockMarkerPointsWhereItWillBe() {
        UUID hull = UUID.randomUUID();
        // This plot uses the overworld key, not the `level` field. The hull and the computer are
        // registered there, and the payload addresses them by position and hull id.
        ServerLevel plot = new ServerLevel(game.server, Level.OVERWORLD);
        SubLevelContainer.getContainer(plot).add(new SubLevel(hull, plot));
        BlockPos at = new BlockPos(-110, 70, 0);
        plot.setBlockEntity(new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState()));
        cleanup.add(() -> plot.removeBlockEntity(at));
        // Names the hull "Viper" for the computer. A server tick and a client tick carry the name
        // to the client.
        PacketDistributor.sendToServer(new RadarNamePayload(at, hull, "Viper"));
        game.server.tickServer();
        Minecraft.getInstance().tick();

        Vec3 center = game.clientPlayer.getEyePosition().add(0, 0, 20);
        // A 2-block box 20 blocks along +z from the eye, marked as the radar target and also as
        // the optical lock point. The world frame is then expected to draw exactly the text "LOCK
        // Viper".
        ClientRadarState.setContacts(List.of(new ClientRadarState.Contact(hull, AABB.ofSize(center, 2, 2, 2))));
        ClientRadarState.setTargets(hull, null);
        ClientAimState.setOpticalLock(true, false, center);
        cleanup.add(() -> ClientRadarState.setContacts(List.of()));
        cleanup.add(() -> ClientRadarState.setTargets(null, null));
        cleanup.add(() -> ClientAimState.setOpticalLock(false, false, null));
        GuiGraphics hud = new GuiGraphics(854, 480);
        Minecraft.getInstance().player.setPos(game.clientPlayer.position());
        RadarHudRenderer.renderWorldFrames(hud, Minecraft.getInstance(), 1.0F);
        assertEquals(List.of("LOCK Viper"), hud.texts());
        // The first marker render goes to a throwaway canvas. The later render onto `hud` is the
        // one checked.
        ThirdPersonAimHudRenderer.renderOpticalMarkers(new GuiGraphics(854, 480), Minecraft.getInstance(), 854, 480, 1.0F, 0, 0);
        LocalPlayer viewer = Minecraft.getInstance().player;
        float yaw = viewer.getYRot(), pitch = viewer.getXRot();
        Minecraft.getInstance().tick(); // a game tick for the contact to move in; the view stays where it was
        // The client tick may turn the view, so the saved angles are put back. Only the contact
        // should have moved, by 0.5 blocks along x.
        viewer.setYRot(yaw);
        viewer.setXRot(pitch);
        ClientRadarState.setContacts(List.of(new ClientRadarState.Contact(hull, AABB.ofSize(center.add(0.5, 0, 0), 2, 2, 2))));
        ThirdPersonAimHudRenderer.renderOpticalMarkers(hud, Minecraft.getInstance(), 854, 480, 1.0F, 0, 0);
        // The last fill is expected to be a 4×4-pixel square centred at (256, 240), on the
        // vertical centre of the 480-pixel-high screen.
        assertEquals(new GuiGraphics.Fill(254, 238, 258, 242, 0xEEFFAA00), hud.fills().get(hud.fills().size() - 1));

        PacketDistributor.sendToServer(new RadarNamePayload(at, hull, ""));
        game.server.tickServer();
    }
}
