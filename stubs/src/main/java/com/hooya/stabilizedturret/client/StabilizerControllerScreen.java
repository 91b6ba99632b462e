// Stand-in for the fire-control mod's controller screen (the mod's mixins add rows and buttons to it).
package com.hooya.stabilizedturret.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class StabilizerControllerScreen extends Screen {
    public StabilizerControllerScreen(Component title) {
        super(title);
    }
}
