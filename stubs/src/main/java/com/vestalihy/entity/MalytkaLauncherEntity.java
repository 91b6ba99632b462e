// Stand-in for Vestalihy's MalytkaLauncherEntity: the Malyutka launcher standing in the world, loaded or empty.
package com.vestalihy.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class MalytkaLauncherEntity extends Entity {
    private boolean loaded;

    public MalytkaLauncherEntity(EntityType<? extends MalytkaLauncherEntity> type, Level level) {
        super(type, level);
    }

    /** A player uses the launcher; the stand-in does nothing of its own. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    /** Fires the loaded round; false when the launcher is empty. */
    public boolean launch() {
        if (!loaded) return false;
        loaded = false;
        return true;
    }
}
