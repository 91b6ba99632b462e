// Stand-in for the fire-control mod's controller screen (the mod's mixins add rows and buttons to it): a home page with
// a button to the inputs page and a Done button, an inputs page with a key button per input and a Back button; each
// (re)build lays out the page's widgets in a panel that scrolls when it is taller than the screen. Nothing is drawn.
package com.hooya.stabilizedturret.client;

import com.hooya.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.hooya.stabilizedturret.network.OpenControllerPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class StabilizerControllerScreen extends Screen {
    private enum Page { HOME, INPUTS }

    /** The page's scroll, its scrolled and fixed widgets, and the inputs page's remote keys and frequencies. */
    private double scrollOffset;
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
    private List<String> normalRemoteKeys = new ArrayList<>();
    private List<String> advancedRemoteKeys = new ArrayList<>();
    private List<String> wirelessRemoteKeys = new ArrayList<>();
    private ItemStack[][] inputFrequencies = new ItemStack[0][];
    private Page page = Page.HOME;
    /** The input whose key the next key press sets, or -1. */
    private int capturing = -1;

    /** Opened by the server for the controller the payload names. */
    public StabilizerControllerScreen(OpenControllerPayload payload) {
        super(Component.translatable("screen.create_fire_control.controller"));
    }

    @Override
    protected void init() {
        buildPage();
    }

    private void buildPage() {
        clearWidgets();
        contentWidgets.clear();
        fixedWidgets.clear();
        if (page == Page.INPUTS) buildInputsPage();
        else buildHomePage();
        installScrollSlider();
    }

    private void showPage(Page next) {
        page = next;
        scrollOffset = 0;
        capturing = -1;
        buildPage();
    }

    private int panelWidth() {
        return Math.min(328, Math.max(8, width - Mth.clamp(width / 24, 12, 28) * 2));
    }

    private int visibleHeight() {
        return Math.max(8, height - Mth.clamp(height / 28, 10, 24) * 2);
    }

    /** The top of the panel as scrolled. */
    private int panelTop() {
        return (height - Math.min(desiredPanelSize(), visibleHeight())) / 2 - (int) Math.round(scrollOffset);
    }

    private <T extends AbstractWidget> T content(T widget) {
        contentWidgets.add(addRenderableWidget(widget));
        return widget;
    }

    private <T extends AbstractWidget> T fixed(T widget) {
        fixedWidgets.add(addRenderableWidget(widget));
        return widget;
    }

    private void buildHomePage() {
        int left = (width - panelWidth()) / 2;
        int top = panelTop();
        content(Button.builder(Component.translatable("screen.create_fire_control.inputs"), b -> showPage(Page.INPUTS))
            .bounds(left + 14, top + 42, panelWidth() - 28, 20).build());
        fixed(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(width / 2 - 60, top + 184, 120, 20).build());
    }

    private void buildInputsPage() {
        int left = (width - panelWidth()) / 2;
        int top = panelTop();
        for (int i = 0; i < wirelessRemoteKeys.size(); i++) {
            int input = i;
            String key = wirelessRemoteKeys.get(i);
            content(Button.builder(capturing == i ? Component.translatable("screen.create_fire_control.press_key")
                    : Component.literal(key.isEmpty() ? "-" : key), b -> {
                capturing = input;
                buildPage();
            }).bounds(left + panelWidth() - 134, top + 48 + 20 * i, 120, 18).build());
        }
        fixed(Button.builder(Component.translatable("gui.back"), b -> showPage(Page.HOME))
            .bounds(width / 2 - 60, height - 28, 120, 20).build());
    }

    /** The panel's height: the home page's, or a row per input below the inputs page's header. */
    private int desiredPanelSize() {
        return page == Page.HOME ? 214 : 48 + 20 * wirelessRemoteKeys.size() + 40;
    }

    /** How far the panel scrolls: as far as it is taller than the screen shows. */
    private double maximumScrollOffset() {
        return Math.max(0, desiredPanelSize() - visibleHeight());
    }

    /** A slider at the panel's right edge when the page scrolls; a click on it scrolls to that height. */
    private void installScrollSlider() {
        double max = maximumScrollOffset();
        if (max <= 0) return;
        int x = (width + panelWidth()) / 2 - 8;
        fixed(new AbstractSliderButton(x, 10, 6, height - 20, Component.empty(), scrollOffset / max) {
            @Override
            public void onClick(double mx, double my) {
                setScrollOffset(Mth.clamp((my - getY()) / getHeight(), 0.0, 1.0) * maximumScrollOffset(), true);
            }
        });
    }

    /** Scrolls the page: the scrolled widgets move by the change, kept within the page (at once, here, either way). */
    private void setScrollOffset(double offset, boolean immediate) {
        double next = Mth.clamp(offset, 0.0, maximumScrollOffset());
        int delta = (int) Math.round(scrollOffset) - (int) Math.round(next);
        scrollOffset = next;
        for (AbstractWidget widget : contentWidgets) widget.setY(widget.getY() + delta);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderLabels(graphics);
    }

    /** The title, and on the inputs page each input's label beside its key. */
    private void renderLabels(GuiGraphics graphics) {
        int left = (width - panelWidth()) / 2;
        int top = panelTop();
        graphics.drawCenteredString(font, title, width / 2, top + 14, 0xFF3D382F);
        if (page != Page.INPUTS) return;
        for (int i = 0; i < wirelessRemoteKeys.size(); i++) {
            graphics.drawString(font, FireControlWeaponInputs.label(i), left + 14, top + 53 + 20 * i, 0xFF3D382F, false);
        }
    }

    /** While an input waits for its key, the pressed key becomes that input's key. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (capturing < 0) return super.keyPressed(key, scanCode, modifiers);
        String signal = ControllerKeyMappingCompat.signalForKeyboardKey(RemoteControllerCompat.Type.WIRELESS, key, scanCode);
        wirelessRemoteKeys.set(capturing, signal == null ? "" : signal);
        capturing = -1;
        buildPage();
        return true;
    }

    /** Clicks go to the widget under the mouse. */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        return super.mouseClicked(x, y, button);
    }

    /** The wheel scrolls the page. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        setScrollOffset(scrollOffset - scrollY * 20, false);
        return true;
    }
}
