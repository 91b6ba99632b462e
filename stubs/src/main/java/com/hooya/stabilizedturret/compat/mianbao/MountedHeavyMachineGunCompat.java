// Stand-in for the fire-control mod's MountedHeavyMachineGunCompat: Mianbao heavy machine guns mounted on a cannon.
// The stand-in world mounts none.
package com.hooya.stabilizedturret.compat.mianbao;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public final class MountedHeavyMachineGunCompat {
    private MountedHeavyMachineGunCompat() {
    }

    public static boolean hasAttachments(PitchOrientedContraptionEntity cannon) {
        return false;
    }

    public static void tickFireControl(PitchOrientedContraptionEntity cannon, boolean firing) {
    }
}
