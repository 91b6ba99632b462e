// Stand-in for the fire-control mod's controller screen (the mod's mixins add rows and buttons to it).
package com.hooya.stabilizedturret.client;

import com.hooya.stabilizedturret.network.OpenControllerPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class StabilizerControllerScreen extends Screen {
    /** The page's scroll, its scrolled and fixed widgets, and the inputs page's remote keys and frequencies. */
    private double scrollOffset;
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
    private List<String> normalRemoteKeys = new ArrayList<>();
    private List<String> advancedRemoteKeys = new ArrayList<>();
    private List<String> wirelessRemoteKeys = new ArrayList<>();
    private ItemStack[][] inputFrequencies = new ItemStack[0][];

    /** Opened by the server for the controller the payload names. */
    public StabilizerControllerScreen(OpenControllerPayload payload) {
        super(Component.empty());
    }
}
