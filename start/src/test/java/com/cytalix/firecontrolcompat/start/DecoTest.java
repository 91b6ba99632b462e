/*
 * Checks the decorative blocks and the creative tabs that show them. The deco tab must list the
 * fifteen `DECO` blocks in order. The same list must be added when the mod handles the contents
 * event for the other mod's modelling tab, and nothing for any other tab. A deco item is used on a
 * stone block to show that it places its block and uses up one item. `banners` opens a creative
 * screen on a tab and fires the screen render event. The test then reads back the banner sprites
 * the mod draws over the item grid.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.deco.DecoRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.Test;

/** Job 72: the decorative blocks, their creative tab with banners, and Yuushya's Modelling tab. */
class DecoTest {
    /**
     * The expected item paths, in the order the deco tab must list them; the same order is
     * expected in the modelling tab.
     */
    private static final List<String> DECO = List.of("abydos", "millennium", "trinity", "schale", "shanhaijing", "red_winter",
        "gehenna", "hyakkiyako", "arius", "odyssey", "highlander", "wild_hunt", "valkyrie", "dark_angels", "ultramarines");

    private final Start game = Start.boot(Dist.CLIENT);

    /**
     * Maps stacks to their item registry paths, dropping the namespace, so the lists can be
     * compared with `DECO`.
     */
    private static List<String> paths(List<ItemStack> stacks) {
        return stacks.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
    }

    @Test
    void decoTabListsTheFifteenBlocksInSectionOrderAndYuushyasModellingTabGetsThemToo() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(
            ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "fire_control_eye_deco"));
        assertEquals(DecoRegistry.DECO_TAB_KEY, tab.getDisplayName().key());
        assertEquals(DECO, paths(tab.buildContents()));
        // Each deco name must also be a registered block, not only an item.
        assertTrue(Start.registered(BuiltInRegistries.BLOCK).containsAll(DECO));

        BuildCreativeModeTabContentsEvent modelling = new BuildCreativeModeTabContentsEvent(ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("yuushya", "modelling")));
        // Posting the contents event on the mod bus collects what the mod's handler adds;
        // `added()` returns those stacks in order.
        game.modBus.post(modelling);
        assertEquals(DECO, paths(modelling.added()));

        BuildCreativeModeTabContentsEvent other = new BuildCreativeModeTabContentsEvent(ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("yuushya", "other")));
        game.modBus.post(other);
        // A tab with a different key gets nothing, so the handler adds to the modelling tab only.
        assertTrue(other.added().isEmpty());
    }

    @Test
    void aDecoBlockIsPlacedByUsingItsItemOnABlock() {
        ServerLevel level = game.server.overworld();
        // Coordinates far from the other tests' areas keep this placement away from their blocks.
        BlockPos ground = new BlockPos(5000, 60, 5000);
        level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        // The player stands one block above the ground and two blocks north of it, facing the top
        // face that is clicked.
        ServerPlayer player = game.server.addPlayer("Decorator", level, Vec3.atCenterOf(ground.offset(0, 1, -2)));
        ResourceLocation abydos = ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "abydos");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(abydos), 2));
        try {
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
            assertSame(BuiltInRegistries.BLOCK.get(abydos), level.getBlockState(ground.above()).getBlock());
            // Placing uses one item from the stack of two, leaving one.
            assertEquals(1, player.getMainHandItem().getCount());
        } finally {
            player.discard();
            level.removeBlock(ground.above(), false);
            level.removeBlock(ground, false);
        }
    }

    /**
     * Draws nothing itself: it returns only the sprites that render event handlers add to
     * `graphics`.
     */
    private static List<GuiGraphics.Sprite> banners(CreativeModeTab tab) {
        CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen();
        // A 427 by 240 screen puts the inventory panel at the position worked out in the banner
        // test.
        screen.init(Minecraft.getInstance(), 427, 240);
        screen.selectTab(tab);
        GuiGraphics graphics = new GuiGraphics(427, 240);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, 0, 0, 0.0F));
        return graphics.sprites();
    }

    @Test
    void bannersSitOnTheFirstRowOfEachVisibleSectionOfTheDecoAndWeaponsTabsOnly() {
        // The panel is centred: (427 - 195) / 2 = 116 across, (240 - 136) / 2 = 52 down; the grid starts 8 and 17 in.
        assertEquals(List.of(
                new GuiGraphics.Sprite(ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "bluearchive_banner"), 124, 69, 162, 18),
                new GuiGraphics.Sprite(ResourceLocation.fromNamespaceAndPath("firecontrolcompat", "warhammer_banner"), 124, 69 + 3 * 18, 162, 18)),
            banners(DecoRegistry.decoTab()));

        List<GuiGraphics.Sprite> weapons = banners(BeamMissileRegistry.FIRE_CONTROL_EYE_TAB.get());
        assertEquals(List.of("missile_banner", "shell_banner", "underwater_banner"),
            weapons.stream().map(s -> s.sprite().getPath()).toList());
        // The weapons tab's banners are on rows 0, 2 and 4 of the grid, 36 pixels apart.
        assertEquals(List.of(69, 69 + 2 * 18, 69 + 4 * 18), weapons.stream().map(GuiGraphics.Sprite::y).toList());

        // A tab built on the spot has no sections, so no banner is drawn on it.
        assertTrue(banners(CreativeModeTab.builder().title(Component.literal("Other")).build()).isEmpty());
    }
}
