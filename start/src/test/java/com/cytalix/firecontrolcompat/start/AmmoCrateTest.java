/*
 * Checks the ammo crate features in a booted game, using the overworld of its server. A caisson
 * block carries an AmmoCrateBlockEntity that stores one kind of missile, up to eight. A player's
 * right-click with an empty hand takes one back out, and breaking the caisson drops the missiles
 * still inside. AmmoLoadingCompat decides which items count as missiles and loads a launcher block
 * by simulating a right-click on it. The loading table item records a crate and a list of
 * launchers and passes that order to a maid. Each helper that places something adds an undo action
 * to the shared cleanup list, and clear() runs those actions after every test.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.AmmoClipboardItem;
import com.cytalix.firecontrolcompat.AmmoLoadingCompat;
import com.cytalix.firecontrolcompat.crate.AmmoCrateBlockEntity;
import com.cytalix.firecontrolcompat.crate.AmmoCrateRegistry;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AmmoCrateTest {
    /**
     * These items are registered when the class loads, under namespaces that AmmoLoadingCompat
     * accepts as missile sources; onlyMissilesOfTheKnownModsCountAsAmmo asserts that both of them
     * count as ammo.
     */
    private static final Item TAU = item("taov_weapons", "tau_missile");
    private static final Item AIM_120 = item("mianbaos_modernwarfare", "aim_120");

    /**
     * The launcher block is registered under the mianbaos_modernwarfare namespace. LAUNCHER_DATA
     * is built directly as a type valid only for that block, and it is only ever placed through
     * level.setBlockEntity.
     */
    private static final Block MIANBAO_LAUNCHER = Registry.register(BuiltInRegistries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "test_missilelauncher"), new MianbaoLauncher());
    private static final BlockEntityType<LauncherData> LAUNCHER_DATA =
        new BlockEntityType<>(LauncherData::new, Set.of(MIANBAO_LAUNCHER));

    /**
     * JUnit creates a new instance for each test method, so each test gets its own cleanup list;
     * game and level come from whatever Start.boot returns.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final List<Runnable> cleanup = new ArrayList<>();

    /** A Mianbao launcher: a right-click with an AIM-120 adds one to the "missileammo" its block entity keeps, up to four. */
    static final class MianbaoLauncher extends Block {
        MianbaoLauncher() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            // This assumes a block entity already exists at pos, because getBlockEntity would
            // otherwise return null; aMianbaoLauncherIsLoadedWithAFakeRightClickUntilItIsFull
            // places a LauncherData there before any use.
            CompoundTag data = level.getBlockEntity(pos).getPersistentData();
            // Any item other than an AIM-120, or a count that has already reached 4, passes. For
            // example, successive AIM-120 clicks take the count 0→1→2→3→4, and a fifth click is
            // rejected here.
            if (!stack.is(AIM_120) || data.getDouble("missileammo") >= 4) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            // The count is stored as a double in the block entity's persistent data, which is
            // where AmmoLoadingCompat.ammoCount reads it back. The held stack is not shrunk here.
            data.putDouble("missileammo", data.getDouble("missileammo") + 1);
            return ItemInteractionResult.SUCCESS;
        }
    }

    /**
     * Adds no state of its own; the counter is kept in the persistent data that BlockEntity
     * already provides.
     */
    static final class LauncherData extends BlockEntity {
        LauncherData(BlockPos pos, BlockState state) {
            super(LAUNCHER_DATA, pos, state);
        }
    }

    /**
     * Registers a plain item under the given id. It is also called inside a test to create ids
     * that the missile check must accept or reject.
     */
    private static Item item(String namespace, String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(namespace, path),
            new Item(new Item.Properties()));
    }

    @AfterEach
    void clear() {
        // Runs the undo actions in the order they were added: blocks removed, players and entities
        // discarded.
        cleanup.forEach(Runnable::run);
    }

    /** A caisson, which the CaissonAmmoMixin makes an ammo crate. */
    private AmmoCrateBlockEntity caisson(BlockPos at) {
        // setBlockAndUpdate creates the caisson's block entity, and the cast below fails with a
        // ClassCastException if that entity is not an AmmoCrateBlockEntity.
        level.setBlockAndUpdate(at,
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"))
                .defaultBlockState());
        cleanup.add(() -> level.removeBlock(at, false));
        return (AmmoCrateBlockEntity) level.getBlockEntity(at);
    }

    /** The player right-clicks the block with what they hold. */
    private void use(ServerPlayer player, BlockPos pos) {
        // Goes through the server game mode, the same route a real click takes, so the held item's
        // own handling and the block's handling both run. The hit is at the block's centre on its
        // top face.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private ServerPlayer player(String name) {
        // The player spawns at (0, 64, 600), at or next to every block position the tests use.
        ServerPlayer player = game.server.addPlayer(name, level, new Vec3(0, 64, 600));
        cleanup.add(player::discard);
        return player;
    }

    private static String lastMessage(ServerPlayer player) {
        // Returns the text of the newest message; if the player has received none, the get call
        // throws.
        return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
    }

    @Test
    void theAmmoCrateIsRegisteredOnTheCaissonAndTheLoadingTableShowsInTheToolsTab() {
        // The crate block entity type has to accept the caisson's default state; otherwise the
        // cast in caisson() could not succeed.
        assertTrue(AmmoCrateRegistry.AMMO_CRATE_BE.get().isValid(
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"))
                .defaultBlockState()));
        assertTrue(Start.registered(BuiltInRegistries.ITEM).contains("ammo_loading_table"));

        // tab() posts a fresh event on the mod bus for each id, so each event's added() contains
        // only what listeners put into that one tab.
        BuildCreativeModeTabContentsEvent tools = tab(ResourceLocation.withDefaultNamespace("tools_and_utilities"));
        BuildCreativeModeTabContentsEvent combat = tab(ResourceLocation.withDefaultNamespace("combat"));
        assertTrue(tools.added().stream().anyMatch(stack -> stack.is(AmmoCrateRegistry.AMMO_LOADING_TABLE.get())));
        assertFalse(combat.added().stream().anyMatch(stack -> stack.is(AmmoCrateRegistry.AMMO_LOADING_TABLE.get())));
    }

    private BuildCreativeModeTabContentsEvent tab(ResourceLocation id) {
        BuildCreativeModeTabContentsEvent event =
            new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
        game.modBus.post(event);
        return event;
    }

    @Test
    void aCaissonStoresMissilesAndHandsThemBackOneByOneAndDropsTheRestWhenBroken() {
        BlockPos at = new BlockPos(0, 64, 600);
        AmmoCrateBlockEntity crate = caisson(at);
        ServerPlayer player = player("Loader");
        // Worked case: 3 missiles go in, leaving the held stack at 0 and the crate at 3, and the
        // reply shows the item's name followed by 3/8.
        ItemStack held = new ItemStack(TAU, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);

        use(player, at);
        assertEquals(0, held.getCount());
        assertEquals(3, crate.count());
        assertEquals("弹药箱：" + held.getHoverName().getString() + " 3/8", lastMessage(player));

        // An empty hand takes one missile back into hotbar slot 0 and leaves 2 in the crate.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        use(player, at);
        assertEquals(TAU, player.getInventory().getItem(0).getItem());
        assertEquals(2, crate.count());

        // Breaking the block drops the remaining two missiles as item entities within one block of
        // it, and the crate is empty afterwards.
        level.removeBlock(at, false);
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1));
        // The discards are added to cleanup before the asserts, so the drops are removed even when
        // an assert fails.
        dropped.forEach(item -> cleanup.add(item::discard));
        assertEquals(2, dropped.size());
        assertTrue(crate.isEmpty());
    }

    @Test
    void aCrateHoldsOneKindUpToEightAndPassesOnWhatIsNoMissile() {
        BlockPos at = new BlockPos(2, 64, 600);
        AmmoCrateBlockEntity crate = caisson(at);
        ServerPlayer player = player("Loader");

        // The spyglass is not a missile, so the click reaches the crate's own empty-hand
        // behaviour, which reports that the crate is empty.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SPYGLASS));
        use(player, at);
        assertEquals("弹药箱是空的", lastMessage(player), "the spyglass goes on to the crate's own use");
        // 10 offered against a limit of 8: 8 go in and 2 stay in the hand.
        ItemStack many = new ItemStack(TAU, 10);
        player.setItemInHand(InteractionHand.MAIN_HAND, many);
        use(player, at);
        assertEquals(8, crate.count());
        assertEquals(2, many.getCount());

        // The crate is at 7, so it has room, but an AIM-120 is a different kind from the stored
        // TAU. The crate refuses it, keeps 7, and does not consume the held item.
        crate.extractOne();
        ItemStack other = new ItemStack(AIM_120, 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, other);
        use(player, at);
        assertEquals("弹药箱已满，或里面装的是另一种弹药", lastMessage(player));
        assertEquals(1, other.getCount());
        assertEquals(7, crate.count());
    }

    @Test
    void onlyMissilesOfTheKnownModsCountAsAmmo() {
        assertTrue(AmmoLoadingCompat.isMissileAmmo(new ItemStack(TAU)));
        assertTrue(AmmoLoadingCompat.isMissileAmmo(new ItemStack(AIM_120)));
        // The rule depends on both namespace and path: heavymissile counts, missile_launcher and
        // tau_launcher do not, and a missile from an unknown namespace does not count either.
        assertTrue(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("mianbaos_modernwarfare", "heavymissile"))));
        assertFalse(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("mianbaos_modernwarfare", "missile_launcher"))));
        assertFalse(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("taov_weapons", "tau_launcher"))));
        assertFalse(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("othermod", "big_missile"))));
    }

    @Test
    void aMianbaoLauncherIsLoadedWithAFakeRightClickUntilItIsFull() {
        BlockPos at = new BlockPos(20, 64, 600);
        // Only the block entity is placed here, with a state of the launcher block; the cleanup
        // action removes that entity.
        level.setBlockEntity(new LauncherData(at, MIANBAO_LAUNCHER.defaultBlockState()));
        cleanup.add(() -> level.removeBlockEntity(at));

        // Trace: a TAU is the wrong type, four AIM-120s each succeed, the count stored by
        // useItemOn reads back as 4, and a fifth AIM-120 reports FULL.
        assertEquals(AmmoLoadingCompat.Result.WRONG_TYPE, AmmoLoadingCompat.tryInsert(level, at, new ItemStack(TAU)));
        for (int i = 0; i < 4; i++) {
            assertEquals(AmmoLoadingCompat.Result.SUCCESS, AmmoLoadingCompat.tryInsert(level, at, new ItemStack(AIM_120)));
        }
        assertEquals(4, AmmoLoadingCompat.ammoCount(level, at));
        assertEquals(AmmoLoadingCompat.Result.FULL, AmmoLoadingCompat.tryInsert(level, at, new ItemStack(AIM_120)));
    }

    @Test
    void theLoadingTableRecordsACrateAndLaunchersAndHandsTheOrderToTheMaid() {
        BlockPos crate = new BlockPos(4, 64, 600);
        caisson(crate);
        ServerPlayer player = player("Loader");
        // The maid is spawned into the level and discarded in cleanup, just like the player.
        EntityMaid maid = EntityMaid.TYPE.create(level);
        level.addFreshEntity(maid);
        cleanup.add(maid::discard);
        ItemStack table = new ItemStack(AmmoCrateRegistry.AMMO_LOADING_TABLE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, table);

        // Using the table on the maid comes first, so that the later clicks on the crate and on
        // the launcher positions are stored on this maid.
        table.getItem().interactLivingEntity(table, player, maid, InteractionHand.MAIN_HAND);
        use(player, crate);
        assertEquals("装弹指令已下达给女仆", lastMessage(player));
        // No blocks are placed at these two positions by this test. Clicking 10 again is refused
        // with a message, so the stored list keeps first-click order without duplicates.
        use(player, new BlockPos(10, 64, 600));
        use(player, new BlockPos(12, 64, 600));
        use(player, new BlockPos(10, 64, 600));

        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().equals("这具发射器已经在装弹指令里了")));
        // The crate and the launchers are read back from the maid's persistent data, not from the
        // table.
        assertEquals(crate, AmmoClipboardItem.boundCrate(maid.getPersistentData(), level));
        assertEquals(List.of(new BlockPos(10, 64, 600), new BlockPos(12, 64, 600)),
            AmmoClipboardItem.boundLaunchers(maid.getPersistentData(), level));

        // Shift-clicking the crate clears the order. The table's custom data is read with
        // CustomData.EMPTY as the default, so a table with no data also counts as having no
        // launchers.
        player.setShiftKeyDown(true);
        use(player, crate);
        assertEquals("装弹指令已清空", lastMessage(player));
        assertTrue(AmmoClipboardItem.boundLaunchers(table.getOrDefault(
            net.minecraft.core.component.DataComponents.CUSTOM_DATA,
            net.minecraft.world.item.component.CustomData.EMPTY).copyTag(), level).isEmpty());
    }
}
