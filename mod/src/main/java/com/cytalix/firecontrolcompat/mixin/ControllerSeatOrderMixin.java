/*
 * Extends the stabilizer controller block entity so its SEAT slot holds an ordered list of up to
 * eight seat bindings, while the upstream bindings map keeps only the list's head under SEAT. The
 * hooks on bind, unbindDevice, removeInvalidBindings and invalidateBindingsAt change the list and
 * then rewrite the SEAT entry from its head. orderedSeats also reconciles the map and the list
 * before most reads. Seat order decides who is gunner and who may steer missiles: the first manned
 * seat wins. getBoundDevices reports every seat with its index, and the list is saved under its
 * own tag only when it holds more than one seat.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.ControllerSeatOrder;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 让控制器在 SEAT 槽位上保存一个有序的座位列表；列表首位同步写回上游的 SEAT 绑定。
 */
@Mixin(StabilizerControllerBlockEntity.class)
public abstract class ControllerSeatOrderMixin implements ControllerSeatOrder {
    /** 多座位列表的 NBT 标签；单座位或无座位时不写入。 */
    @Unique
    private static final String firecontrolcompat$SEAT_TAG = "FireControlCompatSeats";

    /** 每个控制器最多绑定的座位数。 */
    @Unique
    private static final int firecontrolcompat$MAX_SEATS = 8;

    /**
     * Upstream binding map; its SEAT entry is kept equal to the first element of the seat list, so
     * upstream code that reads only one seat sees the highest-priority one.
     */
    @Shadow
    @Final
    private Map<BindingSlot, BindingRef> bindings;

    /** 惰性初始化的有序座位列表。 */
    @Unique
    private List<BindingRef> firecontrolcompat$seatList;

    /**
     * The cast through Object is needed because the mixin class is not a
     * StabilizerControllerBlockEntity at compile time.
     */
    @Unique
    private Level firecontrolcompat$level() {
        return ((StabilizerControllerBlockEntity) (Object) this).getLevel();
    }

    /**
     * Created on first use so callers never see null; loadAdditional clears and refills this same
     * list instance.
     */
    @Unique
    private List<BindingRef> firecontrolcompat$seats() {
        if (this.firecontrolcompat$seatList == null) {
            this.firecontrolcompat$seatList = new ArrayList<>();
        }
        return this.firecontrolcompat$seatList;
    }

    /**
     * Mutates the list so its head matches the upstream SEAT binding. For example, with list [A,
     * B] and SEAT = B, B is removed and reinserted to give [B, A]. A SEAT of C that is not in the
     * list gives [C, A, B].
     */
    @Override
    public List<BindingRef> firecontrolcompat$orderedSeats() {
        List<BindingRef> list = this.firecontrolcompat$seats();
        BindingRef first = bindings.get(BindingSlot.SEAT);
        if (first != null && (list.isEmpty() || !list.get(0).equals(first))) {
            // bindings 中的座位不在首位时，把它移到列表首位。
            list.remove(first);
            list.add(0, first);
        } else if (first == null && !list.isEmpty()) {
            // bindings 缺少座位时，用列表首位补回。
            bindings.put(BindingSlot.SEAT, list.get(0));
        }
        return list;
    }

