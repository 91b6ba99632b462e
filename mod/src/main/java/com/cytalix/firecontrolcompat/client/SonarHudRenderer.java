package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.sonar.SonarKind;
import com.cytalix.firecontrolcompat.sonar.SonarWeight;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * 2D sonar HUD: one top-down plot per sonar panel, showing the panel's contacts,
 * the player's look direction and the precise lock.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT)
public final class SonarHudRenderer {
    private static final int BORDER = 0xFF2B4B72;
    private static final int SHADOW = 0xC0000000;
    private static final int PANEL = 0xF0080C18;
    private static final int HEADER = 0xF00A2244;
    private static final int PLOT = 0xF0101826;
    private static final int GRID = 0x55233C5C;
    private static final int TEXT = 0xFF9FD8FF;
    private static final int DIM = 0xFF4E7BA8;
    private static final int SWEEP = 0x5560E0FF;
    private static final int OWN = 0xFF7CFFB4;
    private static final int LOCK = 0xFFFFC24D;
    private static final int LOCK_TEXT = 0xFF3FA9FF;
    private static final SonarKind[] MARK_KINDS = {SonarKind.MOB, SonarKind.BODY, SonarKind.AMMO};

    private static final int LEGEND_SQUARE = 5;
    private static final int MARK_SIDE = 4;
    private static final int ECHO_SIDE = 3;
    private static final int SHAPE_SIDE = 5;
    private static final int LOCK_BAR_CLEARANCE = 3;
    private static final int LOCK_BAR_MIN_HALF = 2;
    private static final int LOCK_LABEL_GAP = 3;
    /** Greatest distance between the lock point and a mark for that mark to count as the locked one. */
    private static final double LOCK_MARK_RANGE = 4.0;

    /** Panel width at 100 % HUD scale. */
    public static final int BASE_WIDTH = 200;
    /** Height/width ratio of a panel. */
    public static final float ASPECT = 0.64f;

    private SonarHudRenderer() {
    }

    /** The panel width, given the current GUI width and the panel's HUD scale. */
    public static int panelWidth(int guiWidth, double hudScale) {
        // The scale is capped to 40–180 %, then the width to [90, guiWidth - 8]. Math.max keeps
        // the upper bound from falling below 90 on very narrow screens. Example: scale 180 gives
        // 360 px, which a 300-px GUI cuts to 292.
        int configured = (int) Math.round(BASE_WIDTH * Mth.clamp(hudScale, 40.0, 180.0) / 100.0);
        return Mth.clamp(configured, 90, Math.max(90, guiWidth - 8));
    }

