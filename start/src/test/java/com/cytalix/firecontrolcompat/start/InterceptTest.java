/*
 * Checks that this mod's guided rounds are handed to `MathematicalMissileManager` when
 * mathematical guidance is on and are flown by it each server tick. It also checks that a pack
 * anti-air shell on the path of a real or virtual missile sets both off and leaves a mark in
 * `InterceptMarks`. `spawn` places an entity with a velocity and records it. `clear` switches the
 * global guidance mode off and discards every recorded entity, so no state leaks between tests.
 * `markedNear` accepts any recent mark within 8 blocks of a point.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;
import com.cytalix.firecontrolcompat.missile.InterceptMarks;
import com.cytalix.firecontrolcompat.missile.MathGuidedMissiles;
import com.hooya.stabilizedturret.content.controller.GuidedMissileMode;
import com.hooya.stabilizedturret.content.controller.MathematicalMissileManager;
import com.hooya.stabilizedturret.content.missile.MissileManager;
import com.hooya.stabilizedturret.content.missile.VirtualMissile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InterceptTest {
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void clear() {
        // The mode is global, and most tests turn it on, so it is reset after every test.
        GuidedMissileMode.setMathematical(false);
        spawned.forEach(Entity::discard);
    }

    private <T extends Entity> T spawn(T entity, Vec3 at, Vec3 velocity) {
        entity.setPos(at);
        entity.setDeltaMovement(velocity);
        level.addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    private Entity packShell(Vec3 at) {
        return spawn(MianbaosModernwarfareModEntities.PORTABLEANTIAIRMISSILETANSHE.get().create(level), at, Vec3.ZERO);
    }

    private static boolean markedNear(List<InterceptMarks.Mark> marks, Vec3 point) {
        // Strictly under 8 blocks counts as near.
        return marks.stream().anyMatch(mark -> mark.position().distanceTo(point) < 8.0);
    }

    @Test
    void ourRoundsAreHandedToTheMathematicalManagerAndFlownByItEachTick() {
        GuidedMissileMode.setMathematical(true);
        NevaAirDefenseMissileEntity neva = spawn(BeamMissileRegistry.NEVA_TANSHE.get().create(level),
                new Vec3(700, 120, 400), new Vec3(0, 2, 0));
        // Spawning alone is expected to mark both the Neva round and the infrared round as
        // math-guided, with the AA-guided flag in the Neva round's persistent data.
        assertTrue(MathGuidedMissiles.isMathGuided(neva));
        assertTrue(neva.getPersistentData().getBoolean("CreateFireControlAaGuided"));
        assertTrue(MathGuidedMissiles.isMathGuided(spawn(BeamMissileRegistry.INFRARED_TANSHE.get().create(level),
                new Vec3(700, 120, 410), Vec3.ZERO)));
        MathematicalMissileManager.adopt(neva);

        game.server.tickServer();
        game.server.tickServer();
        // One step by its motion each tick (the world no longer flies it), the pack's guidance speeding it up between.
        assertEquals(0, neva.position().distanceTo(new Vec3(700, 122 + 2 * NevaAirDefenseMissileEntity.SPEED_SCALE, 400)), 1.0E-9);
        assertEquals(2, neva.flightTicks());
    }

    @Test
    void aShellOnAMissilesPathSetsBothOffAndMarksTheIntercept() {
        GuidedMissileMode.setMathematical(true);
        NevaAirDefenseMissileEntity neva = spawn(BeamMissileRegistry.NEVA_TANSHE.get().create(level),
                new Vec3(720, 120, 400), Vec3.ZERO);
        MathematicalMissileManager.adopt(neva);
        // Past its safety time and the guard age of a new round.
        for (int i = 0; i < 20; i++) game.server.tickServer();
        // The upward motion is set only after the warm-up ticks, so the round flies from x=720,
        // z=400 toward the shells.
        neva.setDeltaMovement(new Vec3(0, 3, 0));
        // One shell is 40 blocks away along z. The other is 2 blocks along x and 1 below, close
        // enough to meet.
        Entity far = packShell(new Vec3(720, 120, 440));
        Entity shell = packShell(new Vec3(722, 119, 400));

        game.server.tickServer();
        assertTrue(neva.isRemoved());
        assertTrue(shell.isRemoved());
        assertFalse(far.isRemoved());
        // The mark is looked for within 8 blocks of where the removed round stopped.
        assertTrue(markedNear(InterceptMarks.recent(level), neva.position()));
    }

    @Test
    void aRoundStillInItsSafetyTimeCannotBeIntercepted() {
        GuidedMissileMode.setMathematical(true);
        NevaAirDefenseMissileEntity neva = spawn(BeamMissileRegistry.NEVA_TANSHE.get().create(level),
                new Vec3(740, 120, 400), new Vec3(0, 3, 0));
        MathematicalMissileManager.adopt(neva);
        // One block beside a fresh round with no warm-up ticks: after one tick neither is removed.
        Entity shell = packShell(new Vec3(741, 120, 400));

        game.server.tickServer();
        assertFalse(neva.isRemoved());
        assertFalse(shell.isRemoved());
    }

    @Test
    void aShellOnAVirtualMissilesPathHasTheManagerDetonateIt() {
        MissileManager manager = new MissileManager(level);
        UUID id = UUID.randomUUID();
        // A virtual missile given two points 4 blocks apart vertically. The shell sits 2 blocks to
        // the side of the point halfway between, and the mark is expected near that midpoint (760,
        // 148, 400).
        manager.add(new VirtualMissile(id, new Vec3(760, 150, 400), new Vec3(760, 146, 400)));
        Entity shell = packShell(new Vec3(762, 148, 400));

        game.server.tickServer();
        assertTrue(manager.missiles().isEmpty());
        assertTrue(shell.isRemoved());
        assertTrue(markedNear(InterceptMarks.recent(level), new Vec3(760, 148, 400)));
    }
}
