/*
 * Boots a client-side game and checks the missile side of the mod against it, covering
 * registration, rendering, item placement and flight. Most tests spawn rounds through spawn(),
 * which records each entity so that clear() can discard it after every test. The tests then drive
 * the server one tick at a time and compare velocities, removal and the level's list of
 * explosions. Some tests draw through a MultiBufferSource that only records the name of each
 * render type asked for, so what gets drawn can be compared as a list of strings. The block
 * positions used at 300,64,300, 300,63,300 and 0,60,0 are reset to air after each test.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.NevaLauncher;
import com.cytalix.firecontrolcompat.NevaLauncherBlockEntity;
import com.cytalix.firecontrolcompat.client.MissileFarMarker;
import com.cytalix.firecontrolcompat.client.MissileVisualSupport;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.entity.HeavyAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.sonar.SonarBlocks;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.renderer.GeoItemRenderer;

class MissilesTest {
    /**
     * A fresh boot for each test instance, because JUnit builds a new instance per test method;
     * level is the server's overworld of that boot.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Every entity spawn() creates, plus the players some tests add, so that clear() can discard
     * them all.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void clear() {
        // Discards before the blocks are cleared, so no round left over from a test can hit the
        // ground or explode in the next one.
        spawned.forEach(Entity::discard);
        // The block entity is removed before the block is set to air, so a launcher or stabilizer
        // controller left by a test does not stay at that position.
        level.removeBlockEntity(new BlockPos(300, 64, 300));
        level.setBlock(new BlockPos(300, 64, 300), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(new BlockPos(300, 63, 300), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 60, 0), Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Creates the entity in the server level, places it and gives it a starting velocity in blocks
     * per tick, then adds it to the world. Nothing is ticked yet, so the first tickServer() is the
     * entity's first tick.
     */
    private <T extends Entity> T spawn(EntityType<T> type, Vec3 at, Vec3 velocity) {
        T entity = type.create(level);
        entity.setPos(at);
        entity.setDeltaMovement(velocity);
        level.addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    /**
     * Reduces stacks to their items so that creative tab contents can be compared by identity and
     * order, regardless of stack counts.
     */
    private static List<Item> items(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getItem).toList();
    }

    @Test
    void roundsTheirRenderersIconsAndTheWeaponsTabAreJoined() {
        // Checks registration by registry path, then checks that every one of the seven types has
        // an entity renderer and that the Neva launcher block entity has a block entity renderer.
        List<String> types = Start.registered(BuiltInRegistries.ENTITY_TYPE);
        assertTrue(types.containsAll(List.of("aircraft_infrared_tanshe", "beamrider_tanshe", "heavy_aa_tanshe",
                "infrared_tanshe", "ir_atgm_tanshe", "loitering_tanshe", "neva_tanshe")));
        for (EntityType<?> type : List.of(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), BeamMissileRegistry.INFRARED_TANSHE.get(),
                BeamMissileRegistry.AIRCRAFT_INFRARED_TANSHE.get(), BeamMissileRegistry.LOITERING_TANSHE.get(),
                BeamMissileRegistry.HEAVY_AA_TANSHE.get(), BeamMissileRegistry.NEVA_TANSHE.get(),
                BeamMissileRegistry.IR_ATGM_TANSHE.get())) {
            assertTrue(game.entityRenderers.renderers().containsKey(type), type.toString());
        }
        assertTrue(game.entityRenderers.blockEntityRenderers().containsKey(NevaLauncher.NEVA_LAUNCHER_BE.get()));

        for (Item icon : List.of(BeamMissileRegistry.INFRARED_MISSILE.get(), BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get(),
                BeamMissileRegistry.NEVA_MISSILE.get(), NevaLauncher.NEVA_LAUNCHER_ITEM.get())) {
            // These four items must draw through a GeckoLib item renderer rather than as a flat
            // icon.
            assertTrue(IClientItemExtensions.of(icon).getCustomRenderer() instanceof GeoItemRenderer<?>, icon.toString());
        }

        // The tab's order matters: the five missile items come first, then the rest of the mod's
        // items, with the strike terminal at index 5 and the EMP shell at index 14.
        List<Item> tab = items(BeamMissileRegistry.FIRE_CONTROL_EYE_TAB.get().buildContents());
        assertEquals(List.of(BeamMissileRegistry.INFRARED_MISSILE.get(), BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get(),
                BeamMissileRegistry.NEVA_MISSILE.get(), BeamMissileRegistry.IR_ATGM.get(),
                NevaLauncher.NEVA_LAUNCHER_ITEM.get()), tab.subList(0, 5));
        assertEquals("firecontrolcompat:strike_terminal", tab.get(5).toString());
        assertEquals("firecontrolcompat:emp_shell", tab.get(14).toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void geckoRoundsIconsAndTheNevaLauncherDrawWithTheirShippedModels() {
        List<String> asked = new ArrayList<>();
        // Records the string form of each RenderType requested and hands back a throwaway buffer,
        // so each render call can be checked for which texture it bound.
        MultiBufferSource buffers = type -> {
            asked.add(type.toString());
            return new BufferBuilder();
        };
        var client = Minecraft.getInstance().level;
        Map<EntityType<?>, String> rounds = Map.of(BeamMissileRegistry.INFRARED_TANSHE.get(), "fim92texture",
                BeamMissileRegistry.HEAVY_AA_TANSHE.get(), "48n6texture", BeamMissileRegistry.NEVA_TANSHE.get(), "s125texture",
                BeamMissileRegistry.IR_ATGM_TANSHE.get(), "ir_atgm_texture");
        rounds.forEach((type, texture) -> {
            // Each round is added to the client level before rendering and discarded afterwards.
            // The list is cleared just before the call, so each assertion sees only that one
            // renderer's request.
            Entity round = type.create(client);
            client.addFreshEntity(round);
            asked.clear();
            ((EntityRendererProvider) game.entityRenderers.renderers().get(type)).create(new EntityRendererProvider.Context())
                    .render(round, 0.0F, 0.0F, new PoseStack(), buffers, 0);
            round.discard();
            // Each round must ask for exactly one cutout render type, bound to its own texture;
            // for example, the Neva round asks for textures/entity/s125texture.png.
            assertEquals(List.of("entity_cutout_no_cull[firecontrolcompat:textures/entity/" + texture + ".png]"), asked);
        });

        for (Item icon : List.of(BeamMissileRegistry.INFRARED_MISSILE.get(), BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get(),
                BeamMissileRegistry.NEVA_MISSILE.get(), NevaLauncher.NEVA_LAUNCHER_ITEM.get())) {
            // The icons are only drawn here and not asserted, so this loop passes as long as
            // rendering each model in the GUI context does not throw.
            IClientItemExtensions.of(icon).getCustomRenderer().renderByItem(new ItemStack(icon), ItemDisplayContext.GUI,
                    new PoseStack(), buffers, 0, 0);
        }

        BlockPos at = new BlockPos(300, 64, 300);
        // The launcher is placed with block flag 3 so its block entity exists before the renderer
        // is handed level.getBlockEntity(at). It must bind the same s125 texture as the Neva
        // round.
        level.setBlock(at, NevaLauncher.NEVA_LAUNCHER.get().defaultBlockState(), 3);
        asked.clear();
        ((BlockEntityRendererProvider) game.entityRenderers.blockEntityRenderers().get(NevaLauncher.NEVA_LAUNCHER_BE.get()))
                .create(new BlockEntityRendererProvider.Context()).render(level.getBlockEntity(at), 0.0F, new PoseStack(), buffers, 0, 0);
        assertEquals(List.of("entity_cutout_no_cull[firecontrolcompat:textures/entity/s125texture.png]"), asked);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theBeamRiderAndTheLoiteringMunitionAreDrawnAsTheirItems() {
        var client = Minecraft.getInstance().level;
        for (EntityType<?> type : List.of(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), BeamMissileRegistry.LOITERING_TANSHE.get())) {
            Entity round = type.create(client);
            client.addFreshEntity(round);
            List<String> asked = new ArrayList<>();
            EntityRenderer renderer = ((EntityRendererProvider) game.entityRenderers.renderers().get(type))
                    .create(new EntityRendererProvider.Context());
            // The beam rider and the loitering round draw as items, so the only request is the
            // translucent item-entity type on the block atlas, not an entity texture.
            renderer.render(round, 0.0F, 0.0F, new PoseStack(), t -> {
                asked.add(t.toString());
                return new BufferBuilder();
            }, 0);
            round.discard();
            assertEquals(List.of("item_entity_translucent_cull[minecraft:textures/atlas/blocks.png]"), asked, type.toString());
        }
    }

    @Test
    void nevaLauncherPlacedFromItsItemHoldsItsBlockEntityAndAnswersItsOperator() {
        BlockPos ground = new BlockPos(300, 63, 300);
        BlockPos at = ground.above();
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        // The player stands one block on the -z (north) side of the launcher spot, which is why
        // the second click below hits the launcher's north face.
        ServerPlayer player = game.server.addPlayer("Crew", level, Vec3.atCenterOf(at.offset(0, 0, -1)));
        spawned.add(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NevaLauncher.NEVA_LAUNCHER_ITEM.get()));
        // A click on the top face of the stone places the launcher one block above it. The
        // single-item stack is used up, which leaves the hand empty.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        assertTrue(level.getBlockEntity(at) instanceof NevaLauncherBlockEntity);
        assertTrue(player.getMainHandItem().isEmpty());

        // A second click, now empty-handed, goes to the placed launcher itself. Its first chat
        // reply to the player is the ready message key.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
        assertEquals("message.firecontrolcompat.neva_ready", player.receivedMessages().get(0).key());
    }

    @Test
    void guidedAirDefenceRoundsSpeedUpToTheirLimitAndNevaTurnsTowardItsRadarTarget() {
        // Three heavy rounds differ only in flags: one is marked AA-guided, one is display-guided
        // and starts at 28 per tick, and one is unflagged.
        HeavyAirDefenseMissileEntity heavy = spawn(BeamMissileRegistry.HEAVY_AA_TANSHE.get(), new Vec3(0, 100, 0), new Vec3(0, 0, 10));
        heavy.getPersistentData().putBoolean("CreateFireControlAaGuided", true);
        HeavyAirDefenseMissileEntity fast = spawn(BeamMissileRegistry.HEAVY_AA_TANSHE.get(), new Vec3(0, 100, 0), new Vec3(0, 0, 28));
        fast.getPersistentData().putBoolean("CreateFireControlDisplayGuided", true);
        HeavyAirDefenseMissileEntity loose = spawn(BeamMissileRegistry.HEAVY_AA_TANSHE.get(), new Vec3(0, 100, 0), new Vec3(0, 0, 10));

        BlockPos controllerAt = new BlockPos(300, 64, 300);
        // A stabilizer controller at 300,64,300 holds a radar contact 1000 blocks along +x. The
        // Neva round finds it through the target UUID and the controller position, stored as a
        // packed long in the round's persistent data.
        StabilizerControllerBlockEntity controller =
                new StabilizerControllerBlockEntity(controllerAt, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(controller);
        UUID target = UUID.randomUUID();
        controller.putRadarContact(target, new StabilizerControllerBlockEntity.RadarContact(target,
                new Vec3(1000, 100, 0), Vec3.ZERO, false, 4.0));
        NevaAirDefenseMissileEntity neva = spawn(BeamMissileRegistry.NEVA_TANSHE.get(), new Vec3(0, 100, 0), new Vec3(0, 0, 10));
        neva.getPersistentData().putBoolean("CreateFireControlAaGuided", true);
        neva.getPersistentData().putUUID("CreateFireControlAaTarget", target);
        neva.getPersistentData().putLong("CreateFireControlAaController", controllerAt.asLong());

        game.server.tickServer();

        // After one tick the guided round goes from 10 to 12.5 (a factor of 1.25), the fast round
        // stops at TOP_SPEED, and the unflagged round keeps exactly (0,0,10). The Neva round
        // reaches 14.99 and has gained +x while keeping +z, so it has begun turning from +z toward
        // the contact at +x.
        assertEquals(12.5, heavy.getDeltaMovement().length(), 1.0E-9);
        assertEquals(HeavyAirDefenseMissileEntity.TOP_SPEED, fast.getDeltaMovement().length(), 1.0E-9);
        assertEquals(new Vec3(0, 0, 10), loose.getDeltaMovement());
        Vec3 v = neva.getDeltaMovement();
        assertEquals(14.99, v.length(), 1.0E-9);
        assertTrue(v.x > 0 && v.z > 0, "turned toward the target at +x: " + v);
    }

    @Test
    void infraredRoundTurnsAtMostTenDegreesATickAndGoesOffBesideItsTarget() {
        ServerPlayer target = game.server.addPlayer("Target", level, new Vec3(60, 100, 40));
        spawned.add(target);
        InfraredMissileEntity round = spawn(BeamMissileRegistry.INFRARED_TANSHE.get(), new Vec3(0, 100, 0), new Vec3(0, 0, 2));
        // The lock takes the target's UUID and its current position; the target is 60 along +x and
        // 40 along +z, while the round flies along +z.
        round.lockTarget(target.getUUID(), target.position());

        Vec3 before = round.getDeltaMovement();
        game.server.tickServer();
        Vec3 after = round.getDeltaMovement();
        // The turn angle is the arccos of the dot product of the unit velocities before and after
        // the tick. It must equal TURN_DEGREES exactly, and the speed must be the launch speed of
        // 2 times LAUNCH_BOOST_FACTOR.
        double turned = Math.toDegrees(Math.acos(before.normalize().dot(after.normalize())));
        assertEquals(BeamRidingMissileEntity.TURN_DEGREES, turned, 1.0E-6);
        assertEquals(2.0 * BeamRidingMissileEntity.LAUNCH_BOOST_FACTOR, after.length(), 1.0E-9);

        int explosions = level.explosions().size();
        // Ticks until the round is gone, with an upper bound of 200. It must then have caused
        // exactly one new explosion, centred within 0.001 of the target's bounding-box centre.
        for (int i = 0; i < 200 && !round.isRemoved(); i++) game.server.tickServer();
        assertTrue(round.isRemoved());
        assertEquals(explosions + 1, level.explosions().size());
        assertTrue(level.explosions().get(explosions).center().distanceTo(target.getBoundingBox().getCenter()) < 0.001);
    }

    @Test
    void roundHittingGroundInItsSafetyTimeIsADudAndAnArmedOneExplodes() {
        level.setBlock(new BlockPos(0, 60, 0), Blocks.STONE.defaultBlockState(), 3);
        int explosions = level.explosions().size();
        // Starts 2 blocks above a stone block at y=60 and falls 1 per tick, so it reaches the
        // ground inside its safety time. It is removed without adding any explosion.
        BeamRidingMissileEntity early = spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), new Vec3(0.5, 62, 0.5), new Vec3(0, -1, 0));
        for (int i = 0; i < 5 && !early.isRemoved(); i++) game.server.tickServer();
        assertTrue(early.isRemoved());
        assertEquals(explosions, level.explosions().size());

        // The same fall from y=100 takes long enough for the round to be armed on impact, so it
        // adds exactly one explosion.
        BeamRidingMissileEntity late = spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), new Vec3(0.5, 100, 0.5), new Vec3(0, -1, 0));
        for (int i = 0; i < 40 && !late.isRemoved(); i++) game.server.tickServer();
        assertTrue(late.isRemoved());
        assertEquals(explosions + 1, level.explosions().size());
    }

    @Test
    void anArmedRoundThatStrikesAPlayerExplodesWhereItStruck() {
        // The player stands on the round's fall line at x=300.5, z=0.5, 80 blocks below. The
        // explosion centre must lie inside the player's box grown by 0.5, not where the round
        // would hit the ground.
        ServerPlayer struck = game.server.addPlayer("Struck", level, new Vec3(300.5, 20, 0.5));
        spawned.add(struck);
        int explosions = level.explosions().size();
        BeamRidingMissileEntity round = spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), new Vec3(300.5, 100, 0.5), new Vec3(0, -1, 0));
        for (int i = 0; i < 40 && !round.isRemoved(); i++) game.server.tickServer();
        assertTrue(round.isRemoved());
        assertEquals(explosions + 1, level.explosions().size());
        assertTrue(struck.getBoundingBox().inflate(0.5).contains(level.explosions().get(explosions).center()));
    }

    @Test
    void roundGoesOffWhenItsFlightTimeRunsOut() {
        // At 0.01 per tick and y=200, nothing is reached, so only the flight-time limit ends the
        // round. It must still exist after MAX_FLIGHT_TICKS ticks and be removed with one
        // explosion on the next tick.
        BeamRidingMissileEntity round = spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), new Vec3(0, 200, 0), new Vec3(0, 0, 0.01));
        int explosions = level.explosions().size();
        for (int i = 0; i < BeamRidingMissileEntity.MAX_FLIGHT_TICKS; i++) game.server.tickServer();
        assertFalse(round.isRemoved());
        game.server.tickServer();
        assertTrue(round.isRemoved());
        assertEquals(explosions + 1, level.explosions().size());
    }

    @Test
    void interceptionPointLeadsAMovingTargetAndGivesUpOnAFasterOne() {
        BeamRidingMissileEntity round = spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), Vec3.ZERO, Vec3.ZERO);
        // Guidance speed 3: a target 30 ahead crossing at 1 per tick is met where both paths meet.
        Vec3 meet = round.interceptionPoint(Vec3.ZERO, new Vec3(0, 0, 30), new Vec3(1, 0, 0), 400);
        assertNotNull(meet);
        // Worked example: the target is at (t,0,30) at tick t, and the round covers 3t. Solving
        // 9t² = t² + 900 gives t ≈ 10.61, so the meeting point is about (10.61,0,30). Its length
        // divided by 3 equals its x, which is the check made here.
        assertEquals(meet.length() / 3.0, meet.x, 1.0E-9);
        // A target moving straight away at 5 per tick outruns a speed of 3, so there is no meeting
        // point. A still target 3000 ahead also gives null with the same last argument of 400.
        assertNull(round.interceptionPoint(Vec3.ZERO, new Vec3(0, 0, 30), new Vec3(0, 0, 5), 400));
        assertNull(round.interceptionPoint(Vec3.ZERO, new Vec3(0, 0, 3000), Vec3.ZERO, 400));
    }

    @Test
    void takenOverMunitionsStayTrackedAndDrawnFarBeyondTheirNormalRange() {
        ServerPlayer viewer = game.server.addPlayer("Viewer", level, new Vec3(0, 64, 0));
        spawned.add(viewer);
        // Both rounds hover 15000 blocks from the viewer. After one tick, the infrared round is
        // tracked for the viewer but the beam rider is not, until the CreateFireControlGuided flag
        // is set on it.
        InfraredMissileEntity own = spawn(BeamMissileRegistry.INFRARED_TANSHE.get(), new Vec3(15000, 300, 0), Vec3.ZERO);
        BeamRidingMissileEntity rider = spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), new Vec3(15000, 300, 0), Vec3.ZERO);
        ChunkMap tracking = level.getChunkSource().chunkMap;
        game.server.tickServer();
        assertTrue(tracking.tracked(own).isSeenBy(viewer));
        assertFalse(tracking.tracked(rider).isSeenBy(viewer), "a round nobody took over keeps the normal range");
        rider.getPersistentData().putBoolean("CreateFireControlGuided", true);
        game.server.tickServer();
        assertTrue(tracking.tracked(rider).isSeenBy(viewer));

        // A frustum that rejects every box: the infrared round is still drawn, while the viewer
        // player is culled as usual.
        Frustum behind = new Frustum() {
            @Override
            public boolean isVisible(net.minecraft.world.phys.AABB box) {
                return false;
            }
        };
        EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
        assertTrue(dispatcher.shouldRender(own, behind, 0, 0, 0));
        assertFalse(dispatcher.shouldRender(viewer, behind, 0, 0, 0));
    }

    @Test
    void onlyClientCopiesOutsideTheirLevelAreRemoteVisuals() {
        var client = Minecraft.getInstance().level;
        // Created in the client level but not yet added, the copy counts as a remote visual. Once
        // added, it no longer does, and a round in the server level is never one.
        BeamRidingMissileEntity copy = BeamMissileRegistry.BEAMRIDER_TANSHE.get().create(client);
        assertTrue(MissileVisualSupport.isRemoteVisual(copy));
        client.addFreshEntity(copy);
        assertFalse(MissileVisualSupport.isRemoteVisual(copy));
        copy.discard();
        assertFalse(MissileVisualSupport.isRemoteVisual(spawn(BeamMissileRegistry.BEAMRIDER_TANSHE.get(), Vec3.ZERO, Vec3.ZERO)));
        // After the copy is discarded, its native rendering is still not suppressed.
        assertFalse(MissileVisualSupport.shouldSuppressNative(copy));
    }

    @Test
    void farMarkerCoversRoundsFromTheNearLimitAndKeepsAMinimumSize() {
        // 95.9 is below NEAR_LIMIT, so it is not covered. The angular size is 1.9 divided by the
        // distance, for example 0.019 at 100, until it would fall below 0.0065: at 500, 1.9/500 =
        // 0.0038, so 0.0065 is returned instead.
        assertFalse(MissileFarMarker.covers(95.9));
        assertTrue(MissileFarMarker.covers(MissileFarMarker.NEAR_LIMIT));
        assertEquals(1.9 / 100.0, MissileFarMarker.angularSize(100.0), 1.0E-12);
        assertEquals(0.0065, MissileFarMarker.angularSize(500.0), 1.0E-12);
        assertEquals(192.0, MissileFarMarker.handoverDistance(), 1.0E-12);
    }

    @Test
    void missileTooltipsStopAtTheFirstMissingLineAndSonarsGetTheirHints() {
        List<Component> lines = new ArrayList<>();
        ItemStack neva = new ItemStack(BeamMissileRegistry.NEVA_MISSILE.get());
        // The Neva missile's own hover text yields only description_0. The sonar item instead gets
        // its two lines through an ItemTooltipEvent on the NeoForge bus, and the event is built
        // with a null player.
        neva.getItem().appendHoverText(neva, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        assertEquals(List.of("item.firecontrolcompat.neva_missile.description_0"), lines.stream().map(Component::key).toList());

        List<Component> sonar = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(SonarBlocks.SONAR_ITEM.get()), null, sonar));
        assertEquals(List.of("tooltip.firecontrolcompat.sonar", "tooltip.firecontrolcompat.sonar_hint"),
                sonar.stream().map(Component::key).toList());
    }
}
