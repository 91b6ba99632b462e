package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.client.ClientAimState;
import com.hooya.stabilizedturret.client.ClientRadarState;
import com.hooya.stabilizedturret.client.RadarHudRenderer;
import com.hooya.stabilizedturret.client.ThirdPersonAimHudRenderer;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Projects the radar and optical lock points onto the HUD and draws the radar lock label.
 *
 * <p>The projection methods of the hooya renderers are looked up reflectively; if they cannot be
 * found, nothing is drawn and every other overlay keeps painting.
 */
public final class LockFrameHud {

    private LockFrameHud() {}

    /**
     * Reflective handles, resolved once by init(). They stay null if the lookup fails, and every
     * probe then returns false.
     */
    private static Method radarProject;
    private static Method opticalProject;
    private static Method pointX;
    private static Method pointY;
    /**
     * Set before the lookup is tried, so a failed lookup is never retried for the rest of the
     * session.
     */
    private static boolean looked;

    /** Half-size of the radar lock frame in scaled pixels, relative to a 1440-pixel reference height. */
    public static int halfSize(int height) {
        // Scales linearly with screen height and never goes below 6. For example, 720 gives
        // round(19.0) = 19 and 1440 gives 38.
        return Math.max(6, Math.round(38.0f * (height / 1440.0f)));
    }

    /** Where the lock label sits: just above the lock frame. */
    public static int labelY(int screenY, int height) {
        // The gap above the frame is max(10, round(6·h/1440) + 6). At 720 the gap is max(10, 9) =
        // 10, so the label sits 19 + 10 = 29 above the point. At 1440 it sits 38 + 12 = 50 above.
        return screenY - halfSize(height) - Math.max(10, Math.round(6.0f * (height / 1440.0f)) + 6);
    }

    /** Project the locked or selected radar contact's centre to the HUD. */
    public static boolean projectRadarTarget(Minecraft minecraft, int screenHeight, int[] out) {
        try {
            init();
            // Checking pointX covers a partial lookup failure. Any failure in init() nulls both
            // projections, and pointX can only be set after the radar method resolved.
            if (radarProject == null || pointX == null) {
                return false;
            }
            // The contact to face: the lock wins, else the selection.
            Vec3 centre = firecontrolcompat$lockedContactCentre();
            if (centre == null) {
                return false;
            }
            // Width comes from the window, but height is the caller's screenHeight, so both must
            // be in the same GUI-scaled space.
            Object point = radarProject.invoke(null, minecraft, centre,
                    minecraft.getWindow().getGuiScaledWidth(), screenHeight, 1.0f);
            if (point == null) {
                return false;
            }
            // `out` needs at least two slots. A non-Integer result throws, is caught below and
            // yields false.
            out[0] = (Integer) pointX.invoke(point);
            out[1] = (Integer) pointY.invoke(point);
            return true;
        } catch (Throwable ignored) {  // GUI-only probe; never take the HUD frame down.
            return false;
        }
    }

    /** Project the optical lock's world point to the HUD. */
    public static boolean projectOpticalLock(Minecraft minecraft, int[] out) {
        try {
            init();
            if (opticalProject == null || pointX == null) {
                return false;
            }
            Vec3 point = ClientAimState.getOpticalLockDisplayPoint(1.0f);
            if (point == null) {
                return false;
            }
            Object projected = opticalProject.invoke(null, minecraft, point,
                    minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight(), 1.0f);
            if (projected == null) {
                return false;
            }
            // The point accessors were resolved from the radar projection's return type. If the
            // optical projection returns another type, this invoke throws and the probe returns
            // false.
            out[0] = (Integer) pointX.invoke(projected);
            out[1] = (Integer) pointY.invoke(projected);
            return true;
        } catch (Throwable ignored) {  // GUI-only probe; never take the HUD frame down.
            return false;
        }
    }

    /** Centred text label above the projected radar target. */
    public static void drawRadarLabel(GuiGraphics graphics, Minecraft minecraft, int screenHeight) {
        try {
            int[] xy = new int[2];
            if (!projectRadarTarget(minecraft, screenHeight, xy)) {
                return;
            }
            // The lock label wins; otherwise label the selected contact.
            UUID locked = ClientRadarState.getLockedTarget();
            // A null lock is passed through as is. The fallback to the selection relies on this
            // returning null when there is no lock label.
            Component text = LockLabelText.groundLockComponent(locked);
            if (text == null) {
                text = LockLabelText.component(ClientRadarState.getSelectedTarget());
            }
            if (text == null) {
                return;
            }
            int y = labelY(xy[1], screenHeight);
            graphics.drawCenteredString(minecraft.font, text, xy[0], y, 0xEE00FF22);
        } catch (Throwable ignored) {  // See above — the frame never breaks the HUD.
        }
    }

    /**
     * The contact a label should pin to: the locked target first, else the selected one.
     */
    private static Vec3 firecontrolcompat$lockedContactCentre() {
        UUID locked = ClientRadarState.getLockedTarget();
        UUID selected = ClientRadarState.getSelectedTarget();
        // Two passes, so a locked contact wins even when the selected contact comes earlier in the
        // list.
        for (ClientRadarState.Contact contact : ClientRadarState.getContacts()) {
            if (locked != null && contact.id().equals(locked)) {
                return contact.center();
            }
        }
        for (ClientRadarState.Contact contact : ClientRadarState.getContacts()) {
            if (selected != null && contact.id().equals(selected)) {
                return contact.center();
            }
        }
        return null;
    }

    private static void init() {
        if (looked) {
            return;
        }
        looked = true;
        try {
            radarProject = RadarHudRenderer.class.getDeclaredMethod("project",
                    Minecraft.class, Vec3.class, int.class, int.class,
                    float.class);
            radarProject.setAccessible(true);
            opticalProject = ThirdPersonAimHudRenderer.class.getDeclaredMethod("projectToScreen",
                    Minecraft.class, Vec3.class, int.class, int.class,
                    float.class);
            opticalProject.setAccessible(true);
            // One accessor pair serves both projections, so both are expected to return this point
            // type.
            Class<?> pointClass = radarProject.getReturnType();
            pointX = pointClass.getDeclaredMethod("x");
            pointX.setAccessible(true);
            pointY = pointClass.getDeclaredMethod("y");
            pointY.setAccessible(true);
        } catch (Throwable seamGone) {
            radarProject = null;
            opticalProject = null;
        }
    }
}
