/*
 * Tests switching Yuushya show blocks into big cannon barrels and back again. The client sends a
 * YuushyaCannonTypePayload carrying a type ordinal, and the server applies it on its next tick.
 * The switch swaps the block state and block entity but keeps the facing and the persistent data.
 * Other tests cover the cannon-type selector on the show-block screen, how a converted barrel
 * links to neighbouring big cannon parts, choices that are ignored, the show block entity type
 * accepting barrel states, and the wrapping of baked barrel models. Every block placed through
 * place is recorded and removed after each test, so tests can reuse spots near the client player.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonBlockEntity;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaBigCannonCompat;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaCannonType;
import com.cytalix.firecontrolcompat.compat.yuushya.YuushyaShowBigCannonBarrelBlock;
import com.cytalix.firecontrolcompat.network.YuushyaCannonTypePayload;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.client.NeoShowBlockModel;
import com.yuushya.modelling.gui.showblock.ShowBlockScreen;
import com.yuushya.modelling.registries.BlockEntityRegistry;
import com.yuushya.modelling.registries.BlockRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonTubeBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.index.CBCBlocks;

/** Job 71: Yuushya show blocks as cannon barrels. */
class YuushyaBarrelTest {
    /**
     * Each test instance boots its own client-side game.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Filled by place and emptied from the level in clear; blocks set any other way are not
     * removed.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void clear() {
        placed.forEach(pos -> level.removeBlock(pos, false));
    }

    /** A position near the client's player, within reach. */
    private BlockPos nearPlayer(int dx, int dz) {
        // The offsets stay small because the server ignores choices for blocks out of reach, and a
        // block ten blocks away is rejected in
        // choicesFromOutOfReachOrForUnknownTypesChangeNothing.
        return game.clientPlayer.blockPosition().offset(dx, 0, dz);
    }

    private BlockPos place(BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
        placed.add(pos);
        return pos;
    }

