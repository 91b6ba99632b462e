/*
 * Turns server-side vanilla game events into sonar log entries. Each event is screened by
 * namespace, the IGNORED paths, the own-side check and muffling, and is then rate-limited per
 * event and coarse position. Only then does SonarLog.record get a world position and a GUNFIRE or
 * WORLD kind. The one piece of mutable state is LAST, a static map from key to game time that
 * every server level writes into.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.SilencerShield;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;

/**
 * 世界音统一：把原版游戏事件（VanillaGameEvent）里的"响动"并入声纳。
 *
 * 过滤规则：
 *   - 丢弃本模组自身命名空间的事件。
 *   - 丢弃活动噪声（IGNORED：步法/装备/进食/乘骑等）。
 *   - 爆炸/尖啸/闪电/引信点燃（HEAVY）按 GUNFIRE 记录，其余按 WORLD 记录。
 *   - 同 key（事件 + 2 格网格位置）冷却 PERIOD tick，避免连发洪水。
 *   - 己方跳过；SilencerShield 消音范围内取消事件。
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class VanillaVibrations {

    private static final String OWN_NS = "firecontrolcompat";

    /** 活动噪声（非响动，丢弃）。 */
    private static final Map<String, Boolean> IGNORED = Map.ofEntries(
        Map.entry("step", true), Map.entry("swim", true), Map.entry("flap", true),
        Map.entry("elytra_glide", true), Map.entry("sculk_sensor_tendrils_clicking", true),
        Map.entry("entity_mount", true), Map.entry("entity_dismount", true), Map.entry("equip", true),
        Map.entry("item_interact_start", true), Map.entry("item_interact_finish", true),
        Map.entry("entity_interact", true), Map.entry("entity_action", true),
        Map.entry("drink", true), Map.entry("eat", true),
        Map.entry("resonate_1", true), Map.entry("resonate_2", true), Map.entry("resonate_3", true), Map.entry("resonate_4", true),
        Map.entry("resonate_5", true), Map.entry("resonate_6", true), Map.entry("resonate_7", true), Map.entry("resonate_8", true),
        Map.entry("resonate_9", true), Map.entry("resonate_10", true), Map.entry("resonate_11", true), Map.entry("resonate_12", true),
        Map.entry("resonate_13", true), Map.entry("resonate_14", true), Map.entry("resonate_15", true)
    );

    /** 爆炸/尖啸/闪电/引信点燃：按 GUNFIRE 记录。 */
    private static final Map<String, Boolean> HEAVY = Map.ofEntries(
        Map.entry("explode", true), Map.entry("shriek", true), Map.entry("lightning_strike", true), Map.entry("prime_fuse", true)
    );

    /**
     * Cooldown in game ticks: if a key was logged at tick 100, further events with that key are
     * dropped through tick 109 and accepted again from tick 110.
     */
    private static final int PERIOD = 10;
    /**
     * Size cap on LAST; once reached, the whole map is wiped, not just old entries.
     */
    private static final int MAX_TRACKED = 4096;
    private static final Map<String, Long> LAST = new HashMap<>();

    private VanillaVibrations() {}

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        try {
            Level level = event.getLevel();
            if (level == null || level.isClientSide()) return;
            Holder<GameEvent> holder = event.getVanillaEvent();
            if (holder == null) return;
            // A holder with no registry key yields null here and the event is skipped.
            ResourceLocation gameEvent = holder.unwrapKey().map(k -> k.location()).orElse(null);
            if (gameEvent == null || OWN_NS.equals(gameEvent.getNamespace())) return;
            String path = gameEvent.getPath();
            if (IGNORED.containsKey(path)) return;

            Vec3 pos = event.getEventPosition();
            if (pos == null) return;
            // The own-side check comes before the muffle check, so events from one's own side are
            // never cancelled, only left out of the log.
            if (SonarPulse.isOwn(level, pos)) return; // 己方
            // Inside a silencer's range the vanilla event itself is cancelled, not just kept out
            // of the sonar log.
            if (SilencerShield.muffled(level, pos)) { event.setCanceled(true); return; }

            long tick = level.getGameTime();
            // Coordinates are halved and rounded to form 2-block cells. For example x=4.9 gives
            // round(2.45)=2 and x=5.0 gives round(2.5)=3, so cell borders fall on odd coordinates.
            // The key holds no dimension.
            String key = gameEvent + "@" + Math.round(pos.x / 2) + "," + Math.round(pos.y / 2) + "," + Math.round(pos.z / 2);
            Long lastTick = LAST.get(key);
            // Compares against the last accepted tick for the key; a dropped event does not
            // restart the cooldown.
            if (lastTick != null && tick - lastTick < PERIOD) return;
            // Clearing before the put keeps the map at or below MAX_TRACKED entries, but it also
            // resets every cooldown at once.
            if (LAST.size() >= MAX_TRACKED) LAST.clear();
            LAST.put(key, tick);

            SonarLog.record(level, SubLevelPositions.worldPosition(level, pos), HEAVY.containsKey(path) ? SonarKind.GUNFIRE : SonarKind.WORLD, null);
        } catch (Throwable ignored) {
            // 稳定性优先：任何异常一律吞掉，不影响原版事件。
        }
    }
}
