/*
 * Shows a client-side map panel where the player picks or clears a strike point for a bound
 * controller. The map is centred on the player and covers `span` blocks per side. `drawPicture`
 * samples loaded chunks into a 72×72 colour grid. It runs on init, every fourth tick and on each
 * zoom, and also refreshes the Xaero tile list and map source. `render` draws the DisplayMapTiles
 * map when one is available, otherwise the sampled grid, then the tiles, arrow and marker. Clicks
 * turn screen pixels back into world X/Z with the same formula that places the marker. Each set or
 * clear is stored on the item and sent to the server.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.StrikeTerminalItem;
import com.cytalix.firecontrolcompat.network.StrikePointPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 客户端炮击终端页面：在地图上选取或清除落点，并发送给绑定的控制器。
 */
@OnlyIn(Dist.CLIENT)
public class StrikeTerminalScreen extends Screen {
    /**
     * Samples per side of the local map. The grid is stored row-major in `picture` at index
     * z*GRID+x.
     */
    private static final int GRID = 72;
    private static final int REFRESH_TICKS = 4; // 每 4 tick 重绘一次采样底图
    private static final double ZOOM_STEP = 1.4; // 滚轮缩放的单次倍率
    private static final double MIN_SPAN = 32.0; // 最小显示尺度
    private static final double MAX_SPAN = 4096.0; // 最大显示尺度
    private final BindingRef controller;
    private final ItemStack board;
    /**
     * Packed ARGB colour per sample. An alpha of 0 means nothing has been sampled yet, and both
     * `render` and `pictureEmpty` rely on that.
     */
    private final int[] picture = new int[GRID * GRID];
    // 当前视野内已加载的 Xaero 瓦片
    private List<XaeroMapTiles.Tile> tiles = List.of();
    /**
     * World point at the map centre, set in init from the player, or the controller's world centre
     * when there is no player.
     */
    private Vec3 center;
    /**
     * World blocks covered by the full map width and height, kept between MIN_SPAN and MAX_SPAN by
     * mouseScrolled.
     */
    private double span = 320.0; // 当前显示尺度
    private String source = "local"; // "packmap" 或 "local"
    private boolean pictureTickOnly;
    private boolean mapTilesDrawn;
    private String sourceText = "本地采样";
    /**
     * Chosen strike point in world coordinates, or null when none is set. It is loaded from the
     * item so a remembered point shows again.
     */
    private Vec3 marker;
    private int panelLeft;
    private int panelTop;
    private int panelSize;
    private int mapLeft;
    private int mapTop;
    private int pictureTick;
    private int mapLogCountdown;