    /**
     * Matches the vehicle the rider is sitting on, not the rider itself, against each seat in
     * order. Returns -1 when there is no rider, no level, no vehicle or no matching seat.
     */
    @Override
    public int firecontrolcompat$seatIndex(Entity rider) {
        if (rider == null || this.firecontrolcompat$level() == null) return -1;
        Entity vehicle = rider.getVehicle();
        if (vehicle == null) return -1;
        List<BindingRef> list = this.firecontrolcompat$orderedSeats();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).matchesEntityPosition(this.firecontrolcompat$level(), vehicle)) return i;
        }
        return -1;
    }

    @Override
    public List<Entity> firecontrolcompat$seatOccupants(int index) {
        List<BindingRef> list = this.firecontrolcompat$orderedSeats();
        // An index out of range gives an empty list rather than an exception.
        if (index < 0 || index >= list.size()) return List.of();
        return this.firecontrolcompat$occupantsOf(list.get(index));
    }

    /**
     * Any passenger counts, including non-player entities.
     */
    @Override
    public boolean firecontrolcompat$seatManned(int index) {
        return !this.firecontrolcompat$seatOccupants(index).isEmpty();
    }

    /** 一次实体扫描摸清座位上的所有乘客；超出加载的区块时取不到实体，按无人处理。 */
    @Unique
    private List<Entity> firecontrolcompat$occupantsOf(BindingRef ref) {
        Level controllerLevel = this.firecontrolcompat$level();
        Level seatLevel = this.firecontrolcompat$seatLevel(ref);
        // A seat in another sub-level is looked up through seatLevel; a null result counts as no
        // occupants.
        if (controllerLevel == null || seatLevel == null || !seatLevel.hasChunkAt(ref.pos())) {
            return List.of();
        }
        // Scans a box around the seat block, grown by 1.5 blocks on each side, then keeps only
        // entities whose position matches the binding.
        AABB area = new AABB(ref.pos()).inflate(1.5D);
        List<Entity> occupants = new ArrayList<>();
        for (Entity mount : seatLevel.getEntitiesOfClass(Entity.class, area)) {
            if (!mount.isRemoved() && ref.matchesEntityPosition(controllerLevel, mount)) {
                for (Entity passenger : mount.getPassengers()) {
                    if (!passenger.isRemoved()) occupants.add(passenger);
                }
            }
        }
        return occupants;
    }

    /**
     * A null sub-level id means the seat sits in the controller's own level. Otherwise the seat is
     * resolved through the sub-level container. A missing or removed sub-level, or any error from
     * the lookup, yields null.
     */
    @Unique
    private Level firecontrolcompat$seatLevel(BindingRef ref) {
        Level controllerLevel = this.firecontrolcompat$level();
        if (controllerLevel == null) return null;
        if (ref.subLevelId() == null) return controllerLevel;

        try {
            SubLevel subLevel = SubLevelContainer.getContainer(controllerLevel).getSubLevel(ref.subLevelId());
            return subLevel == null || subLevel.isRemoved() ? null : subLevel.getLevel();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // 座位绑定改为追加到列表，不再交给上游处理
    @Inject(method = "bind", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$appendSeat(BindingSlot slot, BindingRef ref, CallbackInfo ci) {
        // Other slots and null refs fall through to the upstream bind.
        if (slot != BindingSlot.SEAT || ref == null) return;

        // Reading through orderedSeats first makes sure an existing single upstream seat is
        // already at the head before the new seat is appended.
        List<BindingRef> list = this.firecontrolcompat$orderedSeats();
        if (list.contains(ref)) {
            // 重复绑定同一个座位时不做改动。
            ci.cancel();
            return;
        }
        // With eight seats S0 to S7, binding S8 drops S7 to give S0 to S6 followed by S8, so the
        // head is never evicted.
        if (list.size() >= firecontrolcompat$MAX_SEATS) {
            // 满了就移除最后一个。
            list.remove(list.size() - 1);
        }
        list.add(ref);
        // 列表首位写回上游的 SEAT 绑定。
        bindings.put(BindingSlot.SEAT, list.get(0));
        this.firecontrolcompat$markChanged();
        // Cancelling keeps the upstream bind from replacing SEAT with the newly added seat.
        ci.cancel();
    }

    // 任何已绑定的座位都算作座位
    @Inject(method = "isSeat", at = @At("RETURN"), cancellable = true)
    private void firecontrolcompat$anyBoundSeat(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only turns a false result into true; an upstream true is kept as it is.
        if (cir.getReturnValueZ() || entity == null || this.firecontrolcompat$level() == null) return;
        for (BindingRef ref : this.firecontrolcompat$orderedSeats()) {
            if (ref.matchesEntityPosition(this.firecontrolcompat$level(), entity)) {
                cir.setReturnValue(true);
                return;
            }
        }
    }

    /**
     * 多座位时按座位顺序找炮手：返回第一个坐着在线玩家的座位上的玩家；
     * 若途中某个座位只有其他乘客，则不再往后找，返回 null。
     */
    @Inject(method = "findSeatedGunner", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$seatPriorityGunner(CallbackInfoReturnable<ServerPlayer> cir) {
        // Without a server, for example on the client, the upstream search runs unchanged.
        if (this.firecontrolcompat$level() == null || this.firecontrolcompat$level().getServer() == null) return;
        List<BindingRef> list = this.firecontrolcompat$orderedSeats();
        // With one seat or none, the upstream logic is enough.
        if (list.size() <= 1) return;

        List<ServerPlayer> onlinePlayers = this.firecontrolcompat$level().getServer().getPlayerList().getPlayers();
        for (int i = 0; i < list.size(); i++) {
            BindingRef ref = list.get(i);
            // Any online player whose vehicle matches this seat wins, even if other players sit in
            // later seats.
            for (ServerPlayer player : onlinePlayers) {
                if (ref.matchesEntityPosition(this.firecontrolcompat$level(), player.getVehicle())) {
                    cir.setReturnValue(player);
                    return;
                }
            }
            // For example, a non-player passenger in seat 0 makes the result null even if a player
            // sits in seat 1.
            if (!this.firecontrolcompat$occupantsOf(ref).isEmpty()) {
                cir.setReturnValue(null);
                return;
            }
        }
        // No seat is occupied, so the upstream search is skipped and null is returned.
        cir.setReturnValue(null);
    }

    // 多座位解绑：按序号和位置从列表中移除座位
    @Inject(method = "unbindDevice", at = @At("HEAD"), cancellable = true)
    private void firecontrolcompat$unbindSeat(BindingSlot slot, int index, BlockPos pos,
                                              CallbackInfoReturnable<Boolean> cir) {
        if (slot != BindingSlot.SEAT) return;

        // Reads the raw list without reconciliation. An empty list means only upstream knows a
        // seat, so upstream handles the unbind.
        List<BindingRef> list = this.firecontrolcompat$seats();
        if (list.isEmpty()) return;

        if (index < 0) {
            // 未给序号时只在首个座位位置相符时移除它，否则交给上游。
            if (!list.get(0).pos().equals(pos)) return;
            list.remove(0);
        } else {
            if (index >= list.size() || !list.get(index).pos().equals(pos)) {
                // 序号与位置不符时拒绝解绑
                cir.setReturnValue(false);
                return;
            }
            list.remove(index);
        }
        // After the head is removed, the next seat becomes the upstream SEAT binding.
        if (list.isEmpty()) {
            bindings.remove(BindingSlot.SEAT);
        } else {
            bindings.put(BindingSlot.SEAT, list.get(0));
        }
        this.firecontrolcompat$markChanged();
        // Returning true also skips the upstream unbind.
        cir.setReturnValue(true);
    }

    /**
     * 更靠前的座位上有人时，后排座位上的玩家不算导弹操作员。
     */
    @Inject(method = "isSeatedMissileOperator", at = @At("RETURN"), cancellable = true)
    private void firecontrolcompat$reliefPostCannotSteer(ServerPlayer player,
                                                         CallbackInfoReturnable<Boolean> cir) {
        // Only narrows a true upstream result; false stays false.
        if (player == null || !cir.getReturnValueZ()) return;
        int seat = this.firecontrolcompat$seatIndex(player);
        // Seat 0 keeps the upstream result, and so does a player who is not in any bound seat.
        if (seat <= 0) return;

        // For example, a player in seat 2 loses steering if seat 0 or seat 1 has any passenger.
        for (int i = 0; i < seat; i++) {
            if (this.firecontrolcompat$seatManned(i)) {
                cir.setReturnValue(false);
                return;
            }
        }
    }

    /**
     * 多座位时把上游列出的 SEAT 条目换成全部座位，下标即座位序号；
     * 其他槽位原样保留。上游未列出 SEAT 时把全部座位追加到末尾。
     */
    @Inject(method = "getBoundDevices", at = @At("RETURN"), cancellable = true)
    private void firecontrolcompat$listEverySeat(CallbackInfoReturnable<List<StabilizerControllerBlockEntity.BoundDevice>> cir) {
        // With a single seat the upstream list already describes it.
        List<BindingRef> list = this.firecontrolcompat$orderedSeats();
        if (list.size() <= 1) return;

        List<StabilizerControllerBlockEntity.BoundDevice> devices = new ArrayList<>();
        boolean seatsEmitted = false;
        // The first upstream SEAT entry is replaced in place by every seat with indexes 0 to n-1.
        // Any further SEAT entries from upstream are dropped.
        for (StabilizerControllerBlockEntity.BoundDevice device : cir.getReturnValue()) {
            if (device.slot() != BindingSlot.SEAT) {
                devices.add(device);
            } else if (!seatsEmitted) {
                seatsEmitted = true;
                for (int i = 0; i < list.size(); i++) {
                    devices.add(new StabilizerControllerBlockEntity.BoundDevice(BindingSlot.SEAT, i, list.get(i)));
                }
            }
        }
        if (!seatsEmitted) {
            for (int i = 0; i < list.size(); i++) {
                devices.add(new StabilizerControllerBlockEntity.BoundDevice(BindingSlot.SEAT, i, list.get(i)));
            }
        }
        // Returns an immutable copy.
        cir.setReturnValue(List.copyOf(devices));
    }

    /** 清理失效绑定时一并移除目标已失效的座位 */
    @Inject(method = "removeInvalidBindings", at = @At("RETURN"))
    private void firecontrolcompat$dropDeadSeats(CallbackInfo ci) {
        if (this.firecontrolcompat$level() == null) return;
        // removeIf reports whether anything was removed, so the SEAT binding is rewritten only on
        // a change.
        this.firecontrolcompat$promoteSeats(
                this.firecontrolcompat$seats().removeIf(ref -> !ref.isSameTarget(this.firecontrolcompat$level())));
    }

    /** 移除与该位置匹配的座位 */
    @Inject(method = "invalidateBindingsAt", at = @At("RETURN"))
    private void firecontrolcompat$invalidateSeats(Level level, BlockPos pos, CallbackInfo ci) {
        // Uses the level passed in, not the controller's own level, to match each seat against the
        // position.
        this.firecontrolcompat$promoteSeats(this.firecontrolcompat$seats().removeIf(ref -> ref.matches(level, pos)));
    }

    /**
     * Keeps the upstream SEAT binding in step with the list head after removals; an emptied list
     * clears the binding.
     */
    @Unique
    private void firecontrolcompat$promoteSeats(boolean changed) {
        if (!changed) return;
        List<BindingRef> list = this.firecontrolcompat$seats();
        if (list.isEmpty()) {
            bindings.remove(BindingSlot.SEAT);
        } else {
            bindings.put(BindingSlot.SEAT, list.get(0));
        }
    }

    @Inject(method = "saveAdditional", at = @At("RETURN"))
    private void firecontrolcompat$saveSeats(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        List<BindingRef> list = this.firecontrolcompat$seats();
        if (list.size() <= 1) {
            // 单座或无座时不写多座位列表
            tag.remove(firecontrolcompat$SEAT_TAG);
            return;
        }
        ListTag out = new ListTag();
        // A single seat is still saved by upstream through the bindings map.
        for (BindingRef ref : list) out.add(ref.save());
        tag.put(firecontrolcompat$SEAT_TAG, out);
    }

    @Inject(method = "loadAdditional", at = @At("RETURN"))
    private void firecontrolcompat$loadSeats(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Clearing first stops a reload from merging stale seats into the new data.
        List<BindingRef> list = this.firecontrolcompat$seats();
        list.clear();

        // getList returns an empty list when the tag is absent or has another type, so an older
        // save loads with no extra seats.
        ListTag in = tag.getList(firecontrolcompat$SEAT_TAG, Tag.TAG_COMPOUND);
        // Stops at eight seats and skips duplicates.
        for (int i = 0; i < in.size() && list.size() < firecontrolcompat$MAX_SEATS; i++) {
            BindingRef ref = BindingRef.loadTag(in.getCompound(i));
            if (!list.contains(ref)) list.add(ref);
        }

        // 把上游已读出的座位并入列表首位
        BindingRef first = bindings.get(BindingSlot.SEAT);
        if (first != null && !list.contains(first)) list.add(0, first);
        // Makes the loaded head authoritative for upstream logic.
        if (!list.isEmpty()) bindings.put(BindingSlot.SEAT, list.get(0));
    }

    /**
     * setChanged marks the block entity for saving. sendBlockUpdated with flags 3 also notifies
     * neighbours and sends the new state to clients.
     */
    @Unique
    private void firecontrolcompat$markChanged() {
        StabilizerControllerBlockEntity self = (StabilizerControllerBlockEntity) (Object) this;
        self.setChanged();
        Level level = this.firecontrolcompat$level();
        if (level != null) {
            level.sendBlockUpdated(self.getBlockPos(), self.getBlockState(), self.getBlockState(), 3);
        }
    }
}
