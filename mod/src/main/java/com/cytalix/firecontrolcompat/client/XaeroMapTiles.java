package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Reads the explored map out of Xaero's World Map (and, as a fallback, Xaero's Minimap) so the
 * board can draw the real ground.
 *
 * Everything reaches Xaero's classes by reflection. If anything is missing the methods hand
 * back nothing and the board keeps its plain colour squares.
 */
@OnlyIn(Dist.CLIENT)
public final class XaeroMapTiles {

    /** One Xaero texture chunk covers 64 world blocks on a side. */
    public static final int TILE_BLOCKS = 64;

    /** Most tiles a single look will fetch. */
    private static final int TILE_LIMIT = 4096;

    private static boolean resolved;
    private static boolean usable;
    private static Method sessionGet;
    private static Method processorGet;
    private static Method leafMapRegion;
    private static Method regionChunk;
    private static Method chunkTexture;
    private static Method textureBind;
    private static Method processorTextures;
    private static Method getRenderer;
    private static Method providerDraw;
    private static Method drawWithLighting;
    private static Method defaultTextureBind;
    /**
     * Held as Object because the render type is read reflectively from Xaero's class.
     */
    private static Object mapRenderType;

    /** One map tile on the screen: which texture to draw and the screen rectangle it should cover. */
    public record Tile(int glId, double left, double top, double right, double bottom) {}

    /**
     * Collects the Xaero map tiles that fall inside the board's view.
     *
     * @param worldX      world X at the centre of the view.
     * @param worldZ      world Z at the centre of the view.
     * @param boardBlocks how many world blocks the view spans.
     * @param boardLeft   left edge of the board's picture on the screen.
     * @param boardTop    top edge of the board's picture on the screen.
     * @param pictureSize how big the board's picture is, in screen pixels.
     * @return an empty list if Xaero is absent, there is no session or the view is unusable.
     */
    public static List<Tile> collect(double worldX, double worldZ, double boardBlocks, int boardLeft, int boardTop, int pictureSize) {
        List<Tile> tiles = new ArrayList<>();
        // Written as a negated comparison so a NaN span is rejected too.
        if (!(boardBlocks > 0.0) || pictureSize <= 0) {
            report = "board has no room";
            return tiles;
        }
        if (!hook()) {
            report = "xaero classes missing";
            return tiles;
        }
        Object processor = processor();
        if (processor == null) {
            report = "no xaero session";
            return tiles;
        }
        // Both edges are floored, so the range is inclusive. Example: worldX 100, boardBlocks 256
        // gives tiles floor(-28/64) = -1 to floor(228/64) = 3, five columns.
        int minTileX = Mth.floor((worldX - boardBlocks / 2) / (double) TILE_BLOCKS);
        int maxTileX = Mth.floor((worldX + boardBlocks / 2) / (double) TILE_BLOCKS);
        int minTileZ = Mth.floor((worldZ - boardBlocks / 2) / (double) TILE_BLOCKS);
        int maxTileZ = Mth.floor((worldZ + boardBlocks / 2) / (double) TILE_BLOCKS);
        // The product is taken in long so a huge span cannot overflow int. A zero or negative
        // count is rejected with the oversized one.
        long tileCount = (long) (maxTileX - minTileX + 1) * (maxTileZ - minTileZ + 1);
        // Keeps one look bounded, for example 64 by 64 tiles at most.
        if (tileCount <= 0 || tileCount > TILE_LIMIT) {
            report = "too much ground for one look: " + tileCount;
            return tiles;
        }
        int looked = 0, drawn = 0;
        // Counts how far each tile got along the region, chunk and texture chain, for the report.
        int[] stages = new int[3]; // regions, chunks, textures that existed
        // Pixels per world block, and half the picture so the view centre lands mid-picture.
        double scale = pictureSize / boardBlocks;
        double half = pictureSize / 2.0;
        for (int tx = minTileX; tx <= maxTileX; tx++) {
            for (int tz = minTileZ; tz <= maxTileZ; tz++) {
                looked++;
                int glId = tileTexture(processor, tx, tz, stages);
                // Both -1 from a failed lookup and 0 are treated as no texture and leave a gap.
                if (glId <= 0) continue;
                // Maps the tile's world corner to the screen. Example: pictureSize 256,
                // boardBlocks 512 gives scale 0.5, so tile 0 at worldX 0 starts 128 pixels right
                // of boardLeft.
                double left = boardLeft + (tx * (double) TILE_BLOCKS - worldX) * scale + half;
                double top = boardTop + (tz * (double) TILE_BLOCKS - worldZ) * scale + half;
                double right = left + TILE_BLOCKS * scale;
                double bottom = top + TILE_BLOCKS * scale;
                tiles.add(new Tile(glId, left, top, right, bottom));
                drawn++;
            }
        }
        report = "looked=" + looked + " regions=" + stages[0] + " chunks=" + stages[1] + " textures=" + stages[2] + " drawn=" + drawn
                + " span=" + (int) boardBlocks + " at=" + (int) worldX + "," + (int) worldZ;
        return tiles;
    }

