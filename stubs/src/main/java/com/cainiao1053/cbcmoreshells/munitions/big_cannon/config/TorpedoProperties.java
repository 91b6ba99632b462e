// Stand-in for CBC More Shells' TorpedoProperties: everything a torpedo round reads from its munition properties.
package com.cainiao1053.cbcmoreshells.munitions.big_cannon.config;

import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public record TorpedoProperties(BallisticPropertiesComponent ballistics, EntityDamagePropertiesComponent damage,
                                TorpedoProjectilePropertiesComponent torpedoProperties,
                                BigCannonFuzePropertiesComponent fuze, ExplosionProperties explosion, float maxCharges) {
    /** The torpedo's blast: its power against blocks and against entities. */
    public record ExplosionProperties(float blockDamagePower, float entityDamagePower) {
    }
}
