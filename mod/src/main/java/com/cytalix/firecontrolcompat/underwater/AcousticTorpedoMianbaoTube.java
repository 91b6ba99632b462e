/*
 * Loads and fires this mod's acoustic and wire-guided torpedoes through a launcher block from
 * another mod, keeping all state in the launcher block entity's persistent data: ammo holds a
 * payload code, and fuze and tracer hold saved item stacks. tryLoad checks the held item, the
 * facing, the two tail blocks and an empty slot, then writes the code and fittings and uses up one
 * item. tryFire reads the code, launches the matching entity and clears the slot. Both return true
 * on the client once their checks pass, but change nothing there.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 鱼雷兼容：喵宝发射管的装填/发射处理。
 * 复用发射管方块的载荷槽（<code>getPersistentData().getString("ammo")</code>）：本系统用 "FCAT"（声自导鱼雷）/ "FCWT"（线导鱼雷）。
 * 装填时保存引信与曳光弹，发射时绑定到鱼雷实体并清空。
 */
public final class AcousticTorpedoMianbaoTube {
    private static final String AMMO_TAG = "ammo";
    /**
     * The only payloads tryFire accepts; for any other ammo value it returns false and leaves the
     * slot alone.
     */
    private static final String AMMO_CODE = "FCAT", WIRE_CODE = "FCWT";
    private static final String FUZE_TAG = "fuze", TRACER_TAG = "tracer";
    /**
     * Muzzle offset in blocks from the launcher's block centre, along its facing.
     */
    private static final double MUZZLE_DISTANCE = 1;
    private static final float LAUNCH_SPEED = 2.0F;
    /**
     * Number of tail blocks that must sit directly behind the launcher, checked by isWholeTube.
     */
    private static final int TUBE_DEPTH = 2;

    private AcousticTorpedoMianbaoTube() {}

    /** 尝试装填：手持本系统鱼雷（声自导/线导）→ 写入发射管 ammo 槽，并保存引信/曳光弹。 */
    public static boolean tryLoad(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, BlockState state, net.minecraft.world.entity.Entity entity) {
        if (world == null || state == null || entity == null) return false;
        // Entities that are not living hold nothing as far as heldItem is concerned, so they can
        // never load.
        if (!isOurs(heldItem(entity))) return false;
        BlockPos pos = BlockPos.containing(x, y, z);
        Direction facing = facing(state);
        // ammoCode returns "" both for a missing tag and for a missing block entity, so loading
        // needs an empty slot.
        if (facing == null || !isWholeTube(world, pos, facing) || !ammoCode(world, pos).isEmpty()) return false;
        if (world.isClientSide()) return true; // 客户端只返回成功，装填在服务端完成
        // The held stack is read before consumeHeld, because shrinking the last item would leave
        // an empty stack whose item no longer matches either torpedo.
        writeAmmo(world, pos, codeFor(heldItem(entity)));
        writeFittings(world, pos, heldItem(entity)); // 引信 → fuze / 曳光弹 → tracer
        consumeHeld(entity);
        playSound(world, pos, "block.candle.place", net.minecraft.sounds.SoundSource.BLOCKS, 2.0f, 1.0f);
        sendBlockUpdated(world, pos);
        return true;
    }

    /** 尝试发射：消费 ammo 载荷槽，生成本系统鱼雷实体并沿发射管朝向射出。 */
    public static boolean tryFire(net.minecraft.world.level.LevelAccessor world, double x, double y, double z, BlockState state) {
        if (world == null || state == null) return false;
        BlockPos pos = BlockPos.containing(x, y, z);
        String payload = ammoCode(world, pos);
        if (!AMMO_CODE.equals(payload) && !WIRE_CODE.equals(payload)) return false;
        if (world.isClientSide()) return true; // 客户端只返回成功，发射在服务端完成
        Direction facing = facing(state);
        // If the facing is missing, the tube is incomplete or the level is not a ServerLevel,
        // nothing launches, yet the slot is still emptied below and the load is lost.
        if (facing != null && isWholeTube(world, pos, facing) && world instanceof ServerLevel level) {
            launch(level, pos, facing, payload);
            clearFittings(level, pos); // 发射后清空引信/曳光弹
        }
        // Writes "" rather than removing the tag; ammoCode reads it as empty, so the tube can be
        // loaded again.
        writeAmmo(world, pos, "");
        sendBlockUpdated(world, pos);
        return true;
    }