    /** A short diagnostic of what the last look did. */
    public static String report() {
        return report;
    }

    /**
     * Opens a batch on Xaero's multi-texture renderer so many tiles can be drawn together.
     *
     * @return the open batch, or null if Xaero's batcher is not available.
     */
    public static Object beginBatch() {
        // The optional batch handles are null when their lookup failed, and then callers fall back
        // to drawPlain.
        if (!hook() || drawWithLighting == null || mapRenderType == null) return null;
        try {
            Object processor = processor();
            if (processor == null) return null;
            Object providerRenderers = processorTextures.invoke(processor);
            Object renderer = getRenderer.invoke(providerRenderers, shaderBinder(), rawBinder(), mapRenderType);
            // tile() and endBatch() read this two-slot layout: slot 0 is the provider, slot 1 the
            // renderer. Keep the order in step with them.
            return new Object[]{providerRenderers, renderer};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            report = report + " (no xaero batcher)";
            return null;
        }
    }

    /** Queues one tile into a batch opened by {@link #beginBatch()}, through Xaero's GuiMap draw call. */
    public static void tile(GuiGraphics graphics, Object batch, Tile tile) {
        // Only pass a non-null value returned by beginBatch. Every queued tile must be followed by
        // exactly one endBatch.
        Object[] open = (Object[]) batch;
        try {
            // Xaero's call takes width and height, not right and bottom, so the rectangle is
            // converted here.
            drawWithLighting.invoke(null, graphics.pose().last().pose(), (float) tile.left(), (float) tile.top(),
                    (float) (tile.right() - tile.left()), (float) (tile.bottom() - tile.top()), tile.glId(), false, open[1]);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // a failing tile is skipped; the batch stays open for the rest
        }
    }

    /** Closes a batch opened by {@link #beginBatch()} and draws what was queued. */
    public static void endBatch(Object batch) {
        Object[] open = (Object[]) batch;
        try {
            providerDraw.invoke(open[0], open[1]);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // drawing failures are ignored
        }
    }