    /** The panel height for a given width. */
    public static int panelHeight(int width) {
        // Example: a 200-px panel is 128 px tall.
        return Math.round(width * ASPECT);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // drawPanel reads the level's game time, so the level must be present before drawing.
        if (!SonarHudState.isActive() || minecraft.options.hideGui || minecraft.screen != null
                || minecraft.player == null || minecraft.level == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int guiWidth = graphics.guiWidth();
        int guiHeight = graphics.guiHeight();
        List<SonarHudState.Panel> panels = SonarHudState.panels();
        for (int i = 0; i < panels.size(); i++) {
            SonarHudState.Panel panel = panels.get(i);
            int width = panelWidth(guiWidth, panel.hudScale());
            int height = panelHeight(width);
            // The position slider maps onto the whole screen; clamp() keeps the panel
            // on it, so 0 % is the corner and 100 % the opposite edge, never off-screen.
            int maxX = Math.max(0, guiWidth - width);
            int maxY = Math.max(0, guiHeight - height);
            // Example: GUI width 400 and panel width 200 give maxX 200, so hudX 50 puts x0 at 100.
            int x0 = Mth.clamp((int) Math.round(maxX * Mth.clamp(panel.hudX(), 0.0, 100.0) / 100.0), 0, maxX);
            int y0 = Mth.clamp((int) Math.round(maxY * Mth.clamp(panel.hudY(), 0.0, 100.0) / 100.0), 0, maxY);
            drawPanel(graphics, minecraft, x0, y0, width, height, panel, i, panels.size());
        }
    }

    private static void drawPanel(GuiGraphics graphics, Minecraft minecraft, int x0, int y0, int width,
                                  int height, SonarHudState.Panel panel, int index, int count) {
        int x1 = x0 + width;
        int y1 = y0 + height;
        int plotX0 = x0 + 6;
        int plotX1 = x1 - 6;
        // The plot starts below the 15-px header and the info line drawn at y0 + 17.
        int plotY0 = y0 + 26;
        // The info line and legend only exist in the wider layout; narrow panels
        // give that vertical space to the plot.
        boolean wide = width >= 150;
        // 34 px holds the legend at y1 - 26 and the weight row at y1 - 11; 15 px holds only the
        // weight row at y1 - 12.
        int plotY1 = y1 - (wide ? 34 : 15);
        // Drop shadow, body, header strip, plot area.
        graphics.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, SHADOW);
        graphics.fill(x0, y0, x1, y1, PANEL);
        graphics.fill(x0, y0, x1, y0 + 15, HEADER);
        graphics.fill(plotX0, plotY0, plotX1, plotY1, PLOT);
        // 1-px border.
        graphics.fill(x0, y0, x1, y0 + 1, BORDER);
        graphics.fill(x0, y1 - 1, x1, y1, BORDER);
        graphics.fill(x0, y0, x0 + 1, y1, BORDER);
        graphics.fill(x1 - 1, y0, x1, y1, BORDER);

        String customName = panel.name();
        Component title;
        if (customName != null && !customName.isEmpty()) {
            title = Component.literal(customName);
        } else if (count > 1) {
            title = Component.translatable("gui.firecontrolcompat.sonar_hud_title_named", index + 1);
        } else {
            title = Component.translatable("gui.firecontrolcompat.sonar_hud_title");
        }
        graphics.drawString(minecraft.font, title, x0 + 4, y0 + 4, TEXT, false);
        String mode = Component.translatable(panel.pinging()
                ? "gui.firecontrolcompat.sonar_active"
                : "gui.firecontrolcompat.sonar_passive").getString();
        graphics.drawString(minecraft.font, mode, x1 - 4 - minecraft.font.width(mode), y0 + 4, TEXT, false);

        // Grid: four columns and three rows over the plot.
        for (int i = 0; i <= 4; i++) {
            int gx = plotX0 + (plotX1 - plotX0) * i / 4;
            graphics.fill(gx, plotY0, gx + 1, plotY1, GRID);
        }
        for (int i = 0; i <= 3; i++) {
            int gy = plotY0 + (plotY1 - plotY0) * i / 3;
            graphics.fill(plotX0, gy, plotX1, gy + 1, GRID);
        }

        // A line sweeping left to right and back once every 100 game ticks.
        double phase = (minecraft.level.getGameTime() % 100L) / 50.0;
        // phase runs 0..2 and folds back to 0..1. Example: tick 75 gives phase 1.5, so the sweep
        // is half-way across on its way back.
        double sweep = phase <= 1.0 ? phase : 2.0 - phase;
        int sweepX = plotX0 + (int) Math.round((plotX1 - plotX0) * sweep);
        graphics.fill(sweepX - 1, plotY0, sweepX + 1, plotY1, SWEEP);

        // The player's look direction, drawn before the marks so they stay on top of it.
        drawSightline(graphics, minecraft, panel, plotX0, plotY0, plotX1, plotY1);
        drawMarks(graphics, panel, plotX0, plotY0, plotX1, plotY1);
        // The precise lock brackets are drawn over the marks.
        drawLock(graphics, panel, plotX0, plotY0, plotX1, plotY1);
        // Own position marker at the bottom centre of the plot.
        int cx = (plotX0 + plotX1) / 2;
        graphics.fill(cx - 2, plotY1 - 3, cx + 2, plotY1, OWN);
        graphics.fill(cx - 1, plotY1 - 6, cx + 1, plotY1 - 3, OWN);

        if (wide) {
            // Locale.ROOT keeps the number format the same whatever the player's locale.
            String info = String.format(Locale.ROOT, "%.0f\u00b0  +%.0f/-%.0f\u00b0  %.0f m",
                    panel.halfAngle(), panel.elevationUp(), panel.elevationDown(), panel.range());
            graphics.drawString(minecraft.font, info, plotX0, y0 + 17, DIM, false);
            // The shape legend only shows while pinging, because passive contacts are drawn as
            // plain squares that don't show their kind.
            if (panel.pinging()) {
                int legendX = x0 + 8;
                int legendY = y1 - 26;
                for (SonarKind kind : MARK_KINDS) {
                    drawShape(graphics, kind, legendX, legendY, LEGEND_SQUARE, DIM);
                    Component label = Component.translatable(markKey(kind));
                    graphics.drawString(minecraft.font, label, legendX + 7, legendY - 4, DIM, false);
                    // Each entry is 7 px of square and gap, then the label, then 6 px before the
                    // next entry.
                    legendX += 13 + minecraft.font.width(label);
                }
            }
        }
        int entryY = wide ? y1 - 11 : y1 - 12;
        int entryX = x0 + 4;
        // The weight key is drawn in both modes, since both colour marks by weight.
        for (SonarWeight weight : SonarWeight.values()) {
            graphics.fill(entryX, entryY, entryX + 4, entryY + 4, weight.color());
            Component label = Component.translatable(weight.translationKey());
            graphics.drawString(minecraft.font, label, entryX + 6, entryY - 2, DIM, false);
            entryX += 10 + minecraft.font.width(label);
        }
    }

