/*
 * Checks that the mixins take effect in the loader the tests run under. One test loads every class
 * listed by MixinStart.targets(), which applies any mixin aimed at it, and reports all failures
 * together. The other test binds two seats on a stabilizer controller and reads them back through
 * the ControllerSeatOrder interface, which the controller class only implements when the mixin has
 * been applied.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.ControllerSeatOrder;
import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.BindingSlot;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class MixinsTest {
    @Test
    void everyListedMixinAppliesToItsStandIn() {
        List<String> failed = new ArrayList<>();
        for (String target : MixinStart.targets()) {
            try {
                // The class is loaded through this test class's own loader without being
                // initialised, so only loading and transformation run. Any Throwable is caught so
                // that one bad target does not hide the others.
                Class.forName(target.replace('/', '.'), false, MixinsTest.class.getClassLoader());
            } catch (Throwable e) {
                // The root cause is reported because a failed mixin usually surfaces wrapped in
                // several layers of exceptions.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(target + ": " + cause.getMessage());
            }
        }
        assertTrue(failed.isEmpty(), () -> String.join("\n", failed));
    }

    @Test
    void theControllerKeepsEverySeatBoundInOrder() {
        ServerLevel level = Start.boot(Dist.CLIENT).server.overworld();
        BlockPos at = new BlockPos(300, 64, 300);
        StabilizerControllerBlockEntity computer =
            new StabilizerControllerBlockEntity(at, StabilizerControllerBlockEntity.BLOCK.defaultBlockState());
        level.setBlockEntity(computer);
        BindingRef front = BindingRef.of(at.offset(1, 0, 0));
        BindingRef back = BindingRef.of(at.offset(-1, 0, 0));
        // Two seats are bound one after the other. The mixin-added list must keep both in binding
        // order, while getBinding(SEAT) still returns the first one.
        computer.bind(BindingSlot.SEAT, front);
        computer.bind(BindingSlot.SEAT, back);

        assertEquals(List.of(front, back), assertInstanceOf(ControllerSeatOrder.class, computer)
            .firecontrolcompat$orderedSeats());
        assertEquals(front, computer.getBinding(BindingSlot.SEAT));
        // Leaves 300,64,300 without a block entity again, since other tests use the same position.
        level.removeBlockEntity(at);
    }
}
