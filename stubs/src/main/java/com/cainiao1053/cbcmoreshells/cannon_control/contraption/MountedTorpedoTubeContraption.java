// Stand-in for CBC More Shells' MountedTorpedoTubeContraption: torpedo tubes assembled on a cannon mount.
package com.cainiao1053.cbcmoreshells.cannon_control.contraption;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;

public class MountedTorpedoTubeContraption extends AbstractMountedCannonContraption {
}
