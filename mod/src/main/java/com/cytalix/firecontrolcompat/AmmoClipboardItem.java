/*
 * Keeps a loading order in the stack's custom data: a selected maid's UUID, an ammo crate position
 * with its dimension, and up to eight launcher positions sharing one dimension string. Clicking a
 * maid first copies her saved crate and launchers into the clipboard, then writes the merged
 * result back to her persistent data. On the server, each block click records the crate or a
 * launcher and then pushes the clipboard's order to that maid. The static readers boundCrate,
 * boundLauncher and boundLaunchers turn a stored tag back into positions, returning nothing when
 * the stored dimension differs from the given level's.
 */
package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.crate.AmmoCrateBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Wire a maid to an ammo crate and launchers.
 *
 * <p>Right-clicking a maid selects her and pulls her current crate and
 * launcher orders into the clipboard. Right-clicking an ammo crate records
 * that crate; right-clicking any other block adds it to the ordered launcher
 * list (up to 8). After each block click the stored order is pushed to the
 * selected maid's persistent data. Crouch + right-click clears the clipboard.
 */
public class AmmoClipboardItem extends Item {
    /**
     * Compared with the entity type's registry key, so only entities of exactly this type are
     * treated as maids.
     */
    public static final ResourceLocation MAID_ID = ResourceLocation.fromNamespaceAndPath(
        "touhou_little_maid", "maid"
    );

    /**
     * The same keys are used in the clipboard tag and in the maid's persistent data, so the copy
     * helpers move values across unchanged.
     */
    public static final String KEY_MAID     = "fcc_load_maid";
    public static final String KEY_CRATE    = "fcc_load_crate";
    public static final String KEY_CRATE_DIM = "fcc_load_crate_dim";
    /** Legacy single-launcher key kept read-compatible with one-launcher clipboards. */
    public static final String KEY_LAUNCHER = "fcc_load_launcher";
    public static final String KEY_LAUNCHER_DIM = "fcc_load_launcher_dim";
    public static final String KEY_LAUNCHERS = "fcc_load_launchers";
    /**
     * Enforced only when a launcher is appended in recordLauncher; copyLaunchers copies arrays of
     * any length.
     */
    public static final int MAX_LAUNCHERS = 8;
    /** Dimension the loading order was issued in. */
    public static final String KEY_ORDER_DIM = "fcc_load_order_dim";

    public AmmoClipboardItem(Properties props) {
        super(props);
    }

