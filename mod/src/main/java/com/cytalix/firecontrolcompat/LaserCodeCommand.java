/*
 * Registers a permission-level-2 command that takes a code from 0 to 9999 and applies it to the
 * fire-control computer that LaserSpots finds nearest the executing player within REACH. A
 * positive code is written as the integer tag "fclasercode" in the block entity's persistent data,
 * and a zero code removes that tag. The block entity is then marked changed, and the code is read
 * back through LaserSpots.codeFor. That read-back value, not the raw argument, is sent to the
 * source and the log.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.cytalix.firecontrolcompat.laser.LaserSpots;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers {@code /lasercode <code>}: stores a laser code on the nearest fire-control
 * computer within reach of the executing player.
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class LaserCodeCommand {
    private LaserCodeCommand() {}

    /**
     * Radius handed to LaserSpots.nearestController around the player's position.
     */
    private static final double REACH = 32.0;

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("lasercode")
            .requires(source -> source.hasPermission(2))
            .then(Commands.argument("code", IntegerArgumentType.integer(0, 9999)).executes(ctx -> {
                // getPlayerOrException throws for a non-player source such as the server console,
                // so the command only runs for players.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                int code = IntegerArgumentType.getInteger(ctx, "code");
                StabilizerControllerBlockEntity computer = LaserSpots.nearestController(
                    player.level(), player.position(), REACH);
                // Nothing is written when no computer is in range, and returning 0 reports failure
                // to the dispatcher.
                if (computer == null) {
                    ctx.getSource().sendFailure(Component.translatable(
                        "message.firecontrolcompat.laser_code_no_computer"));
                    return 0;
                }
                // A code of 0 removes the stored tag instead of saving it.
                if (code <= 0) {
                    computer.getPersistentData().remove("fclasercode");
                } else {
                    computer.getPersistentData().putInt("fclasercode", code);
                }
                // Marks the block entity dirty so the edited persistent data is saved with its
                // chunk.
                computer.setChanged();
                // Read back through codeFor so the reply shows what that method now returns; after
                // a removal it shows codeFor's value for a missing tag.
                int verify = LaserSpots.codeFor(computer);
                ctx.getSource().sendSuccess(() -> Component.translatable(
                    "message.firecontrolcompat.laser_code_set", verify), true);
                FireControlCompat.LOGGER.info("[firecontrolcompat] laser code of computer at {} set to {}",
                    computer.getBlockPos(), verify);
                return 1;
            })));
    }
}
