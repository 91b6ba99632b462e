// Stand-in for Create Big Cannons' BigCannonCommonShellProperties: the properties of an explosive big-cannon shell.
package rbasamoyai.createbigcannons.munitions.big_cannon.config;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public record BigCannonCommonShellProperties(BallisticPropertiesComponent ballistics,
                                             EntityDamagePropertiesComponent damage,
                                             BigCannonProjectilePropertiesComponent bigCannonProperties,
                                             BigCannonFuzePropertiesComponent fuze,
                                             ExplosionProperties explosion) {
    /** The blast of the shell: its power against blocks and against entities. */
    public record ExplosionProperties(float blockDamagePower, float entityDamagePower) {
    }
}
