/*
 * Plugs the export page into the blueprint tool as a mode. Its id is built from "export" through
 * BlueprintToolModes, its label is translated, and its icon is the export icon. Each page is
 * created per player by delegating to `BlueprintExportPage.create`.
 */
package com.cytalix.firecontrolcompat.blueprint.photomancy;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolMode;
import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolModes;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** The "Export" page of the blueprint tool, modelled as a mode. */
public final class BlueprintExportToolMode implements BlueprintToolMode {

    public static final String MODE_ID = "export";

    @Override
    public ResourceLocation id() {
        return BlueprintToolModes.id(MODE_ID);
    }

    @Override
    public Component label() {
        return Component.translatable("sableblueprintexporter.mode.export");
    }

    @Override
    public IGuiTexture icon() {
        return Icons.EXPORT;
    }

    @Override
    public UIElement createPage(Player player) {
        return BlueprintExportPage.create(player);
    }
}
