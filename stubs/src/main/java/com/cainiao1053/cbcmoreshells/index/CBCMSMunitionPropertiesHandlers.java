// Stand-in for CBC More Shells' CBCMSMunitionPropertiesHandlers: the torpedo kind of munition properties, with its
// defaults (no data packs here).
package com.cainiao1053.cbcmoreshells.index;

import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProjectilePropertiesComponent;
import com.cainiao1053.cbcmoreshells.munitions.big_cannon.config.TorpedoProperties;

import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.MunitionPropertiesHandler.PropertiesType;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public final class CBCMSMunitionPropertiesHandlers {
    public static final PropertiesType<TorpedoProperties> TORPEDO_PROJECTILE = new PropertiesType<>("torpedo",
        () -> new TorpedoProperties(
            new BallisticPropertiesComponent(0.05D, 0.01D, 1.0D),
            new EntityDamagePropertiesComponent(20.0F),
            new TorpedoProjectilePropertiesComponent(1.0F),
            new BigCannonFuzePropertiesComponent(false),
            new TorpedoProperties.ExplosionProperties(6.0F, 6.0F),
            2.0F));

    private CBCMSMunitionPropertiesHandlers() {
    }
}