    /** Draws one tile on its own with the position-texture shader, without Xaero's batcher. */
    public static void drawPlain(GuiGraphics graphics, Tile tile) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tile.glId());
        // Resets the shader colour to white so an earlier tint cannot colour the tile.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        float left = (float) tile.left(), top = (float) tile.top();
        float right = (float) tile.right(), bottom = (float) tile.bottom();
        // The bottom vertices get v = 1 and the top ones v = 0, so the texture's first row is
        // drawn at the top.
        builder.addVertex(matrix, left, bottom, 0F).setUv(0F, 1F);
        builder.addVertex(matrix, right, bottom, 0F).setUv(1F, 1F);
        builder.addVertex(matrix, right, top, 0F).setUv(1F, 0F);
        builder.addVertex(matrix, left, top, 0F).setUv(0F, 0F);
        BufferUploader.drawWithShader(builder.buildOrThrow());
        // Blend is turned off again so drawing after this tile is not blended.
        RenderSystem.disableBlend();
    }

    /** One texture chunk's texture id, or -1 if any stage of Xaero's chain isn't there. */
    private static int tileTexture(Object processor, int tileX, int tileZ, int[] stages) {
        try {
            // Each region holds 8x8 texture chunks, so the tile is shifted right by 3 to get its
            // region. The arithmetic shift floors negatives: tile -1 gives region -1, and -1 & 7
            // gives slot 7 on the next line.
            Object region = leafMapRegion.invoke(processor, 0, tileX >> 3, tileZ >> 3, false);
            if (region == null) return -1;
            stages[0]++;
            // Masking with 7 always yields 0..7, including for negative tiles, matching the region
            // index taken above.
            Object chunk = regionChunk.invoke(region, tileX & 7, tileZ & 7);
            if (chunk == null) return -1;
            stages[1]++;
            Object texture = chunkTexture.invoke(chunk);
            if (texture == null) return -1;
            stages[2]++;
            // The result is unboxed to int. A non-integer result throws inside the try and reads
            // as -1.
            return (int) textureBind.invoke(texture, false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return -1;
        }
    }

    private static Object processor() {
        try {
            Object session = sessionGet.invoke(null);
            return session == null ? null : processorGet.invoke(session);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return null;
        }
    }

    /** Texture-bind callback for Xaero's renderer, binding through RenderSystem. */
    private static IntConsumer shaderBinder() {
        // Binds to texture unit 0, the unit the map shader samples.
        return glId -> RenderSystem.setShaderTexture(0, glId);
    }

    /** Raw bind callback for Xaero's renderer, forwarding to its defaultTextureBind. */
    private static IntConsumer rawBinder() {
        return glId -> {
            try {
                defaultTextureBind.invoke(null, glId);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                // ignored
            }
        };
    }

    /**
     * Stays "not asked" until the first collect and is overwritten on every call.
     */
    private static String report = "not asked";

    private static boolean hook() {
        // The lookup runs once. After a failed first attempt, Xaero is never looked up again until
        // the game restarts.
        if (resolved) return usable;
        resolved = true;
        try {
            Class<?> sessionClass = Class.forName("xaero.map.WorldMapSession");
            Class<?> processorClass = Class.forName("xaero.map.MapProcessor");
            Class<?> regionClass = Class.forName("xaero.map.region.MapRegion");
            Class<?> chunkClass = Class.forName("xaero.map.region.MapTileChunk");
            Class<?> textureClass = Class.forName("xaero.map.region.texture.RegionTexture");
            sessionGet = sessionClass.getMethod("getCurrentSession");
            processorGet = sessionClass.getMethod("getMapProcessor");
            leafMapRegion = processorClass.getMethod("getLeafMapRegion", int.class, int.class, int.class, boolean.class);
            regionChunk = regionClass.getMethod("getChunk", int.class, int.class);
            chunkTexture = chunkClass.getMethod("getLeafTexture");
            textureBind = textureClass.getMethod("bindColorTexture", boolean.class);
            // From here collect() can work even if the batched-draw lookups below fail.
            usable = true;
        } catch (ClassNotFoundException | NoSuchMethodException | RuntimeException | LinkageError error) {
            usable = false;
            return false;
        }
        // The batched draw is optional: if any of it is missing, beginBatch returns null.
        try {
            Class<?> processorClass = Class.forName("xaero.map.MapProcessor");
            Class<?> providerClass = Class.forName("xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider");
            Class<?> rendererClass = Class.forName("xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer");
            Class<?> customTypes = Class.forName("xaero.map.graphics.CustomRenderTypes");
            Class<?> guiMapClass = Class.forName("xaero.map.gui.GuiMap");
            processorTextures = processorClass.getMethod("getMultiTextureRenderTypeRenderers");
            getRenderer = providerClass.getMethod("getRenderer", IntConsumer.class, IntConsumer.class, RenderType.class);
            providerDraw = providerClass.getMethod("draw", rendererClass);
            defaultTextureBind = providerClass.getMethod("defaultTextureBind", int.class);
            mapRenderType = customTypes.getField("MAP").get(null);
            drawWithLighting = guiMapClass.getMethod("renderTexturedModalRectWithLighting3", Matrix4f.class,
                    float.class, float.class, float.class, float.class, int.class, boolean.class, rendererClass);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException
                 | RuntimeException | LinkageError error) {
            // All batch handles are cleared together, so beginBatch never sees a half-resolved
            // set.
            processorTextures = null;
            getRenderer = null;
            providerDraw = null;
            defaultTextureBind = null;
            mapRenderType = null;
            drawWithLighting = null;
        }
        // Reaching here means the required chain resolved, whatever happened to the optional batch
        // part.
        return true;
    }

    /*
     * ---- Fallback from Xaero's Minimap ------------------------------------------------
     *
     * Samples the minimap's loaded chunks (xaero.common.minimap.region.MinimapChunk), each a
     * 64x64 buffer of ARGB ints, straight into the board's pixels.
     */

    private static boolean minimapResolved;
    private static boolean minimapUsable;
    private static Object minimapWriterCache;
    private static java.lang.reflect.Field processorWriter;
    private static Method loadedBlocks;
    private static Method chunkCopy;
    private static Method chunkX;
    private static Method chunkZ;
    private static Method chunkHas;
    private static Method processorOf;
    /**
     * Starts at 1 so a single early failure before Xaero finishes loading is not logged.
     */
    private static int minimapLogCountdown = 1;

    private static boolean minimapFail(String reason) {
        // The first failure is never logged, the second is, and then one in every eleven.
        // Successful reads below share this countdown.
        if (minimapLogCountdown-- > 0) return false;
        minimapLogCountdown = 10;
        com.cytalix.firecontrolcompat.FireControlCompat.LOGGER
                .info("[firecontrolcompat] minimap read failed: {}", reason);
        return false;
    }

    private static boolean minimapHook() {
        if (minimapResolved) return minimapUsable;
        minimapResolved = true;
        try {
            Class<?> sessionClass = Class.forName("xaero.common.XaeroMinimapSession");
            Class<?> processorClass = Class.forName("xaero.common.minimap.MinimapProcessor");
            Class<?> writerClass = Class.forName("xaero.common.minimap.write.MinimapWriter");
            Class<?> chunkClass = Class.forName("xaero.common.minimap.region.MinimapChunk");
            processorOf = sessionClass.getMethod("getMinimapProcessor");
            // The field is read through getDeclaredField with setAccessible, so it need not be
            // public.
            processorWriter = processorClass.getDeclaredField("minimapWriter");
            processorWriter.setAccessible(true);
            loadedBlocks = writerClass.getMethod("getLoadedBlocks");
            chunkCopy = chunkClass.getMethod("copyBuffer", int.class, java.nio.IntBuffer.class);
            chunkX = chunkClass.getMethod("getX");
            chunkZ = chunkClass.getMethod("getZ");
            chunkHas = chunkClass.getMethod("isHasSomething");
            minimapUsable = true;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                 | RuntimeException | LinkageError error) {
            minimapUsable = false;
            // List the processor's real field names so a changed version shows what it has.
            String seen = "?";
            try {
                Class<?> processorClass = Class.forName("xaero.common.minimap.MinimapProcessor");
                StringBuilder names = new StringBuilder();
                for (java.lang.reflect.Field field : processorClass.getDeclaredFields()) {
                    names.append(field.getName()).append(' ');
                }
                seen = names.toString();
            } catch (RuntimeException | LinkageError | ClassNotFoundException ignored) {
                // keep the question mark
            }
            com.cytalix.firecontrolcompat.FireControlCompat.LOGGER
                    .info("[firecontrolcompat] minimap hook failed: {} {}", error.toString(), seen);
        }
        if (minimapUsable) {
            com.cytalix.firecontrolcompat.FireControlCompat.LOGGER.info("[firecontrolcompat] minimap hook ready");
        }
        return minimapUsable;
    }

    /**
     * Paints the loaded minimap chunks that overlap the view into {@code pixels}, a
     * pictureSize x pictureSize ARGB buffer.
     *
     * @return true when any pixel was painted.
     */
    public static boolean fillFromMinimap(double worldX, double worldZ, double span,
                                          int pictureSize, int[] pixels) {
        if (!minimapHook()) return minimapFail("hook");
        Object processor;
        try {
            // The session class is looked up on every call rather than held from minimapHook.
            Object session = Class.forName("xaero.common.XaeroMinimapSession")
                    .getMethod("getCurrentSession").invoke(null);
            if (session == null) return minimapFail("no session");
            processor = processorOf.invoke(session);
            if (processor == null) return minimapFail("no processor");
        } catch (RuntimeException | ReflectiveOperationException | LinkageError error) {
            return minimapFail("session call " + error);
        }
        Object writer;
        try {
            writer = processorWriter.get(processor);
        } catch (IllegalAccessException | RuntimeException error) {
            return minimapFail("writer field " + error);
        }
        if (writer == null) return minimapFail("writer null");
        // Loaded minimap chunks as a two-level array.
        Object[][] regions;
        try {
            regions = (Object[][]) loadedBlocks.invoke(writer);
        } catch (RuntimeException | IllegalAccessException | java.lang.reflect.InvocationTargetException error) {
            return minimapFail("loaded blocks " + error);
        }
        if (regions == null) return minimapFail("blocks null");
        // 16*16*64 bytes is 4096 ints, one 64x64 chunk buffer. It is direct and in native order,
        // and one buffer is reused for every chunk in this call.
        java.nio.IntBuffer scratch = java.nio.ByteBuffer
                .allocateDirect(16 * 16 * 64)
                .order(java.nio.ByteOrder.nativeOrder())
                .asIntBuffer();
        double minX = worldX - span / 2.0;
        double minZ = worldZ - span / 2.0;
        double pixelSpan = span / pictureSize;
        int pixelsPainted = 0;
        for (Object[] row : regions) {
            if (row == null) continue;
            for (Object chunk : row) {
                if (chunk == null) continue;
                try {
                    // A null result fails the unboxing here and the chunk is skipped by the catch.
                    if (!(Boolean) chunkHas.invoke(chunk)) continue;
                    // Chunk coordinates are in 64-block units; multiplying gives the block origin.
                    int chunkOriginX = ((Integer) chunkX.invoke(chunk)) * 64;
                    int chunkOriginZ = ((Integer) chunkZ.invoke(chunk)) * 64;
                    // chunk does not overlap the picture square at all
                    if (chunkOriginX + 64 < minX || chunkOriginX > worldX + span / 2.0) continue;
                    if (chunkOriginZ + 64 < minZ || chunkOriginZ > worldZ + span / 2.0) continue;
                    // Resets the position so each copy starts at index 0 instead of after the
                    // previous chunk's data.
                    scratch.clear();
                    chunkCopy.invoke(chunk, 0, scratch);
                    // each pixel samples the block under its centre
                    for (int py = 0; py < pictureSize; py++) {
                        // Samples the block under each pixel's centre. Example: pictureSize 128,
                        // span 256 gives pixelSpan 2, so row 0 reads worldZ + (0.5 - 64) * 2 =
                        // worldZ - 127.
                        int blockZ = (int) Math.floor(worldZ + (py + 0.5 - pictureSize / 2.0) * pixelSpan);
                        int ly = blockZ - chunkOriginZ;
                        // Only rows inside this chunk are written; other chunks fill the rest.
                        // Where chunks overlap, the later one wins.
                        if (ly < 0 || ly >= 64) continue;
                        for (int px = 0; px < pictureSize; px++) {
                            int blockX = (int) Math.floor(worldX + (px + 0.5 - pictureSize / 2.0) * pixelSpan);
                            int lx = blockX - chunkOriginX;
                            if (lx < 0 || lx >= 64) continue;
                            int color = scratch.get(ly * 64 + lx);
                            // A pixel with zero alpha leaves what is already in the buffer.
                            if ((color >>> 24) == 0) continue;
                            // Forces full opacity so a partly transparent colour cannot show the
                            // board through.
                            pixels[py * pictureSize + px] = color | 0xFF000000;
                            // This counts painted pixels, not chunks. Any value above zero means
                            // something was drawn.
                            pixelsPainted++;
                        }
                    }
                } catch (RuntimeException | ReflectiveOperationException | LinkageError skipped) {
                    // a failing chunk is skipped
                }
            }
        }
        // Uses the same countdown as minimapFail, so failures and successes throttle each other's
        // logging.
        if (minimapLogCountdown-- <= 0) {
            minimapLogCountdown = 10;
            // Every so often, log the shape of the loaded chunk array.
            int outer = regions.length, nonNull = 0, hasSomething = 0;
            String firstChunk = "none";
            for (Object[] row : regions) {
                if (row == null) continue;
                for (Object chunk : row) {
                    if (chunk == null) continue;
                    nonNull++;
                    try {
                        if ((Boolean) chunkHas.invoke(chunk)) {
                            hasSomething++;
                            if ("none".equals(firstChunk)) {
                                firstChunk = "x=" + chunkX.invoke(chunk) + " z=" + chunkZ.invoke(chunk);
                            }
                        }
                    } catch (RuntimeException | ReflectiveOperationException | LinkageError skipped) {
                        // skip this chunk, keep counting the rest
                    }
                }
            }
            com.cytalix.firecontrolcompat.FireControlCompat.LOGGER
                    .info("[firecontrolcompat] minimap read rows={} nonNull={} hasSomething={} painted={} first={}",
                            outer, nonNull, hasSomething, pixelsPainted, firstChunk);
        }
        // The report is overwritten only when pixels were painted, so a fruitless fallback keeps
        // the last collect diagnostic.
        if (pixelsPainted > 0) {
            report = "minimap chunks painted=" + pixelsPainted;
        }
        return pixelsPainted > 0;
    }

    private XaeroMapTiles() {
    }
}
