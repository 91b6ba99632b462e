// Stand-in for Sable Schematic API's BlueprintToolUiKit: the tool's widget factory and translation helper.
package dev.rew1nd.sableschematicapi.tool.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class BlueprintToolUiKit {
    private static final IGuiTexture DISPLAY = new IGuiTexture() { };

    private BlueprintToolUiKit() {
    }

    public static Component tr(String key) {
        return Component.translatable("sable_schematic_api.blueprint_tool." + key);
    }

    public static Button textButton(Component text) {
        return new Button(text);
    }

    public static Button iconButton(IGuiTexture icon, Component tooltip) {
        Button button = new Button(tooltip);
        button.style(style -> style.tooltips(tooltip));
        return button;
    }

    public static Label bareLabel(Horizontal alignment) {
        return new Label();
    }

    public static UIElement modeHeader(Component title) {
        return new Label().setText(title);
    }

    /** A label that shows the supplier's text, read again on every tick. */
    public static UIElement boundLabel(Supplier<Component> text) {
        Label label = new Label() {
            @Override
            public void screenTick() {
                setText(text.get());
                super.screenTick();
            }
        };
        return label.setText(text.get());
    }

    public static IGuiTexture displayTexture() {
        return DISPLAY;
    }
}