    private static void launch(ServerLevel world, BlockPos pos, Direction direction, String payload) {
        // Block centre plus the facing step times MUZZLE_DISTANCE: a launcher at (10,64,-3) facing
        // east gives the muzzle (11.5,64.5,-2.5).
        Vec3 muzzle = new Vec3(pos.getX() + 0.5 + direction.getStepX() * MUZZLE_DISTANCE, pos.getY() + 0.5 + direction.getStepY() * MUZZLE_DISTANCE, pos.getZ() + 0.5 + direction.getStepZ() * MUZZLE_DISTANCE);
        // FCWT selects the wire-guided entity type; any other payload reaching here is FCAT and
        // selects the acoustic one.
        AcousticTorpedoProjectile projectile = WIRE_CODE.equals(payload)
            ? WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ENTITY.get().create(world)
            : AcousticTorpedoes.ACOUSTIC_TORPEDO_ENTITY.get().create(world);
        // If create returns null, no entity spawns, but the particles and sound below still play.
        if (projectile != null) {
            projectile.setPos(muzzle.x, muzzle.y, muzzle.z);
            projectile.setChargePower(0.0F);
            applyFittings(world, pos, projectile); // 引信 → fuze / 曳光弹 → tracer
            // 按发射管方块读取发射设定
            projectile.applyLaunchSettings(TorpedoLaunchSettings.forTube(world, world.getBlockEntity(pos)));
            TorpedoDesignation.designateFromTube(world, world.getBlockEntity(pos), projectile); // 从发射管预设目标
            // The facing's unit vector with 0.01 added to y, launched at speed 2.0 with zero
            // spread; facing east gives direction (1,0.01,0).
            projectile.shoot(direction.getStepX(), direction.getStepY() + 0.01, direction.getStepZ(), LAUNCH_SPEED, 0.0F);
            // The owner comes from the launcher's "belong" UUID and is set only if that entity is
            // currently loaded.
            Entity owner = owner(world, pos);
            if (owner != null) projectile.setOwner(owner);
            world.addFreshEntity(projectile);
        }
        world.sendParticles(ParticleTypes.POOF, muzzle.x, muzzle.y, muzzle.z, 5, 0.5, 0.5, 0.5, 0.15);
        playSound(world, pos, "block.fire.extinguish", net.minecraft.sounds.SoundSource.NEUTRAL, 2.0f, 0.8f);
    }

    /** 装填时把手持鱼雷的引信/曳光弹存入发射管方块 persistentData。 */
    private static void writeFittings(net.minecraft.world.level.LevelAccessor world, BlockPos pos, ItemStack stack) {
        BlockEntity be = world.getBlockEntity(pos);
        if (be == null) return;
        net.minecraft.nbt.CompoundTag data = be.getPersistentData();
        // An empty fuze or tracer is saved as an empty compound, which applyFittings later parses
        // back into an empty stack.
        data.put(FUZE_TAG, FuzedTorpedoProjectileBlock.getFuzeFromItemStack(stack).saveOptional(world.registryAccess()));
        data.put(TRACER_TAG, TorpedoProjectileBlock.getTracerFromItemStack(stack).saveOptional(world.registryAccess()));
    }

    /** 发射时把存储的引信/曳光弹绑定到生成的鱼雷实体。 */
    private static void applyFittings(ServerLevel world, BlockPos pos, AcousticTorpedoProjectile projectile) {
        BlockEntity be = world.getBlockEntity(pos);
        if (be == null) return;
        net.minecraft.nbt.CompoundTag data = be.getPersistentData();
        // Unlike readFittings in the block class, this always overwrites the projectile's fuze and
        // tracer, with empty stacks when nothing was stored.
        projectile.setFuze(net.minecraft.world.item.ItemStack.parseOptional(world.registryAccess(), data.getCompound(FUZE_TAG)));
        projectile.setTracer(net.minecraft.world.item.ItemStack.parseOptional(world.registryAccess(), data.getCompound(TRACER_TAG)));
    }

