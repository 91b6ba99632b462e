/*
 * Loads and fires an air-dropped acoustic torpedo on a rack block. tryLoad takes the entity
 * holding the torpedo item and swaps an empty rack for the loaded rack block, carrying over
 * matching state properties and block entity data. It then records a loaded flag, the loader's
 * UUID and the item's fuze and tracer in the block entity's persistent data. tryFire reads those
 * markers back, spawns and launches the torpedo from a point below and ahead of the rack, and
 * swaps back to the empty rack with the markers stripped, so a rack must be loaded before it can
 * fire.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cainiao1053.cbcmoreshells.munitions.big_cannon.FuzedTorpedoProjectileBlock;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.TorpedoProjectileBlock;

import java.util.UUID;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class AirdroppedTorpedoRack {
    /**
     * Persistent-data flag set by tryLoad; tryFire refuses to fire unless it reads true.
     */
    public static final String LOADED_KEY = "FCAirdropAcousticTorpedo";
    /**
     * Holds the loader's UUID string, which tryFire later resolves to the torpedo's owner.
     */
    private static final String OWNER_KEY = "belong";
    /**
     * Fuze and tracer stacks are stored as optional item tags under these keys, so an empty stack
     * round-trips as an empty stack.
     */
    private static final String FUZE_TAG = "fcairdroppedfuze";
    private static final String TRACER_TAG = "fcairdroppedtracer";

    // 发射点相对挂架的偏移：沿朝向前移，并向下偏移
    private static final double MUZZLE_FORWARD = 0.6D;
    private static final double MUZZLE_DROP = 2D;
    /**
     * Speed passed to shoot along the unit facing vector, with zero inaccuracy.
     */
    private static final float LAUNCH_SPEED = 1.0F;

    private AirdroppedTorpedoRack() {}

    /** 手持空投鱼雷时装填到空挂架上。返回该物品是否已被处理。 */
    public static boolean tryLoad(LevelAccessor level, double sourceX, double sourceY, double sourceZ, Entity source) {
        ItemStack stack = held(source);
        // Only a false return leaves the item to other handlers; every other path reports it
        // handled, including the client side, a null level and a wrong target block.
        if (!isOurs(stack))
            return false;
        if (level == null)
            return true;
        BlockPos pos = BlockPos.containing(sourceX, sourceY, sourceZ);

        // The client claims the interaction without acting, so the block swap, item consumption
        // and messages happen only on the server side.
        if (level.isClientSide())
            return true;

        // Only the empty rack block is accepted; any other block, including an already loaded
        // rack, gets a message and nothing changes.
        if (level.getBlockState(pos).getBlock() != MianbaosModernwarfareModBlocks.RACK.get()) {
            message(source, "只能装填到空挂架上");
            return true;
        }

        // The swap comes first because it recreates the block entity; the markers must be written
        // to the new instance fetched on the next line.
        replaceBlockPreservingData(level, pos, MianbaosModernwarfareModBlocks.HIGHEXPLOSIVEVISUALGUIDEDTORPEDORACK.get());
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && source != null) {
            CompoundTag data = blockEntity.getPersistentData();
            data.putBoolean(LOADED_KEY, true);
            data.putString(OWNER_KEY, source.getStringUUID());
            // saveOptional writes an empty tag for an empty stack, so a torpedo item with no fuze
            // still stores a readable entry.
            data.put(FUZE_TAG, FuzedTorpedoProjectileBlock.getFuzeFromItemStack(stack).saveOptional(level.registryAccess()));
            data.put(TRACER_TAG, TorpedoProjectileBlock.getTracerFromItemStack(stack).saveOptional(level.registryAccess()));
        }
        // Creative players keep the item; see consume.
        consume(source, stack);
        playSound(level, pos, "block.candle.place", SoundSource.BLOCKS, 1, 1);
        message(source, "已装填空投被动声自导鱼雷");
        sendBlockUpdated(level, pos);
        return true;
    }

    /** 发射挂架上已装填的鱼雷，并把挂架恢复为空挂架。 */
    public static boolean tryFire(LevelAccessor level, double x, double y, double z) {
        // Returns false and leaves the rack untouched on the client, when there is no block
        // entity, or when the loaded flag is absent.
        if (level == null || level.isClientSide())
            return false;
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || !blockEntity.getPersistentData().getBoolean(LOADED_KEY))
            return false;
        // A server-side LevelAccessor that is not a ServerLevel also stops here, since entity
        // creation and particles below need the ServerLevel.
        if (!(level instanceof ServerLevel serverLevel))
            return false;

        Direction facing = facing(level.getBlockState(pos));
        // Example: a rack at (10, 64, 20) facing north (steps 0, 0, -1) gives (10.5, 62.0, 19.9);
        // facing up gives y = 64 - 2 + 0.6 = 62.6 at the block's x/z centre.
        Vec3 spawnPoint = new Vec3(
                pos.getX() + 0.5D + facing.getStepX() * MUZZLE_FORWARD,
                pos.getY() - MUZZLE_DROP + facing.getStepY() * MUZZLE_FORWARD,
                pos.getZ() + 0.5D + facing.getStepZ() * MUZZLE_FORWARD);

        // create may return null; the effects and the reset to an empty rack below still run, so
        // the loaded torpedo is spent either way.
        AcousticTorpedoProjectile torpedo = AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO_ENTITY.get().create(serverLevel);
        if (torpedo != null) {
            torpedo.setPos(spawnPoint.x, spawnPoint.y, spawnPoint.z);
            torpedo.setChargePower(0);
            // Fuze, tracer and launch settings are all read from the rack's block entity, which
            // has to happen before it is replaced below.
            applyFittings(serverLevel, blockEntity, torpedo);
            torpedo.applyLaunchSettings(TorpedoLaunchSettings.forTube(serverLevel, blockEntity));
            // The stored UUID is looked up among entities in this level; if no entity is found or
            // the string is bad, the torpedo gets no owner.
            Entity owner = owner(serverLevel, blockEntity.getPersistentData().getString(OWNER_KEY));
            if (owner != null)
                torpedo.setOwner(owner);
            torpedo.shoot(facing.getStepX(), facing.getStepY(), facing.getStepZ(), LAUNCH_SPEED, 0);
            serverLevel.addFreshEntity(torpedo);
        }

        serverLevel.sendParticles(ParticleTypes.POOF, spawnPoint.x, spawnPoint.y, spawnPoint.z, 5, 0.5, 0.5, 0.5, 0.15);
        playSound(serverLevel, pos, "block.fire.extinguish", SoundSource.NEUTRAL, 3, 0.8F);
        // clearMarkers drops the four marker keys from the copied data, so the empty rack no
        // longer reads as loaded and can be refilled.
        replaceBlockPreservingData(serverLevel, pos, MianbaosModernwarfareModBlocks.RACK.get(), true);
        sendBlockUpdated(serverLevel, pos);
        return true;
    }

    /**
     * A missing key reads as an empty compound, which parseOptional turns into an empty stack.
     */
    private static void applyFittings(ServerLevel level, BlockEntity blockEntity, AcousticTorpedoProjectile torpedo) {
        CompoundTag data = blockEntity.getPersistentData();
        torpedo.setFuze(ItemStack.parseOptional(level.registryAccess(), data.getCompound(FUZE_TAG)));
        torpedo.setTracer(ItemStack.parseOptional(level.registryAccess(), data.getCompound(TRACER_TAG)));
    }

    private static boolean isOurs(ItemStack stack) {
        // Matches on item type only; components on the stack are not compared.
        return !stack.isEmpty() && stack.getItem() == AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO_ITEM.get();
    }

    private static ItemStack held(Entity source) {
        // Non-living sources, and null, hold nothing, so tryLoad ignores them.
        return source instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
    }

    private static void consume(Entity source, ItemStack held) {
        // Otherwise one item of the same type is cleared from the inventory, which may come from a
        // slot other than the main hand.
        if (source instanceof Player player && !player.isCreative())
            player.getInventory().clearOrCountMatchingItems(s -> s.getItem() == held.getItem(), 1, player.inventoryMenu.getCraftSlots());
    }

    private static Entity owner(ServerLevel level, String uuid) {
        // Null, blank or malformed strings yield null instead of throwing.
        if (uuid == null || uuid.isBlank())
            return null;
        try {
            return level.getEntity(UUID.fromString(uuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void message(Entity source, String text) {
        // Shown on the action bar, and only when running on the server side.
        if (source instanceof Player player && !player.level().isClientSide())
            player.displayClientMessage(Component.literal(text), true);
    }

    private static Direction facing(BlockState state) {
        // Prefers a facing property, then an axis property mapped to its positive direction (axis
        // X gives EAST, Y gives UP), and otherwise falls back to north.
        if (state.getBlock().getStateDefinition().getProperty("facing") instanceof DirectionProperty property)
            return state.getValue(property);
        if (state.getBlock().getStateDefinition().getProperty("axis") instanceof EnumProperty<?> axisProperty
                && state.getValue(axisProperty) instanceof Direction.Axis axis)
            return Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        return Direction.NORTH;
    }

    private static void playSound(LevelAccessor level, BlockPos pos, String path, SoundSource source, float volume, float pitch) {
        if (level instanceof Level lvl) {
            // The path is parsed as a resource location, so an unprefixed path lands in the
            // minecraft namespace; the null player sends the sound to every nearby listener.
            lvl.playSound(null, pos, BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(path)), source, volume, pitch);
        }
    }

    private static void sendBlockUpdated(LevelAccessor level, BlockPos pos) {
        if (level instanceof Level lvl) {
            BlockState state = lvl.getBlockState(pos);
            // Passing the same state as old and new, with flags 3, asks clients to refresh this
            // position after its data has changed.
            lvl.sendBlockUpdated(pos, state, state, 3);
        }
    }

    private static void replaceBlockPreservingData(LevelAccessor level, BlockPos pos, Block targetBlock) {
        replaceBlockPreservingData(level, pos, targetBlock, false);
    }

    private static void replaceBlockPreservingData(LevelAccessor level, BlockPos pos, Block targetBlock, boolean clearMarkers) {
        BlockState oldState = level.getBlockState(pos);
        BlockState newState = targetBlock.defaultBlockState();
        // Each property of the old state is copied by name when the new block has one. A value the
        // target does not allow throws and is skipped, so the default stays; a horizontal facing
        // copies across, while UP would fail on a block without vertical facings.
        for (var entry : oldState.getValues().entrySet()) {
            Property<?> srcProp = entry.getKey();
            Property<?> dstProp = newState.getBlock().getStateDefinition().getProperty(srcProp.getName());
            if (dstProp != null && entry.getValue() != null) {
                try {
                    newState = (BlockState) newState.setValue((Property) dstProp, (Comparable) entry.getValue());
                } catch (Exception ignored) {}
            }
        }
        BlockEntity oldBE = level.getBlockEntity(pos);
        CompoundTag savedData = null;
        if (oldBE != null) {
            // The old data is captured in full before setBlock replaces the block entity, and
            // setRemoved retires the old instance.
            savedData = oldBE.saveWithFullMetadata(level.registryAccess());
            oldBE.setRemoved();
        }

        if (clearMarkers && savedData != null) {
            // When the key is present, getCompound returns the stored compound, so these removals
            // edit savedData directly; when it is absent, a detached empty tag comes back and the
            // removals do nothing.
            CompoundTag markers = savedData.getCompound("NeoForgeData");
            markers.remove(LOADED_KEY);
            markers.remove(FUZE_TAG);
            markers.remove(TRACER_TAG);
            markers.remove(OWNER_KEY);
        }

        // Flags 3 notify neighbours and send the change to clients.
        level.setBlock(pos, newState, 3);

        if (savedData != null) {
            BlockEntity newBE = level.getBlockEntity(pos);
            if (newBE != null) {
                try {
                    // Loading the saved tag carries the old block entity's data onto the new one;
                    // any failure is swallowed, which leaves the new block entity at its defaults.
                    newBE.loadWithComponents(savedData, level.registryAccess());
                } catch (Exception ignored) {}
            }
        }
    }
}