    private static void drawMarks(GuiGraphics graphics, SonarHudState.Panel panel,
                                  int plotX0, int plotY0, int plotX1, int plotY1) {
        Plot plot = Plot.of(panel, plotX0, plotY0, plotX1, plotY1);
        for (SonarHudState.Mark mark : panel.marks()) {
            int[] pixel = plot.of(mark.position());
            if (pixel == null) {
                continue;
            }
            // Passive marks show only position and weight; kind and echo size are not drawn.
            if (!panel.pinging()) {
                drawSound(graphics, pixel[0], pixel[1], mark.weight().color());
                continue;
            }
            // The shape tells the kind of contact, the colour its weight.
            drawShape(graphics, mark.kind(), pixel[0], pixel[1], markSide(mark), mark.weight().color());
        }
    }

    private static void drawLock(GuiGraphics graphics, SonarHudState.Panel panel,
                                 int plotX0, int plotY0, int plotX1, int plotY1) {
        Vec3 lock = SonarHudState.lock();
        if (lock == null) {
            return;
        }
        int[] pixel = Plot.of(panel, plotX0, plotY0, plotX1, plotY1).of(lock);
        if (pixel == null) {
            return;
        }
        int cx = pixel[0];
        int cy = pixel[1];
        // Two vertical bars flanking the lock point, spaced to clear the locked contact's shape.
        int half = Math.max(LOCK_BAR_MIN_HALF, (lockMarkSide(panel, lock) + 1) / 2);
        int gap = half + LOCK_BAR_CLEARANCE;
        graphics.fill(cx - gap - 1, cy - half, cx - gap, cy + half, LOCK);
        graphics.fill(cx + gap, cy - half, cx + gap + 1, cy + half, LOCK);

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.font == null) {
            return;
        }
        String label = lockLabel(panel, lock);
        // Label below and to the right of the right bar, kept inside the plot.
        int labelX = Mth.clamp(cx + gap + 1 + LOCK_LABEL_GAP, plotX0,
                Math.max(plotX0, plotX1 - minecraft.font.width(label)));
        // Keeps a 9-px text row above the plot's bottom edge.
        int labelY = Math.min(cy + half + 1 + LOCK_LABEL_GAP, plotY1 - 9);
        graphics.drawString(minecraft.font, label, labelX, labelY, LOCK_TEXT, false);
    }

    /** A mark's on-screen side in pixels. */
    private static int markSide(SonarHudState.Mark mark) {
        return switch (mark.kind()) {
            // These kinds draw fixed 5-px shapes in drawShape. Other kinds grow with echo: echo 0
            // gives 4 px, echo 2 gives 10 px.
            case MOB, AMMO, MISSILE, TORPEDO -> SHAPE_SIDE;
            default -> MARK_SIDE + mark.echo() * ECHO_SIDE;
        };
    }

    /** Side of the contact the lock brackets, so the bars stay clear of it. */
    private static int lockMarkSide(SonarHudState.Panel panel, Vec3 lock) {
        SonarHudState.Mark mark = lockMark(panel, lock);
        // Passive marks are drawn by drawSound as 4-px squares, whatever their kind.
        return mark != null && panel.pinging() ? markSide(mark) : MARK_SIDE;
    }

    /** The mark nearest to the lock point within {@link #LOCK_MARK_RANGE}, if any. */
    private static SonarHudState.Mark lockMark(SonarHudState.Panel panel, Vec3 lock) {
        // The limit shrinks to each accepted distance, so the nearest mark wins. With <=, a later
        // mark at an equal distance replaces an earlier one. 4 blocks gives a squared limit of 16.
        double range2 = LOCK_MARK_RANGE * LOCK_MARK_RANGE;
        SonarHudState.Mark found = null;
        for (SonarHudState.Mark mark : panel.marks()) {
            double distance2 = mark.position().distanceToSqr(lock);
            if (distance2 <= range2) {
                range2 = distance2;
                found = mark;
            }
        }
        return found;
    }

    /** The precise-lock label: the locked contact's kind and its distance from the panel. */
    private static String lockLabel(SonarHudState.Panel panel, Vec3 lock) {
        Vec3 origin = panel.origin();
        // With no origin the label shows 0 m.
        long distance = origin == null ? 0 : Math.round(origin.distanceTo(lock));
        // The kind comes from the pushed lockKind, not from lockMark; a null kind is labelled as a
        // body.
        return markName(SonarHudState.lockKind()) + " " + distance + "m";
    }

    private static String markName(SonarKind kind) {
        String name = switch (kind == null ? SonarKind.BODY : kind) {
            case MOB -> "mob";
            case AMMO, MISSILE, TORPEDO -> "ammo";
            default -> "body";
        };
        return Component.translatable("gui.firecontrolcompat.sonar_mark." + name).getString();
    }

    private static void drawSound(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x - 2, y - 2, x + 2, y + 2, color);
    }

    private static void drawShape(GuiGraphics graphics, SonarKind kind, int x, int y, int side, int color) {
        // Only the default square uses side. MOB is a 5×5 cross and the ammo kinds a 5-row
        // diamond, both centred on (x, y).
        switch (kind) {
            case MOB -> {
                graphics.fill(x - 2, y - 1, x + 3, y + 2, color);
                graphics.fill(x - 1, y - 2, x + 2, y + 3, color);
            }
            case AMMO, MISSILE, TORPEDO -> {
                graphics.fill(x, y - 2, x + 1, y - 1, color);
                graphics.fill(x - 1, y - 1, x + 2, y, color);
                graphics.fill(x - 2, y, x + 3, y + 1, color);
                graphics.fill(x - 1, y + 1, x + 2, y + 2, color);
                graphics.fill(x, y + 2, x + 1, y + 3, color);
            }
            default -> graphics.fill(x - side / 2, y - side / 2, x - side / 2 + side, y - side / 2 + side, color);
        }
    }

    private static String markKey(SonarKind kind) {
        // In this class markKey is called only with MARK_KINDS (MOB, BODY, AMMO).
        return switch (kind) {
            case MOB -> "gui.firecontrolcompat.sonar_mark.mob";
            case AMMO -> "gui.firecontrolcompat.sonar_mark.ammo";
            default -> "gui.firecontrolcompat.sonar_mark.body";
        };
    }

    /**
     * Draws the player's horizontal look direction as a vertical line over the plot,
     * placed by the same {@link Plot} that places the contacts.
     */
    private static void drawSightline(GuiGraphics graphics, Minecraft minecraft, SonarHudState.Panel panel,
                                      int plotX0, int plotY0, int plotX1, int plotY1) {
        if (minecraft.player == null) {
            return;
        }
        Vec3 view3 = minecraft.player.getViewVector(1f);
        // The look vector is flattened to the horizontal plane. Looking almost straight up or down
        // leaves too little of it to give a direction, so no line is drawn.
        Vec3 view = new Vec3(view3.x, 0.0, view3.z);
        if (view.lengthSqr() < 1e-6) {
            return;
        }
        Vec3 forward = view.normalize();
        Plot plot = Plot.of(panel, plotX0, plotY0, plotX1, plotY1);
        // The angle is measured from the panel's forward axis, positive towards plot.right(). That
        // is the same convention Plot.of uses for contacts, so the line and the marks agree.
        double angle = Math.toDegrees(Math.atan2(forward.dot(plot.right()), forward.dot(plot.forward())));
        if (Math.abs(angle) > plot.halfAngle()) {
            return;
        }
        int lineX = plot.centreX() + (int) Math.round(angle / plot.halfAngle() * plot.halfWidth());
        graphics.fill(lineX, plot.bottom() - plot.height(), lineX + 1, plot.bottom(), OWN);
    }

    /** The plot's plan view: world position to a pixel inside the panel's rectangle. */
    private record Plot(Vec3 origin, Vec3 forward, Vec3 right, double halfAngle, double range,
                        int centreX, int halfWidth, int height, int bottom) {
        static Plot of(SonarHudState.Panel panel, int plotX0, int plotY0, int plotX1, int plotY1) {
            Vec3 raw = panel.forward();
            // Elevation is dropped. A vertical forward falls back to -Z so the plot still has a
            // heading.
            Vec3 flat = new Vec3(raw.x, 0.0, raw.z);
            if (flat.lengthSqr() < 1e-6) {
                flat = new Vec3(0.0, 0.0, -1.0);
            }
            Vec3 fwd = flat.normalize();
            // right is forward turned 90° about Y; for forward (0, 0, -1) it is (1, 0, 0). The
            // floors of 1 keep the divisions in of() finite.
            return new Plot(panel.origin(), fwd, new Vec3(-fwd.z, 0.0, fwd.x),
                    Math.max(1.0, panel.halfAngle()), Math.max(1.0, panel.range()),
                    (plotX0 + plotX1) / 2, Math.max(1, (plotX1 - plotX0) / 2),
                    Math.max(1, plotY1 - plotY0), plotY1);
        }

        /** Pixel {x, y} for a world position, or {@code null} beyond range / out of the arc. */
        int[] of(Vec3 point) {
            Vec3 relative = point.subtract(origin);
            double along = relative.dot(forward);
            double lateral = relative.dot(right);
            // Only horizontal distance counts, so height above or below the panel does not change
            // where a point is plotted.
            double distance = Math.hypot(along, lateral);
            if (distance > range) {
                return null;
            }
            // Points behind the panel are hidden unless the arc covers the full circle.
            if (along <= 0 && halfAngle < 180.0) {
                return null;
            }
            double angle = Math.toDegrees(Math.atan2(lateral, along));
            if (Math.abs(angle) > halfAngle) {
                return null;
            }
            // Example: with halfAngle 45 and halfWidth 94, a point at 22.5° sits 47 px right of
            // centre. At distance 50 of range 100 with height 80, it sits 40 px above the bottom.
            // Full range reaches the plot's top edge.
            return new int[]{centreX + (int) Math.round(angle / halfAngle * halfWidth),
                    bottom - (int) Math.round(distance / range * height)};
        }
    }
}
