/*
 * Runs the lasercode and firecontrol occlusion commands against a booted game and checks what they
 * store and report. Each laser code test places a computer block entity at a fixed spot and runs
 * the command through `run`, as an operator player at a chosen position. `run` then returns the
 * last chat message that player received. The occlusion tests read and write the global
 * `OcclusionSwitch`, so the on-then-off test ends with the switch on. `clear` removes the computer
 * after every test, so each test starts without one.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.OcclusionSwitch;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandsTest {
    /**
     * JUnit makes a new instance for each test method, so each test boots or reuses the game
     * through `Start.boot` before its fields are read.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    private final BlockPos at = new BlockPos(100, 64, 100);

    @AfterEach
    void clear() {
        // Removes the block entity that `computer()` registered at `at`, so a later test can never
        // find a computer left over from an earlier one.
        level.removeBlockEntity(at);
    }

    private StabilizerControllerBlockEntity computer() {
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        // Only the block entity is registered, with no block state set in the level; the commands
        // are expected to find the computer by its block entity alone.
        level.setBlockEntity(computer);
        return computer;
    }

    /**
     * Returns the player's last received message, so each command must answer with at least one
     * message or `get` throws.
     */
    private Component run(Vec3 where, String command) {
        ServerPlayer player = game.server.addPlayer("Gunner", level, where);
        // Permission level 2 lets the command pass its operator check;
        // `occlusionSwitchNeedsAnOperator` skips this step to show the refusal.
        game.server.setOperator(player, 2);
        game.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        // The player leaves before its messages are read; the message list is still read from the
        // same object afterwards.
        player.discard();
        return player.receivedMessages().get(player.receivedMessages().size() - 1);
    }

    @Test
    void laserCodeIsStoredOnTheComputerInReachAndZeroClearsIt() {
        StabilizerControllerBlockEntity computer = computer();
        // The player stands about 14.1 blocks from the computer, the square root of 10² + 10²,
        // which counts as within reach; the refusal test below stands 40 blocks away.
        Component answer = run(new Vec3(110, 64, 110), "lasercode 1234");
        assertEquals(1234, computer.getPersistentData().getInt("fclasercode"));
        assertEquals("message.firecontrolcompat.laser_code_set", answer.key());
        assertEquals(1234, answer.args()[0]);
        assertTrue(computer.isChanged());

        // A code of 0 is expected to remove the key entirely rather than store a 0.
        run(new Vec3(110, 64, 110), "lasercode 0");
        assertFalse(computer.getPersistentData().contains("fclasercode"));
    }

    @Test
    void laserCodeWithNoComputerInReachFails() {
        StabilizerControllerBlockEntity computer = computer();
        // Forty blocks east of the computer along x is out of reach, so nothing is stored and the
        // no-computer message is the answer.
        Component answer = run(new Vec3(140, 64, 100), "lasercode 1234");
        assertEquals("message.firecontrolcompat.laser_code_no_computer", answer.key());
        assertFalse(computer.getPersistentData().contains("fclasercode"));
    }

    @Test
    void laserCodeOutOfRangeIsRefusedByTheParser() {
        StabilizerControllerBlockEntity computer = computer();
        // The integer argument parser rejects 10000 before the command body runs, so its error
        // text is the answer, which the test expects to name 9999 as the upper bound.
        Component answer = run(new Vec3(100, 64, 100), "lasercode 10000");
        assertTrue(answer.getString().startsWith("Integer must not be more than 9999"), answer.getString());
        assertFalse(computer.getPersistentData().contains("fclasercode"));
    }

    @Test
    void laserCodeFromTheConsoleIsRefused() {
        // A console source has no player entity, so the command fails with the standard
        // player-required error.
        assertEquals("A player is required to run this command here", game.console("lasercode 5"));
    }

    @Test
    void occlusionOffThenOnFlipsTheSwitchAndReportsIt() {
        String off = game.console("firecontrol occlusion off");
        assertFalse(OcclusionSwitch.enabled());
        assertTrue(off.startsWith("occlusion: enabled=false source=command"), off);
        String on = game.console("firecontrol occlusion on");
        assertTrue(OcclusionSwitch.enabled());
        assertTrue(on.startsWith("occlusion: enabled=true source=command"), on);
    }

    @Test
    void occlusionSwitchNeedsAnOperator() {
        ServerPlayer player = game.server.addPlayer("Guest", level, Vec3.ZERO);
        boolean before = OcclusionSwitch.enabled();
        // The guest was never made an operator, so the command is refused and the switch must keep
        // the value it had before the call.
        game.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "firecontrol occlusion off");
        player.discard();
        assertEquals(before, OcclusionSwitch.enabled());
    }
}
