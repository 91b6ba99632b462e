/*
 * Draws map tiles into a square GUI area by calling methods that are looked up by reflection and
 * may be absent at runtime, in which case it draws nothing. hook resolves the methods once and
 * caches the result; draw fetches the tiles for a world-space rectangle, converts each tile's
 * block bounds into pixels and draws it as a resource texture or a raw texture id; release hands
 * the level back only after a draw has obtained tiles. status keeps a short text of the last
 * outcome.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws map tiles supplied by the stabilized turret Xaero compat class, looked up by reflection. */
public final class DisplayMapTiles {
    private static final String COMPAT = "com.hooya.stabilizedturret.client.XaeroDisplayMapCompat";

    /**
     * Set before the lookup is tried, so a failed lookup is never retried and later calls just
     * report consoleMapTiles as null.
     */
    private static boolean resolved;
    private static Method consoleMapTiles;
    private static Method releaseConsoleTexture;
    private static Method tileId;
    private static Method tileLocation;
    private static Method tileMinX;
    private static Method tileMinZ;
    private static Method tileSize;

    /**
     * Becomes true after the first call that obtained a non-empty tile list, and gates release.
     */
    private static boolean sawTiles;
    private static String status = "not looked yet";

    private DisplayMapTiles() {
    }

    private static boolean hook() {
        if (resolved) {
            return consoleMapTiles != null;
        }
        resolved = true;
        try {
            Class<?> owner = Class.forName(COMPAT);
            Class<?> tileClass = Class.forName(COMPAT + "$ConsoleMapTile");
            consoleMapTiles = owner.getMethod("consoleMapTiles", Object.class, Vec3.class,
                    double.class, double.class, int.class, int.class);
            releaseConsoleTexture = owner.getMethod("releaseConsoleTexture", Object.class);
            tileId = tileClass.getMethod("textureId");
            tileLocation = tileClass.getMethod("textureLocation");
            tileMinX = tileClass.getMethod("minX");
            tileMinZ = tileClass.getMethod("minZ");
            tileSize = tileClass.getMethod("size");
            status = "hooked";
        } catch (ClassNotFoundException | NoSuchMethodException | RuntimeException | LinkageError e) {
            consoleMapTiles = null;
            status = "no pack map: " + e;
        }
        return consoleMapTiles != null;
    }

    public static boolean available() {
        return hook();
    }

    public static String status() {
        return status;
    }

    /** Draws map tiles into rect; returns true if any tile covered at least one pixel. */
    public static boolean draw(GuiGraphics graphics, Object level, Vec3 center,
            double rangeX, double rangeZ, int originX, int originY, int size) {
        if (!hook()) {
            return false;
        }
        List<?> tiles;
        try {
            // size is passed as both pixel width and height, so the drawn area is always square.
            Object raw = consoleMapTiles.invoke(null, level, center, rangeX, rangeZ, size, size);
            if (!(raw instanceof List<?> list) || list.isEmpty()) {
                status = "no tiles";
                return false;
            }
            tiles = list;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            status = "tiles failed: " + e;
            return false;
        }
        boolean any = false;
        for (Object tile : tiles) {
            try {
                int id = (Integer) tileId.invoke(tile);
                ResourceLocation location = (ResourceLocation) tileLocation.invoke(tile);
                int mx = (Integer) tileMinX.invoke(tile);
                int mz = (Integer) tileMinZ.invoke(tile);
                int ts = (Integer) tileSize.invoke(tile);
                // Maps block coordinates into the size-pixel square: with center.x 0, rangeX 64
                // and size 128, a tile at minX -64 of size 32 spans origin + 0 to origin + 32.
                int x0 = originX + (int) Math.round((mx - (center.x - rangeX)) / (rangeX * 2.0) * size);
                int y0 = originY + (int) Math.round((mz - (center.z - rangeZ)) / (rangeZ * 2.0) * size);
                int x1 = originX + (int) Math.round((mx + ts - (center.x - rangeX)) / (rangeX * 2.0) * size);
                int y1 = originY + (int) Math.round((mz + ts - (center.z - rangeZ)) / (rangeZ * 2.0) * size);
                // Tiles that round to less than one pixel in either direction are skipped and do
                // not count as drawn.
                if (x1 - x0 < 1 || y1 - y0 < 1) {
                    continue;
                }
                if (location != null) {
                    // The whole source texture is stretched over the tile rectangle.
                    graphics.blit(location, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0),
                            0.0F, 0.0F, 512, 512, 512, 512);
                } else if (id > 0) {
                    // Without a location, a positive raw texture id is drawn as a quad; a tile
                    // with neither still counts as drawn.
                    textured(graphics, x0, y0, x1, y1, id);
                }
                any = true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        sawTiles = true;
        status = "tiles=" + tiles.size() + " drawn=" + any;
        return any;
    }

    public static void release(Object level) {
        // Nothing is released before tiles were ever obtained, or when the lookup failed.
        if (!hook() || releaseConsoleTexture == null || !sawTiles) {
            return;
        }
        try {
            releaseConsoleTexture.invoke(null, level);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    private static void textured(GuiGraphics graphics, int x0, int y0, int x1, int y1, int textureId) {
        // Uses the current pose matrix so GUI translations and scales apply, and binds the raw id
        // to texture unit 0.
        Matrix4f matrix = graphics.pose().last().pose();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, textureId);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Corners go bottom-left, bottom-right, top-right, top-left, with UV 0,0 at the top-left
        // so the texture is not flipped.
        buffer.addVertex(matrix, x0, y1, 0.0F).setUv(0.0F, 1.0F);
        buffer.addVertex(matrix, x1, y1, 0.0F).setUv(1.0F, 1.0F);
        buffer.addVertex(matrix, x1, y0, 0.0F).setUv(1.0F, 0.0F);
        buffer.addVertex(matrix, x0, y0, 0.0F).setUv(0.0F, 0.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }
}
