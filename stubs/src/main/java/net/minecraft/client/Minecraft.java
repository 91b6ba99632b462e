// Stand-in for Minecraft's client: its player, level and open screen; nothing is drawn. Absent on a dedicated server.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    /** What the crosshair is on; set by whoever aims. */
    public net.minecraft.world.phys.HitResult hitResult;
    private final net.minecraft.client.renderer.texture.TextureManager textureManager =
        new net.minecraft.client.renderer.texture.TextureManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return net.minecraft.server.packs.resources.ResourceManager.EMPTY;
    }

    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window(854, 480);

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    /** A full-screen overlay such as the loading screen; none in the stand-in. */
    public Overlay getOverlay() {
        return null;
    }

    public DeltaTracker getTimer() {
        return () -> 1.0F;
    }

    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();

    private final net.minecraft.client.resources.model.ModelManager modelManager =
        new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The loader's side: the client starts. */
    public static Minecraft start() {
        instance = new Minecraft();
        return instance;
    }

    /** One client tick: the payloads that came in are handled, then NeoForge's events go around the level's clock. */
    public void tick() {
        net.neoforged.neoforge.network.PacketDistributor.handleQueuedToClient();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) level.tickTime();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, 854, 480);
    }
}