    /** 发射后清空发射管方块的引信/曳光弹 NBT。 */
    private static void clearFittings(ServerLevel world, BlockPos pos) {
        BlockEntity be = world.getBlockEntity(pos);
        if (be == null) return;
        net.minecraft.nbt.CompoundTag data = be.getPersistentData();
        data.remove(FUZE_TAG);
        data.remove(TRACER_TAG);
    }

    private static boolean isOurs(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return stack.getItem() == AcousticTorpedoes.ACOUSTIC_TORPEDO_ITEM.get() || stack.getItem() == WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ITEM.get();
    }

    private static String codeFor(ItemStack stack) {
        // Any stack that is not wire-guided gets FCAT, so this relies on the isOurs check having
        // passed first.
        return stack.getItem() == WireGuidedTorpedoes.WIRE_GUIDED_TORPEDO_ITEM.get() ? WIRE_CODE : AMMO_CODE;
    }

    private static ItemStack heldItem(Entity entity) {
        return entity instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
    }

    private static void consumeHeld(Entity entity) {
        // Creative-mode players and living entities that are not players keep the item.
        if (!(entity instanceof Player player) || player.getAbilities().instabuild) return;
        player.getMainHandItem().shrink(1);
    }

    private static Direction facing(BlockState state) {
        // Looks up the property by the name "facing"; if the block has none, or it is not a
        // DirectionProperty, this returns null and both load and fire refuse to proceed.
        var property = state.getBlock().getStateDefinition().getProperty("facing");
        return property instanceof net.minecraft.world.level.block.state.properties.DirectionProperty dp ? state.getValue(dp) : null;
    }

    private static boolean isWholeTube(net.minecraft.world.level.LevelAccessor world, BlockPos pos, Direction facing) {
        // Walks backward from the launcher: facing north at pos, tail blocks must be at one and
        // two blocks south.
        for (int i = 1; i <= TUBE_DEPTH; i++) {
            if (!world.getBlockState(pos.relative(facing.getOpposite(), i)).is(MianbaosModernwarfareModBlocks.TORPEDOLAUNCHERTAIL.get())) return false;
        }
        return true;
    }

    private static String ammoCode(net.minecraft.world.level.LevelAccessor world, BlockPos pos) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        return blockEntity == null ? "" : blockEntity.getPersistentData().getString(AMMO_TAG);
    }

    private static void writeAmmo(net.minecraft.world.level.LevelAccessor world, BlockPos pos, String ammo) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity == null) return;
        blockEntity.getPersistentData().putString(AMMO_TAG, ammo);
        // Marks the block entity changed so the new ammo value is saved with the chunk.
        blockEntity.setChanged();
    }

    private static Entity owner(ServerLevel world, BlockPos pos) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity == null) return null;
        String belong = blockEntity.getPersistentData().getString("belong");
        if (belong.isEmpty()) return null;
        // A malformed UUID string and an unloaded entity both give null.
        try { return world.getEntity(UUID.fromString(belong)); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static void sendBlockUpdated(net.minecraft.world.level.LevelAccessor world, BlockPos pos) {
        if (world instanceof net.minecraft.world.level.Level level) {
            BlockState blockState = level.getBlockState(pos);
            // Flag 3 notifies neighbours and sends the update to clients; old and new state are
            // the same because only block-entity data changed.
            level.sendBlockUpdated(pos, blockState, blockState, 3);
        }
    }

    /** LevelAccessor 需为 Level 才能 playSound/playLocalSound。 */
    private static void playSound(net.minecraft.world.level.LevelAccessor accessor, BlockPos pos, String id, net.minecraft.sounds.SoundSource src, float vol, float pitch) {
        if (!(accessor instanceof net.minecraft.world.level.Level level)) return;
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(id));
        if (sound == null) return;
        // The client plays the sound locally only; the server broadcasts it to nearby players,
        // with no player excluded.
        if (level.isClientSide()) level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, src, vol, pitch, false);
        else level.playSound(null, pos, sound, src, vol, pitch);
    }
}
