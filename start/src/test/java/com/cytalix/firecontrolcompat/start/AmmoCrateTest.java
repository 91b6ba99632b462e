package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.AmmoClipboardItem;
import com.cytalix.firecontrolcompat.AmmoLoadingCompat;
import com.cytalix.firecontrolcompat.crate.AmmoCrateBlockEntity;
import com.cytalix.firecontrolcompat.crate.AmmoCrateInteractions;
import com.cytalix.firecontrolcompat.crate.AmmoCrateRegistry;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AmmoCrateTest {
    private static final Item TAU = item("taov_weapons", "tau_missile");
    private static final Item AIM_120 = item("mianbaos_modernwarfare", "aim_120");

    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final List<Runnable> cleanup = new ArrayList<>();

    private static Item item(String namespace, String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(namespace, path),
            new Item(new Item.Properties()));
    }

    @AfterEach
    void clear() {
        cleanup.forEach(Runnable::run);
    }

    /** A caisson with the crate the CaissonAmmoMixin gives it. */
    private AmmoCrateBlockEntity caisson(BlockPos at) {
        AmmoCrateBlockEntity crate = new AmmoCrateBlockEntity(at,
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"))
                .defaultBlockState());
        level.setBlockEntity(crate);
        cleanup.add(() -> level.removeBlockEntity(at));
        return crate;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = game.server.addPlayer(name, level, new Vec3(0, 64, 600));
        cleanup.add(player::discard);
        return player;
    }

    private static String lastMessage(ServerPlayer player) {
        return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
    }

    @Test
    void theAmmoCrateIsRegisteredOnTheCaisson() {
        assertTrue(AmmoCrateRegistry.AMMO_CRATE_BE.get().isValid(
            BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"))
                .defaultBlockState()));
        assertTrue(Start.registered(BuiltInRegistries.ITEM).contains("ammo_loading_table"));
    }

    @Test
    void aCaissonStoresMissilesAndHandsThemBackOneByOneAndDropsTheRestWhenBroken() {
        BlockPos at = new BlockPos(0, 64, 600);
        AmmoCrateBlockEntity crate = caisson(at);
        ServerPlayer player = player("Loader");
        ItemStack held = new ItemStack(TAU, 3);

        assertEquals(ItemInteractionResult.SUCCESS, AmmoCrateInteractions.store(held, level, at, player));
        assertEquals(0, held.getCount());
        assertEquals(3, crate.count());
        assertEquals("弹药箱：" + held.getHoverName().getString() + " 3/8", lastMessage(player));

        assertEquals(InteractionResult.SUCCESS, AmmoCrateInteractions.take(level, at, player));
        assertEquals(TAU, player.getInventory().getItem(0).getItem());
        assertEquals(2, crate.count());

        AmmoCrateInteractions.dropContents(level, at);
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1));
        dropped.forEach(item -> cleanup.add(item::discard));
        assertEquals(2, dropped.size());
        assertTrue(crate.isEmpty());
    }

    @Test
    void aCrateHoldsOneKindUpToEightAndPassesOnWhatIsNoMissile() {
        BlockPos at = new BlockPos(2, 64, 600);
        AmmoCrateBlockEntity crate = caisson(at);
        ServerPlayer player = player("Loader");

        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION,
            AmmoCrateInteractions.store(new ItemStack(Items.SPYGLASS), level, at, player));
        ItemStack many = new ItemStack(TAU, 10);
        AmmoCrateInteractions.store(many, level, at, player);
        assertEquals(8, crate.count());
        assertEquals(2, many.getCount());

        crate.extractOne();
        ItemStack other = new ItemStack(AIM_120, 1);
        AmmoCrateInteractions.store(other, level, at, player);
        assertEquals("弹药箱已满，或里面装的是另一种弹药", lastMessage(player));
        assertEquals(1, other.getCount());
        assertEquals(7, crate.count());
    }

    @Test
    void onlyMissilesOfTheKnownModsCountAsAmmo() {
        assertTrue(AmmoLoadingCompat.isMissileAmmo(new ItemStack(TAU)));
        assertTrue(AmmoLoadingCompat.isMissileAmmo(new ItemStack(AIM_120)));
        assertTrue(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("mianbaos_modernwarfare", "heavymissile"))));
        assertFalse(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("mianbaos_modernwarfare", "missile_launcher"))));
        assertFalse(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("taov_weapons", "tau_launcher"))));
        assertFalse(AmmoLoadingCompat.isMissileAmmo(new ItemStack(item("othermod", "big_missile"))));
    }

    @Test
    void theLoadingTableRecordsACrateAndLaunchersAndHandsTheOrderToTheMaid() {
        BlockPos crate = new BlockPos(4, 64, 600);
        caisson(crate);
        ServerPlayer player = player("Loader");
        EntityMaid maid = EntityMaid.TYPE.create(level);
        level.addFreshEntity(maid);
        cleanup.add(maid::discard);
        ItemStack table = new ItemStack(AmmoCrateRegistry.AMMO_LOADING_TABLE.get());

        table.getItem().interactLivingEntity(table, player, maid, InteractionHand.MAIN_HAND);
        click(table, player, crate);
        assertEquals("装弹指令已下达给女仆", lastMessage(player));
        click(table, player, new BlockPos(10, 64, 600));
        click(table, player, new BlockPos(12, 64, 600));
        click(table, player, new BlockPos(10, 64, 600));

        assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().equals("这具发射器已经在装弹指令里了")));
        assertEquals(crate, AmmoClipboardItem.boundCrate(maid.getPersistentData(), level));
        assertEquals(List.of(new BlockPos(10, 64, 600), new BlockPos(12, 64, 600)),
            AmmoClipboardItem.boundLaunchers(maid.getPersistentData(), level));

        player.setShiftKeyDown(true);
        click(table, player, crate);
        assertEquals("装弹指令已清空", lastMessage(player));
        assertTrue(AmmoClipboardItem.boundLaunchers(table.getOrDefault(
            net.minecraft.core.component.DataComponents.CUSTOM_DATA,
            net.minecraft.world.item.component.CustomData.EMPTY).copyTag(), level).isEmpty());
    }

    private void click(ItemStack table, ServerPlayer player, BlockPos pos) {
        table.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, table,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