    private BlockPos showBlock(BlockPos pos, Direction facing) {
        // The show block is given a horizontal facing, which both conversions are expected to
        // keep.
        return place(pos, BlockRegistry.SHOW_BLOCK.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
    }

    /** The client picks the type; the server takes it on its next tick. */
    private void choose(BlockPos pos, YuushyaCannonType type) {
        // The type goes over the wire as its ordinal, so an index that matches no type, such as
        // 99, is expected to be ignored.
        PacketDistributor.sendToServer(new YuushyaCannonTypePayload(pos, type.ordinal()));
        // The block only changes after this server tick, so every assertion on the server state
        // has to come after it.
        game.server.tickServer();
    }

    @Test
    void choosingBigBarrelTurnsTheShownPartIntoABarrelKeepingItsDataAndNoneTurnsItBack() {
        BlockPos pos = showBlock(nearPlayer(2, 1), Direction.EAST);
        // This marker in the persistent data shows that the data follows the part through both
        // conversions.
        level.getBlockEntity(pos).getPersistentData().putString("Shown", "minecraft:stone");

        choose(pos, YuushyaCannonType.BIG);

        BlockState barrel = level.getBlockState(pos);
        assertTrue(YuushyaBigCannonCompat.isBigCannonBarrel(barrel));
        assertEquals(YuushyaCannonType.BIG, YuushyaBigCannonCompat.currentType(barrel));
        // Facing EAST gives CANNON_AXIS X when no neighbouring cannon part decides it;
        // barrelRunsAlongANeighbouringCannonAndJoinsOnlyOneOfTheSameMaterial shows a neighbour
        // overriding this.
        assertEquals(Direction.Axis.X, barrel.getValue(YuushyaShowBigCannonBarrelBlock.CANNON_AXIS));
        assertEquals(Direction.EAST, barrel.getValue(BlockStateProperties.HORIZONTAL_FACING));
        BlockEntity cannon = level.getBlockEntity(pos);
        assertInstanceOf(YuushyaBigCannonBlockEntity.class, cannon);
        assertEquals("minecraft:stone", cannon.getPersistentData().getString("Shown"));
        // The saved block entity carries the cannon behaviour under CANNON_BEHAVIOR_TAG.
        assertTrue(cannon.saveWithoutMetadata(RegistryAccess.BUILT_IN).contains(YuushyaBigCannonCompat.CANNON_BEHAVIOR_TAG));

        // NONE turns the part back into a plain show block with the same facing and marker and a
        // block entity that is no longer a cannon.
        choose(pos, YuushyaCannonType.NONE);

        assertSame(BlockRegistry.SHOW_BLOCK.get(), level.getBlockState(pos).getBlock());
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING));
        BlockEntity shown = level.getBlockEntity(pos);
        assertFalse(shown instanceof YuushyaBigCannonBlockEntity);
        assertEquals("minecraft:stone", shown.getPersistentData().getString("Shown"));
    }

    /** The show-block screen with another mod's selector added after it was built, as later init hooks do. */
    private static final class ScreenWithForeignSelector extends ShowBlockScreen {
        private ScreenWithForeignSelector(ShowBlockEntity blockEntity) {
            super(blockEntity);
        }

        @Override
        protected void init() {
            super.init();
            // This adds a Boolean cycle button whose label reuses the NONE translation key, so it
            // looks like the cannon selector. The test still expects the real selector to remain
            // the screen's only child.
            addRenderableWidget(CycleButton.<Boolean>builder(value -> Component.translatable("gui.create_fire_control.yuushya_cannon_type.none"))
                .withValues(List.of(false, true)).create(0, 0, 40, 20, Component.empty(), (button, value) -> { }));
        }
    }

    @Test
    void theShowBlockScreensCannonTypeSelectorConvertsThePartAndPushesOutForeignSelectors() {
        BlockPos pos = showBlock(nearPlayer(-1, -2), Direction.NORTH);
        ShowBlockScreen screen = new ScreenWithForeignSelector((ShowBlockEntity) level.getBlockEntity(pos));
        // The checks run after one render, so by then the foreign selector must be gone from the
        // children.
        screen.init(Minecraft.getInstance(), 400, 240);
        screen.render(new GuiGraphics(400, 240), 0, 0, 0.0F);

        List<? extends GuiEventListener> children = screen.children();
        // Only the cannon selector is left. It starts at NONE and sits at x 252 on a 400-wide
        // screen.
        assertEquals(1, children.size());
        CycleButton<?> selector = (CycleButton<?>) children.get(0);
        assertEquals(YuushyaCannonType.NONE, selector.getValue());
        assertEquals(252, selector.getX());

        // A click cycles NONE to MEDIUM, and after the server tick the block state also reports
        // MEDIUM, so the click sent a choice to the server.
        selector.mouseClicked(selector.getX() + 1, selector.getY() + 1, 0);
        game.server.tickServer();

        assertEquals(YuushyaCannonType.MEDIUM, selector.getValue());
        assertEquals(YuushyaCannonType.MEDIUM, YuushyaBigCannonCompat.currentType(level.getBlockState(pos)));
        // A second click moves MEDIUM to BIG, which makes the part a big barrel.
        selector.mouseClicked(selector.getX() + 1, selector.getY() + 1, 0);
        game.server.tickServer();

        assertEquals(YuushyaCannonType.BIG, selector.getValue());
        assertTrue(YuushyaBigCannonCompat.isBigCannonBarrel(level.getBlockState(pos)));
    }

    @Test
    void barrelStatesGetTheCannonBlockEntityFromAnyTypeAndTheShowBlockEntityTypeAcceptsThem() {
        BlockState barrel = YuushyaBigCannonCompat.SHOW_BIG_CANNON_BARREL.get().defaultBlockState();
        BlockEntityType<ShowBlockEntity> show = BlockEntityRegistry.SHOW_BLOCK_ENTITY.get();
        // The show block entity type builds the cannon block entity for barrel states only and
        // builds something else for the plain show block state.
        assertInstanceOf(YuushyaBigCannonBlockEntity.class, show.create(BlockPos.ZERO, barrel));
        assertFalse(show.create(BlockPos.ZERO, BlockRegistry.SHOW_BLOCK.get().defaultBlockState()) instanceof YuushyaBigCannonBlockEntity);
        // isValid must accept barrel states, because barrels keep using the show block entity
        // type.
        assertTrue(show.isValid(barrel));
    }

    @Test
    void barrelRunsAlongANeighbouringCannonAndJoinsOnlyOneOfTheSameMaterial() {
        BlockPos pos = showBlock(nearPlayer(-2, 1), Direction.EAST);
        Block nethersteel = CBCBlocks.NETHERSTEEL_CANNON_BARREL.get();
        // A steel tube is built directly, so the two neighbours are made of different materials.
        Block steel = new BigCannonTubeBlock(BlockBehaviour.Properties.of(), BigCannonMaterial.STEEL);
        // The northern neighbour faces north and the southern one faces south, so both run along
        // z.
        BlockPos north = place(pos.relative(Direction.NORTH), nethersteel.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH));
        BlockPos south = place(pos.relative(Direction.SOUTH), steel.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH));

        choose(pos, YuushyaCannonType.BIG);

        // The axis becomes Z from the neighbours, even though the show block faces EAST.
        assertEquals(Direction.Axis.Z, level.getBlockState(pos).getValue(YuushyaShowBigCannonBarrelBlock.CANNON_AXIS));
        IBigCannonBlockEntity barrel = (IBigCannonBlockEntity) level.getBlockEntity(pos);
        // The barrel links only to the nethersteel barrel to the north, and both sides of that
        // link agree; the steel tube to the south stays unlinked in both directions.
        assertTrue(barrel.cannonBehavior().isConnectedTo(Direction.NORTH));
        assertFalse(barrel.cannonBehavior().isConnectedTo(Direction.SOUTH));
        assertTrue(((IBigCannonBlockEntity) level.getBlockEntity(north)).cannonBehavior().isConnectedTo(Direction.SOUTH));
        assertFalse(((IBigCannonBlockEntity) level.getBlockEntity(south)).cannonBehavior().isConnectedTo(Direction.NORTH));
    }

    @Test
    void choicesFromOutOfReachOrForUnknownTypesChangeNothing() {
        BlockPos far = showBlock(nearPlayer(10, 0), Direction.NORTH);
        // Ten blocks away, the BIG choice leaves the block a plain show block.
        choose(far, YuushyaCannonType.BIG);
        assertSame(BlockRegistry.SHOW_BLOCK.get(), level.getBlockState(far).getBlock());

        BlockPos near = showBlock(nearPlayer(1, -2), Direction.NORTH);
        // Ordinal 99 matches no type. Neither it nor the SINGLE_STEEL choice that follows at a
        // reachable block turns the part into anything other than a plain show block.
        PacketDistributor.sendToServer(new YuushyaCannonTypePayload(near, 99));
        game.server.tickServer();
        choose(near, YuushyaCannonType.SINGLE_STEEL);
        assertSame(BlockRegistry.SHOW_BLOCK.get(), level.getBlockState(near).getBlock());
    }

    @Test
    void bakedBarrelModelsAreWrappedAsShowBlockModels() {
        Block barrel = YuushyaBigCannonCompat.SHOW_BIG_CANNON_BARREL.get();
        List<BlockState> states = barrel.getStateDefinition().getPossibleStates();
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        BakedModel baked = new BakedModel() {
        };
        // The first barrel state is skipped, so the map is missing one state; the size check below
        // shows that the handler wraps only the entries present and adds none.
        states.stream().skip(1).forEach(state -> models.put(BlockModelShaper.stateToModelLocation(state), baked));

        // Posting the event on the mod bus runs the handlers registered there for model baking.
        game.modBus.post(new ModelEvent.ModifyBakingResult(models));

        assertEquals(states.size() - 1, models.size());
        // Every entry left in the map must now be a show-block model wrapping the baked one.
        assertTrue(models.values().stream().allMatch(NeoShowBlockModel.class::isInstance));
    }
}