    public static boolean isClipboard(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof AmmoClipboardItem;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Player player = ctx.getPlayer();
        // Without a player there is no one to message and no maid to apply the order to.
        if (player == null) return InteractionResult.PASS;
        ItemStack stack = ctx.getItemInHand();
        // Crouch-click clears on both sides, before anything is recorded.
        if (player.isCrouching()) {
            clear(stack, player);
            return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide());
        }
        BlockPos pos = ctx.getClickedPos();
        // Any block that is not an ammo crate is recorded as a launcher; the block type is not
        // checked here.
        boolean crate = SubLevelPositions.blockEntity(ctx.getLevel(), pos) instanceof AmmoCrateBlockEntity;
        String dim = ctx.getLevel().dimension().location().toString();
        int launcherResult = 0;
        if (crate) {
            write(stack, KEY_CRATE, pos);
            writeString(stack, KEY_CRATE_DIM, dim);
        } else {
            // Recording runs on the client too, so the held stack there matches what the server
            // writes.
            launcherResult = recordLauncher(stack, pos, dim);
        }
        // The client stops here, so messages and the push to the maid happen once, on the server.
        if (ctx.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        String message =
            crate ? "\u5df2\u8bb0\u5f55\u5f39\u836f\u7bb1" :
            launcherResult == 1 ? "\u8fd9\u5177\u53d1\u5c04\u5668\u5df2\u7ecf\u5728\u88c5\u5f39\u6307\u4ee4\u91cc\u4e86" :
            launcherResult == 2 ? "\u88c5\u5f39\u6307\u4ee4\u6700\u591a\u8bb0\u5f55 8 \u5177\u53d1\u5c04\u5668" :
            "\u5df2\u8bb0\u5f55\u53d1\u5c04\u5668\uff08\u5171 " + launcherArray(launcherTag(stack)).length + " \u5177\uff09";
        player.displayClientMessage(Component.literal(message), true);
        // Runs after every server-side block click, including duplicate and full results, which
        // re-send the unchanged order.
        applyToMaid(stack, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (target == null || !MAID_ID.equals(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()))) {
            return InteractionResult.PASS;
        }
        if (player.isCrouching()) {
            clear(stack, player);
            return InteractionResult.sidedSuccess(player.level().isClientSide());
        }
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        CompoundTag source = target.getPersistentData();
        // Copying only writes keys the maid actually has, so clipboard values she lacks survive.
        // For example, a clipboard holding launcher list [A] and a maid with no list keeps [A],
        // while a maid with [B] replaces it with [B].
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID(KEY_MAID, target.getUUID());
            tag.putString(KEY_ORDER_DIM, player.level().dimension().location().toString());
            // Hand the maid's persisted orders into the clipboard so her
            // existing loadout becomes the starting point.
            copyInto(source, tag, KEY_CRATE, KEY_CRATE_DIM);
            copyLaunchers(source, tag);
        });
        // Writes the merged clipboard back, so in the example above the maid without a list now
        // also holds [A].
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            copyBack(tag, target.getPersistentData(), KEY_CRATE, KEY_CRATE_DIM);
            copyLaunchers(tag, target.getPersistentData());
        });
        player.displayClientMessage(Component.literal("\u5df2\u9009\u4e2d\u8fd9\u540d\u5973\u4ec6\uff1a\u5148\u70b9\u5f39\u836f\u7bb1\uff0c\u518d\u70b9\u53d1\u5c04\u5668"), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, java.util.List<Component> tooltip, TooltipFlag flag) {
        // copyTag gives a detached tag, so building the tooltip never changes the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tooltip.add(Component.literal("\u53f3\u952e\u5973\u4ec6 \u2192 \u5f39\u836f\u7bb1 \u2192 \u53d1\u5c04\u5668\uff0c\u53ef\u8fde\u7eed\u8bb0\u5f55\u591a\u5177\uff08\u4e0a\u9650 8\uff09").withStyle(ChatFormatting.GRAY));
        // Only the first eight characters of the UUID string are shown.
        tooltip.add(Component.literal("\u5973\u4ec6\uff1a" + (tag.hasUUID(KEY_MAID) ? tag.getUUID(KEY_MAID).toString().substring(0, 8) : "\u672a\u9009\u62e9")).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.literal("\u5f39\u836f\u7bb1\uff1a" + describe(tag, KEY_CRATE)).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.literal("\u53d1\u5c04\u5668\uff08" + describeLaunchers(tag) + "\uff09").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.literal("\u6f5c\u884c\u53f3\u952e\u6e05\u7a7a").withStyle(ChatFormatting.DARK_GRAY));
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    public static BlockPos boundCrate(CompoundTag tag, Level level) {
        // Returns null when no crate is stored, the level is null, or the crate's dimension is
        // another one.
        return readPos(tag, KEY_CRATE, KEY_CRATE_DIM, level);
    }

    /**
     * First launcher from an ordered list that belongs to the current
     * dimension. Legacy clipboards with only the single-launcher key still work.
     */
    public static BlockPos boundLauncher(CompoundTag tag, Level level) {
        List<BlockPos> positions = boundLaunchers(tag, level);
        // Null rather than an empty value when no launcher matches this dimension.
        return positions.isEmpty() ? null : positions.get(0);
    }

    /** All loading-order launchers from one dimension, in recorded order. */
    public static List<BlockPos> boundLaunchers(CompoundTag tag, Level level) {
        // A missing or empty dimension string is accepted, so launchers stored without a dimension
        // load in any level.
        if (tag == null || level == null || !dimensionMatches(tag, KEY_LAUNCHER_DIM, level)) return List.of();
        long[] packed = launcherArray(tag);
        if (packed.length == 0) return List.of();
        List<BlockPos> launchers = new ArrayList<>(packed.length);
        // Each entry is a BlockPos.asLong value, written by recordLauncher or copied from a maid.
        for (long value : packed) launchers.add(BlockPos.of(value));
        return launchers;
    }

    /** Launcher coordinates saved without dimension metadata are accepted for old item compatibility. */
    private static boolean dimensionMatches(CompoundTag tag, String key, Level level) {
        // A missing key or an empty string both count as a match.
        if (tag == null || !tag.contains(key)) return true;
        String bound = tag.getString(key);
        return bound.isEmpty() || bound.equals(level.dimension().location().toString());
    }

    private static BlockPos readPos(CompoundTag tag, String posKey, String dimKey, Level level) {
        if (tag == null || !tag.contains(posKey) || level == null) return null;
        String bound = tag.contains(dimKey) ? tag.getString(dimKey) : "";
        // Same dimension rule as dimensionMatches: only a non-empty string that differs rejects
        // the position.
        if (!bound.isEmpty() && !bound.equals(level.dimension().location().toString())) return null;
        return BlockPos.of(tag.getLong(posKey));
    }

    private static void applyToMaid(ItemStack stack, Player player) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Needs a selected maid and a server level; otherwise the player is told and nothing is
        // written.
        if (!tag.hasUUID(KEY_MAID) || !(player.level() instanceof ServerLevel level)) {
            player.displayClientMessage(Component.literal("\u8fd8\u6ca1\u6709\u9009\u5973\u4ec6\uff1a\u5148\u53f3\u952e\u5973\u4ec6"), true);
            return;
        }
        // ServerLevel.getEntity only finds entities currently loaded in this level, so a maid
        // elsewhere yields null.
        Entity entity = level.getEntity(tag.getUUID(KEY_MAID));
        if (entity == null) {
            player.displayClientMessage(Component.literal("\u90a3\u540d\u5973\u4ec6\u4e0d\u5728\u8fd9\u91cc"), true);
            return;
        }
        CompoundTag maidTag = entity.getPersistentData();
        // When the clipboard holds no crate, the maid's existing crate is left in place.
        copyBack(tag, maidTag, KEY_CRATE, KEY_CRATE_DIM);
        copyLaunchers(tag, maidTag);
        // The order's dimension is always the level of the click, even if the crate's dimension
        // string says otherwise.
        maidTag.putString(KEY_ORDER_DIM, level.dimension().location().toString());
        player.displayClientMessage(Component.literal("\u88c5\u5f39\u6307\u4ee4\u5df2\u4e0b\u8fbe\u7ed9\u5973\u4ec6"), true);
    }

    private static void clear(ItemStack stack, Player player) {
        // Removing the whole component also drops the selected maid, so she must be right-clicked
        // again.
        stack.remove(DataComponents.CUSTOM_DATA);
        if (!player.level().isClientSide()) {
            player.displayClientMessage(Component.literal("\u88c5\u5f39\u6307\u4ee4\u5df2\u6e05\u7a7a"), true);
        }
    }

    /** @return 0 added, 1 duplicate, 2 full. */
    private static int recordLauncher(ItemStack stack, BlockPos pos, String dimension) {
        // A one-element array lets the update lambda report its outcome.
        int[] result = new int[1];
        long packed = pos.asLong();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // launcherArray falls back to the single legacy key, so a legacy clipboard holding A
            // becomes the list [A, B] when B is clicked.
            long[] current = launcherArray(tag);
            // The check compares packed coordinates only; the stored dimension is not considered.
            for (long existing : current) if (existing == packed) { result[0] = 1; return; }
            // With eight entries stored, the tag is left unchanged and 2 is returned.
            if (current.length >= MAX_LAUNCHERS) { result[0] = 2; return; }
            long[] appended = java.util.Arrays.copyOf(current, current.length + 1);
            appended[current.length] = packed;
            tag.putLongArray(KEY_LAUNCHERS, appended);
            // Legacy readers understand the first launcher; newer readers use the whole list.
            tag.putLong(KEY_LAUNCHER, appended[0]);
            // One dimension string covers the whole list and is overwritten with the latest
            // click's dimension.
            tag.putString(KEY_LAUNCHER_DIM, dimension);
        });
        return result[0];
    }

    private static long[] launcherArray(CompoundTag tag) {
        if (tag == null) return new long[0];
        // CompoundTag.getLongArray returns an empty array when the key is absent, which triggers
        // the legacy fallback.
        long[] list = tag.getLongArray(KEY_LAUNCHERS);
        if (list.length > 0) return list;
        return tag.contains(KEY_LAUNCHER) ? new long[] { tag.getLong(KEY_LAUNCHER) } : new long[0];
    }

    private static CompoundTag launcherTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static String describeLaunchers(CompoundTag tag) {
        long[] packed = launcherArray(tag);
        if (packed.length == 0) return "\u672a\u9009\u62e9";
        String first = BlockPos.of(packed[0]).toShortString();
        // Two or more entries show the count followed by the first position only.
        return packed.length == 1 ? first : packed.length + " \u5177\uff1a" + first + " \u8d77";
    }

    private static void copyLaunchers(CompoundTag source, CompoundTag target) {
        if (source == null || target == null) return;
        // Each key is copied only if present, so keys missing from the source keep the target's
        // values.
        if (source.contains(KEY_LAUNCHERS)) target.putLongArray(KEY_LAUNCHERS, source.getLongArray(KEY_LAUNCHERS));
        if (source.contains(KEY_LAUNCHER)) target.putLong(KEY_LAUNCHER, source.getLong(KEY_LAUNCHER));
        if (source.contains(KEY_LAUNCHER_DIM)) target.putString(KEY_LAUNCHER_DIM, source.getString(KEY_LAUNCHER_DIM));
    }

    private static void write(ItemStack stack, String key, BlockPos pos) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(key, pos.asLong()));
    }

    private static void writeString(ItemStack stack, String key, String value) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(key, value));
    }

    private static void copyBack(CompoundTag source, CompoundTag target, String posKey, String dimKey) {
        // Nothing is copied unless a position is present; a dimension string alone is never
        // copied.
        if (source == null || target == null || !source.contains(posKey)) return;
        target.putLong(posKey, source.getLong(posKey));
        if (source.contains(dimKey)) target.putString(dimKey, source.getString(dimKey));
    }

    private static void copyInto(CompoundTag source, CompoundTag target, String posKey, String dimKey) {
        if (source == null || !source.contains(posKey)) return;
        // Same copy as copyBack, but it does not check the target for null.
        target.putLong(posKey, source.getLong(posKey));
        if (source.contains(dimKey)) target.putString(dimKey, source.getString(dimKey));
    }

    private static String describe(CompoundTag tag, String key) {
        // Shows a position in short form, or a placeholder when the key is absent.
        return tag.contains(key) ? BlockPos.of(tag.getLong(key)).toShortString() : "\u672a\u9009\u62e9";
    }
}
