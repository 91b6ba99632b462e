package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.client.ClientAimState;
import com.hooya.stabilizedturret.client.ClientTelevisionGuidanceState;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PodCameraOffset;
import com.cytalix.firecontrolcompat.PodLinkSwitch;
import com.cytalix.firecontrolcompat.laser.LaserSpots;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Turns the player's camera and rotation toward the optical lock point, and corrects
 * the camera angles while viewing through the pod.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT)
public final class OpticalLockCameraFollow {

    // Throttle for the pod-view probe so it doesn't spam the log at frame rate.
    private static long lastViewProbe;
    // Throttle for the client-side pod-copy scan.
    private static long lastClientHeartbeat;

    private OpticalLockCameraFollow() {
    }

    /** Whether the camera should follow the optical lock right now. */
    private static boolean mayFollowLock() {
        // Each condition vetoes following. Pod view is excluded because onPodViewHalfTurn handles
        // that view.
        if (!PodLinkSwitch.enabled() || !PodLinkSwitch.lockCameraEnabled()
                || !ClientAimState.isOpticalLockActive() || ClientAimState.isPodView()
                || ClientAimState.isSeatedAtBoundController() || ClientAimState.isScoped()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Not while a television guidance feed is shown.
        return mc.player != null && mc.level != null && !ClientTelevisionGuidanceState.isActive();
    }

    /**
     * Yaw and pitch from the camera to the optical lock display point, in the
     * convention vanilla uses ({@code 0 deg} yaw = +Z, {@code -90 deg} pitch = up).
     * Returns null when there is no lock point or it sits on the camera.
     */
    private static float[] lockAngles(float partialTick) {
        Vec3 lockPoint = ClientAimState.getOpticalLockDisplayPoint(partialTick);
        if (lockPoint == null) return null;
        Vec3 camPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 dir = lockPoint.subtract(camPos);
        // A squared distance under 1e-8 means the point is within 1e-4 blocks of the camera, where
        // atan2 would give arbitrary angles.
        if (dir.lengthSqr() < 1e-8) return null;
        double horiz = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Negating x matches vanilla yaw. A direction of (1, 0, 0) gives atan2(-1, 0) = -90, so
        // facing +X is yaw -90.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
        // Up is negative pitch: (0, 1, 1) gives horiz 1 and atan2(-1, 1) = -45. With horiz never
        // negative the result already lies in [-90, 90]; the clamp only guards that range.
        float pitch = Mth.clamp(Mth.wrapDegrees(
                (float) Math.toDegrees(Math.atan2(-dir.y, horiz))), -90f, 90f);
        return new float[]{yaw, pitch};
    }

    /** Applies the lock angles to the player's rotation after each client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!mayFollowLock()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // A partial tick of 1 uses the end-of-tick camera position, matching the rotation the
        // player keeps for the next tick.
        float[] angles = lockAngles(1f);
        if (angles != null) apply(player, angles[0], angles[1]);
    }

    /**
     * In pod view, logs a throttled probe of the camera and pod state, then turns the
     * camera yaw by 180 degrees and applies the configured pitch flip and offsets.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPodViewHalfTurn(ViewportEvent.ComputeCameraAngles event) {
        if (PodLinkSwitch.enabled() && ClientAimState.isPodView()
                && Minecraft.getInstance().level != null) {
            long now = Minecraft.getInstance().level.getGameTime();
            // Logs at most once per 20 game ticks, not once per frame.
            if (now - lastViewProbe >= 20L) {
                lastViewProbe = now;
                float packYaw = event.getYaw();
                float packPitch = event.getPitch();
                // Desired pod direction and block facing of the nearest controller.
                String packTarget = "none";
                String packFacing = "none";
                try {
                    // A null player or level throws here; the catch leaves both strings at "none"
                    // and the probe still logs.
                    StabilizerControllerBlockEntity closest = LaserSpots.nearestController(
                            Minecraft.getInstance().level, Minecraft.getInstance().player.position(), 32.0);
                    if (closest != null) {
                        Vec3 t = closest.getPodDesiredWorldDirection();
                        if (t != null) {
                            packTarget = String.format(Locale.ROOT, "yaw=%.1f pitch=%.1f",
                                    Math.toDegrees(Math.atan2(-t.x, t.z)),
                                    Math.toDegrees(Math.atan2(-t.y, Math.hypot(t.x, t.z))));
                        }
                        BlockState bs = closest.getBlockState();
                        for (Property<?> p : bs.getProperties()) {
                            if (p instanceof DirectionProperty dp && p.getName().equals("facing")) {
                                packFacing = bs.getValue(dp).getName();
                            }
                        }
                    }
                } catch (RuntimeException | LinkageError ignored) {
                }
                // For the log only. The offset is added even when offsets() is off, so this can
                // differ from the yaw actually set below.
                float shownYaw = packYaw + 180f + (float) PodCameraOffset.yawOffset();
                // Client-side aim state, for comparison with the server's view.
                String aimState = "n/a";
                try {
                    Vec3 headTarget = ClientAimState.getHeadAimTargetDirection();
                    aimState = String.format(Locale.ROOT,
                            "active=%s seated=%s headAim=%s lockFirstPerson=%s headAimDir=%s",
                            ClientAimState.isActive(), ClientAimState.isSeatedAtBoundController(),
                            ClientAimState.isHeadAimEnabled(), ClientAimState.shouldLockFirstPerson(),
                            headTarget == null ? "none" : String.format(Locale.ROOT, "yaw=%.1f pitch=%.1f",
                                    Math.toDegrees(Math.atan2(-headTarget.x, headTarget.z)),
                                    Math.toDegrees(Math.atan2(-headTarget.y,
                                            Math.hypot(headTarget.x, headTarget.z)))));
                } catch (RuntimeException | LinkageError ignored) {
                }
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] pod view probe packYaw={} packPitch={} shownYaw={} podWanted={} facing={} aimState=[{}] flip={} yawOffset={} pitchOffset={}",
                        String.format(Locale.ROOT, "%.1f", packYaw),
                        String.format(Locale.ROOT, "%.1f", packPitch),
                        String.format(Locale.ROOT, "%.1f", shownYaw),
                        packTarget, packFacing, aimState,
                        PodCameraOffset.flipAxis(), PodCameraOffset.yawOffset(), PodCameraOffset.pitchOffset());
            }
        }
        if (!PodCameraOffset.flips()) return;
        // Only corrects while the link is on and the flip is not taken from the state.
        if (!PodLinkSwitch.enabled() || PodLinkSwitch.flipOnState()) return;
        // Only the pod view is corrected.
        if (!ClientAimState.isPodView()) return;
        // The half turn: a yaw of 170 becomes 350, which the wrap below brings to -10.
        float outYaw = event.getYaw() + 180f;
        if (PodCameraOffset.flipsPitch()) {
            // Mirrors pitch about the horizon, so 30 becomes -30.
            event.setPitch(Mth.clamp(-event.getPitch(), -90f, 90f));
        }
        // Configured yaw and pitch offsets on top of the turned view.
        if (PodCameraOffset.offsets()) {
            // Added after the pitch flip, so the pitch offset moves the already-flipped pitch.
            outYaw += (float) PodCameraOffset.yawOffset();
            event.setPitch(Mth.clamp(event.getPitch() + (float) PodCameraOffset.pitchOffset(),
                    -90f, 90f));
        }
        event.setYaw(Mth.wrapDegrees(outYaw));
    }

    /**
     * Logs every stabilizer controller this client knows within reach of the player,
     * with its pod view flag and desired aim direction. Throttled to once per 100 ticks.
     */
    @SubscribeEvent
    public static void onClientHeartbeat(ClientTickEvent.Post event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) return;
            long gameTime = mc.level.getGameTime();
            if (gameTime - lastClientHeartbeat < 100L) return;
            lastClientHeartbeat = gameTime;
            int controllers = 0;
            BlockPos center = mc.player.blockPosition();
            // Scans 33 x 17 x 33 = 18513 positions. This is affordable only because of the
            // 100-tick throttle.
            for (BlockPos pos : BlockPos.betweenClosed(
                    center.offset(-16, -8, -16), center.offset(16, 8, 16))) {
                if (mc.level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity be
                        && !be.isRemoved()) {
                    controllers++;
                    Vec3 want = be.getPodDesiredWorldDirection();
                    // be.getBlockPos() is logged because betweenClosed reuses one mutable position
                    // for every step of the loop.
                    FireControlCompat.LOGGER.info(
                            "[firecontrolcompat] client pod copy at {} view={} aim={}",
                            be.getBlockPos(), be.isPodViewEnabled(),
                            want == null ? "none" : String.format(Locale.ROOT,
                                    "yaw=%.1f pitch=%.1f",
                                    Math.toDegrees(Math.atan2(-want.x, want.z)),
                                    Math.toDegrees(Math.atan2(-want.y,
                                            Math.hypot(want.x, want.z)))));
                }
            }
            if (controllers == 0) {
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] client pod copy: no controller known to this client within reach");
            }
        } catch (RuntimeException | LinkageError ignored) {
            // diagnostics must never break the game
        }
    }

    /**
     * Highest priority, so lower-priority listeners see the lock angles and can still adjust them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!mayFollowLock()) return;
        // Interpolated by the frame's partial tick.
        float[] angles = lockAngles((float) event.getPartialTick());
        if (angles == null) return;
        event.setYaw(angles[0]);
        event.setPitch(angles[1]);
        // Roll is zeroed so the view stays level while it follows the lock.
        event.setRoll(0f);
    }

    private static void apply(LocalPlayer player, float yaw, float pitch) {
        player.setYRot(yaw);
        player.setXRot(pitch);
        // All four yaw fields (rotation, head, body and their previous values) get the same value,
        // so no body part lags behind.
        player.setYHeadRot(yaw); // put the head and body together, so all parts turn to the same angle at once
        player.yBodyRot = yaw;
        // Setting the previous-tick values equal to the new ones stops interpolation between the
        // old and new angle, so the view snaps to the lock instead of swinging across the frame.
        player.yRotO = yaw;
        player.xRotO = pitch;
        player.yHeadRotO = yaw;
        player.yBodyRotO = yaw;
    }
}
