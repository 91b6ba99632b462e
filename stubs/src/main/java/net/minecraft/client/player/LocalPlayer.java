// Stand-in for Minecraft's LocalPlayer: the client's own player; what it is shown is kept in order.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final List<Component> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, String name, UUID id) {
        super(level, name);
        setUUID(id);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shown.add(message);
    }

    public List<Component> shownMessages() {
        return shown;
    }
}
