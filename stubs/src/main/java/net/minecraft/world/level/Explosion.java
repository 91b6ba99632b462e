// Stand-in for Minecraft's Explosion: a blast at a point; explode() collects the breakable blocks in its radius
// (none when it keeps blocks) and notes itself in the level, finalizeExplosion() removes them. Entities are not hurt.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    protected final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /** The damage source of an explosion set off by the entity (or by nothing). */
    public static DamageSource getDefaultDamageSource(Level level, Entity source) {
        return level.damageSources().explosion(source, source);
    }

    public void explode() {
        level.explosions().add(this);
        // The event gets an empty entity list here, not the entities the blast reaches.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(level, this, new java.util.ArrayList<>()));
        if (blockInteraction == BlockInteraction.KEEP) return;
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            BlockState state = level.getBlockState(pos);
            // Blocks are chosen by distance alone here; Minecraft casts rays weakened by distance
            // and blast resistance.
            if (!state.isAir() && state.getDestroySpeed(level, pos) >= 0 && Vec3.atCenterOf(pos).distanceTo(center()) <= radius) {
                toBlow.add(pos.immutable());
            }
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        // No drops, particles or fire here, unlike Minecraft.
        for (BlockPos pos : toBlow) level.removeBlock(pos, false);
    }

    public void clearToBlow() {
        toBlow.clear();
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
