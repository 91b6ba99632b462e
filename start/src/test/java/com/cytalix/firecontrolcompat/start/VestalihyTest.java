package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;
import com.vestalihy.client.Keybinds;
import com.vestalihy.network.MalyutkaSteerPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VestalihyTest {
    private static final int PAD_UP = 328;

    private final Start game = Start.boot(Dist.CLIENT);
    private final Minecraft client = Minecraft.getInstance();

    @AfterEach
    void release() {
        Keybinds.CONTROL_LEFT.setDown(false);
        InputConstants.setKeyDown(PAD_UP, false);
        client.player.stopRiding();
        client.tick();
    }

    private List<MalyutkaSteerPacket> steering() {
        return MalyutkaSteerPacket.receivedFrom(game.clientPlayer);
    }

    @Test
    void heldSteerKeysReachTheServerWhileRidingAndTheReleaseIsSentOnce() {
        client.player.startRiding(new Entity(null, client.level) { }, true);
        Keybinds.CONTROL_LEFT.setDown(true);
        InputConstants.setKeyDown(PAD_UP, true);
        int before = steering().size();
        client.tick();
        client.tick();
        assertEquals(List.of(new MalyutkaSteerPacket(true, false, true, false),
            new MalyutkaSteerPacket(true, false, true, false)), steering().subList(before, steering().size()));

        Keybinds.CONTROL_LEFT.setDown(false);
        InputConstants.setKeyDown(PAD_UP, false);
        client.tick();
        client.tick();
        assertEquals(before + 3, steering().size());
        assertEquals(new MalyutkaSteerPacket(false, false, false, false), steering().get(before + 2));
    }

    @Test
    void onFootNothingIsSent() {
        Keybinds.CONTROL_LEFT.setDown(true);
        int before = steering().size();
        client.tick();
        assertEquals(before, steering().size());
    }
}