    public StrikeTerminalScreen(BindingRef controller, ItemStack board) {
        super(Component.translatable("gui.firecontrolcompat.strike_terminal"));
        this.controller = controller;
        this.board = board;
        // The stored block position is moved to the block's X/Z centre so the marker sits
        // mid-cell.
        BlockPos pos = StrikeTerminalItem.rememberedPoint(board);
        if (pos != null) marker = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    @Override
    protected void init() {
        // Panel size worked through for a 480×270 window: min(440, 210, 340) = 210. That gives
        // mapSize 160 and buttons (210-36)/2 = 87 wide.
        panelSize = Math.min(Math.min(this.width - 40, this.height - 60), 340);
        panelLeft = (this.width - panelSize) / 2;
        panelTop = (this.height - panelSize) / 2;
        mapLeft = panelLeft + 14;
        mapTop = panelTop + 34;
        ClientLevel level = this.minecraft == null ? null : this.minecraft.level;
        Vec3 fallback = this.minecraft != null && this.minecraft.player != null ? this.minecraft.player.position() : (level == null ? null : this.controller.worldCenter(level));
        this.center = fallback != null ? fallback : Vec3.ZERO;
        // Runs on every init, including resizes, so the remembered point is sent to the controller
        // again each time the screen lays out.
        if (this.marker != null) StrikePointPayload.sendSet(this.controller, BlockPos.containing(this.marker));
        int buttonWidth = (panelSize - 28 - 8) / 2;
        // Puts the button row 12 pixels below the bottom edge of the map square.
        int y = mapTop + mapSize() + 12;
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrolcompat.strike_clear"), b -> {
            // Clears both the on-screen marker and the point stored on the item, then tells the
            // server. The right-click path does the same.
            this.marker = null; StrikeTerminalItem.rememberPoint(this.board, null);
            StrikePointPayload.sendClear(this.controller);
        }).bounds(mapLeft, y, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(mapLeft + buttonWidth + 8, y, buttonWidth, 20).build());
        drawPicture();
    }

    /** 画一个指向玩家朝向的 YOU 箭头，让用户始终能在地图上认出自己。 */
    private void drawPlayerArrow(GuiGraphics g, int size) {
        if (this.minecraft == null || this.minecraft.player == null) return;
        int cx = mapLeft + size / 2, cy = mapTop + size / 2;
        // 与世界 yaw 同一套：rad=yRot，dx=-sin，dz=cos。地图向下为 +Z，所以向南为纯向下箭头。
        double rot = Math.toRadians(this.minecraft.player.getYRot());
        double dx = -Math.sin(rot), dz = Math.cos(rot);
        final int color = 0xFFFFD24A; // 柔和的黄，和落点标记区分
        int len = 9;
        int tipX = cx + (int) Math.round(dx * len), tipY = cy + (int) Math.round(dz * len);
        // 简单的实线箭杆（单像素）
        for (int i = 0; i <= len; i++) {
            // Steps along the shaft in len+1 integer points, from the centre (i=0) to the tip
            // (i=len).
            int px = cx + (tipX - cx) * i / len, py = cy + (tipY - cy) * i / len;
            g.fill(px, py, px + 1, py + 1, color);
        }
        // 箭头两侧的点
        int wx = (int) Math.round(-dz * 5), wy = (int) Math.round(dx * 5);
        g.fill(cx + wx, cy + wy, cx + wx + 1, cy + wy + 1, color);
        g.fill(cx - wx, cy - wy, cx - wx + 1, cy - wy + 1, color);
        g.drawString(this.font, Component.literal("YOU"), cx + 7, cy - 4, color, false);
    }

    private boolean pictureEmpty() {
        // Returns false at the first cell with a non-zero alpha. Unloaded chunks are painted
        // opaque too, so the grid only stays empty before the first sample with a loaded level.
        for (int c : picture) if ((c >>> 24) != 0) return false;
        return true;
    }

    /**
     * Map square side: the panel minus 14-pixel side margins (28) and 22 more pixels.
     */
    private int mapSize() { return panelSize - 28 - 22; }

    @Override
    public void tick() {
        super.tick();
        // Post-increment means the first tick after opening redraws, then every REFRESH_TICKS
        // ticks after that.
        if (pictureTick++ % REFRESH_TICKS == 0) drawPicture();
    }

    private void drawPicture() {
        // 收集视野内的 Xaero 瓦片，再用已加载的区块采样本地底图
        tiles = XaeroMapTiles.collect(center.x, center.z, span, mapLeft, mapTop, mapSize());
        // The countdown starts at 0, so the first call logs. After that it logs once every 11
        // calls, at 10 down to 0.
        if (this.mapLogCountdown-- <= 0) {
            this.mapLogCountdown = 10;
            FireControlCompat.LOGGER.info("[firecontrolcompat] strike map {} tiles={}", XaeroMapTiles.report(), DisplayMapTiles.status());
        }
        source = DisplayMapTiles.available() ? "packmap" : "local";
        sourceText = source.equals("packmap") ? "火控学地图 · Xaero 缓存" : "本地采样";
        Level level = this.minecraft == null ? null : this.minecraft.level;
        // Without a level the grid keeps its previous colours, or stays fully transparent if it
        // was never drawn.
        if (level == null) return;
        // At the default span of 320, each sample covers about 4.44 blocks.
        double metersPerPixel = span / GRID;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = 0; z < GRID; z++) {
            // The +0.5 takes the sample at the middle of each cell. -GRID/2 makes cell 36 start at
            // the centre point.
            double rowZ = center.z + (z + 0.5 - GRID / 2.0) * metersPerPixel;
            for (int x = 0; x < GRID; x++) {
                int worldX = Mth.floor(center.x + (x + 0.5 - GRID / 2.0) * metersPerPixel);
                int worldZ = Mth.floor(rowZ);
                int index = z * GRID + x;
                // Only the chunk at centre height is checked. Unloaded chunks get an opaque dark
                // colour instead of being skipped.
                if (!level.hasChunkAt(cursor.set(worldX, Mth.floor(center.y), worldZ))) { picture[index] = 0xFF101018; continue; }
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
                // WORLD_SURFACE gives the height just above the top block, so minus one is the
                // block itself, clamped to the world floor.
                cursor.set(worldX, Math.max(level.getMinBuildHeight(), surface - 1), worldZ);
                MapColor mapColor = level.getBlockState(cursor).getMapColor(level, cursor);
                int color = mapColor == null ? 0x808080 : mapColor.col;
                // Terrain above the centre height is brightened and terrain below is darkened. 20
                // blocks above gives 0.72+0.24 = 0.96, and the result is clamped to 0.45–1.35.
                double shade = Mth.clamp(0.72 + (surface - center.y) * 0.012, 0.45, 1.35);
                int red = Mth.clamp((int) (((color >> 16) & 255) * shade), 0, 255);
                int green = Mth.clamp((int) (((color >> 8) & 255) * shade), 0, 255);
                int blue = Mth.clamp((int) ((color & 255) * shade), 0, 255);
                // The map colour is plain RGB, so full alpha is added here to mark the cell as
                // sampled.
                picture[index] = 0xFF000000 | red << 16 | green << 8 | blue;
            }
        }
    }

    @Override
    public void removed() {
        DisplayMapTiles.release(this);
        super.removed();
    }

    /**
     * Empty override, so no default screen background is drawn behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int panelRight = panelLeft + panelSize, panelBottom = panelTop + panelSize;
        g.fill(panelLeft + 3, panelTop + 4, panelRight + 4, panelBottom + 5, 0x90000000);
        g.fill(panelLeft, panelTop, panelRight, panelBottom, 0xFF2A2A30);
        g.fill(panelLeft + 2, panelTop + 2, panelRight - 2, panelBottom - 2, 0xFF1B1B20);
        g.fill(mapLeft, mapTop, mapLeft + mapSize(), mapTop + mapSize(), 0xFF000000);

        // 先画地图底图（DisplayMapTiles 或本地采样），再画瓦片、箭头、落点和文字
        int mapSize = mapSize();
        // Both checks are needed: source only refreshes in drawPicture, while availability is
        // checked again each frame.
        if (DisplayMapTiles.available() && this.source.equals("packmap")) {
            g.flush();
            g.enableScissor(mapLeft, mapTop, mapLeft + mapSize, mapTop + mapSize);
            // The scissor is always disabled in finally, so a failing draw cannot leave clipping
            // on for the rest of the GUI.
            try { this.mapTilesDrawn = DisplayMapTiles.draw(g, this, center, span / 2.0, span / 2.0, mapLeft, mapTop, mapSize); }
            finally { g.disableScissor(); g.flush(); }
        }

        // Each cell is floored at its start and ceiled at its end. With a 160-pixel map, scale is
        // about 2.22, and this leaves no gaps between cells.
        double scale = mapSize / (double) GRID;
        // The sampled grid is skipped while mapTilesDrawn holds the last result of
        // DisplayMapTiles.draw.
        for (int z = 0; z < GRID && !mapTilesDrawn; z++) for (int x = 0; x < GRID; x++) {
            int color = picture[z * GRID + x];
            if ((color >>> 24) == 0) continue;
            g.fill(mapLeft + (int) Math.floor(x * scale), mapTop + (int) Math.floor(z * scale), mapLeft + (int) Math.ceil((x + 1) * scale), mapTop + (int) Math.ceil((z + 1) * scale), color);
        }
        if (!tiles.isEmpty()) {
            // 开 scissor 只在地图框内画瓦片；取不到批处理对象时逐块普通绘制
            g.flush();
            g.enableScissor(mapLeft, mapTop, mapLeft + mapSize, mapTop + mapSize);
            Object batch = XaeroMapTiles.beginBatch();
            try {
                for (XaeroMapTiles.Tile tile : tiles) {
                    // A null batch means batching is unavailable, so each tile falls back to
                    // drawPlain. endBatch runs only for a real batch.
                    if (batch == null) XaeroMapTiles.drawPlain(g, tile); else XaeroMapTiles.tile(g, batch, tile);
                }
            } finally {
                if (batch != null) XaeroMapTiles.endBatch(batch);
            }
            g.disableScissor();
            g.flush();
        }

        drawPlayerArrow(g, mapSize);
        g.renderOutline(mapLeft, mapTop, mapSize, mapSize, 0xFF6E5A2A);
        if (tiles.isEmpty() && pictureEmpty()) g.drawString(this.font, Component.literal("no map data"), mapLeft + 4, mapTop + 4, 0xFFB0B0B0, false);

        // 中心十字：标识地图中心
        int cx = mapLeft + mapSize / 2, cy = mapTop + mapSize / 2;
        g.fill(cx - 4, cy, cx + 4, cy + 1, 0xFF64C8FF);
        g.fill(cx, cy - 4, cx + 1, cy + 4, 0xFF64C8FF);

        if (marker != null) { // 落点：先计算位置，再绘制指示
            // Inverse of the click formula: offset from the centre divided by span, scaled to map
            // pixels and shifted to the map's middle.
            int mx = mapLeft + (int) Math.round(((marker.x - center.x) / span) * mapSize + mapSize / 2.0);
            int my = mapTop + (int) Math.round(((marker.z - center.z) / span) * mapSize + mapSize / 2.0);
            g.fill(mx - 6, my - 6, mx + 7, my + 7, 0x60FF3020);
            g.renderOutline(mx - 6, my - 6, 13, 13, 0xFFFF4030);
            g.fill(mx, my - 2, mx + 1, my + 3, 0xFFFF4030);
            g.fill(mx - 2, my, mx + 3, my + 1, 0xFFFF4030);
        }
        if (hovering(mouseX, mouseY)) {
            // Uses the same pixel-to-world formula as mouseClicked, so the shown coordinates match
            // where a click would land.
            int previewX = Mth.floor(center.x + ((mouseX - mapLeft - mapSize / 2.0) / mapSize) * span), previewZ = Mth.floor(center.z + ((mouseY - mapTop - mapSize / 2.0) / mapSize) * span);
            g.drawString(this.font, Component.literal(previewX + ", " + previewZ), mapLeft + 4, mapTop + mapSize - 12, 0xFFE0E0E0, true);
        }
        g.drawString(this.font, title, panelLeft + 6, panelTop + 6, 0xFFE8D9A0);
        String mapSource = tiles.isEmpty() ? Component.translatable("gui.firecontrolcompat.strike_sampled").getString() : "Xaero " + tiles.size();
        String map = String.format(Locale.ROOT, "%s  %s  %d x %d  ·  %s", Component.translatable("gui.firecontrolcompat.strike_map").getString(), Component.translatable("gui.firecontrolcompat.strike_scope").getString(), (int) span, (int) span, mapSource);
        g.drawString(this.font, map, panelLeft + 6, panelTop + 20, 0xFFB0B0B0);
        g.drawString(this.font, Component.translatable("gui.firecontrolcompat.strike_hint"), panelLeft + 6, mapTop + mapSize + 36, 0xFF9A9A9A);
        super.render(g, mouseX, mouseY, partialTick);
    }

    private boolean hovering(double mouseX, double mouseY) {
        return mouseX >= mapLeft && mouseX < mapLeft + mapSize() && mouseY >= mapTop && mouseY < mapTop + mapSize();
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the map, or with buttons other than left (0) and right (1), go to super
        // so the widgets still work.
        if (!hovering(mouseX, mouseY) || (button != 0 && button != 1)) return super.mouseClicked(mouseX, mouseY, button);
        int mapSize = mapSize();
        // Right-click clears the point in the same three steps as the clear button.
        if (button == 1) { this.marker = null; StrikeTerminalItem.rememberPoint(this.board, null); StrikePointPayload.sendClear(this.controller); return true; }
        Level level = this.minecraft == null ? null : this.minecraft.level;
        int fallbackY = level == null ? 64 : level.getHeight(Heightmap.Types.WORLD_SURFACE, Mth.floor(center.x), Mth.floor(center.z));
        // Worked example: a click at the map's right edge is mapSize/2 from the middle, giving
        // center.x + span/2.
        int worldX = Mth.floor(center.x + ((mouseX - mapLeft - mapSize / 2.0) / mapSize) * span), worldZ = Mth.floor(center.z + ((mouseY - mapTop - mapSize / 2.0) / mapSize) * span);
        // The Y is the surface height at the clicked column. Without a level it falls back to 64.
        int y = level == null ? fallbackY : level.getHeight(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
        this.marker = new Vec3(worldX + 0.5, y, worldZ + 0.5);
        StrikeTerminalItem.rememberPoint(this.board, BlockPos.containing(this.marker));
        StrikePointPayload.sendSet(this.controller, BlockPos.containing(this.marker));
        return true;
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && hovering(mouseX, mouseY)) {
            // Scrolling up zooms in by dividing by 1.4, for example 320 becomes about 228.6. Span
            // never drops below 32 or rises above 4096.
            span = Mth.clamp(scrollY > 0 ? span / ZOOM_STEP : span * ZOOM_STEP, MIN_SPAN, MAX_SPAN);
            // Resamples at once so the grid matches the new scale without waiting for the next
            // refresh tick.
            drawPicture();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Returns false, so the game is not paused while the terminal is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
