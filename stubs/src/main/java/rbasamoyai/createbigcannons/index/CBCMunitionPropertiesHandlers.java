// Stand-in for Create Big Cannons' CBCMunitionPropertiesHandlers: the kinds of munition properties, with defaults.
package rbasamoyai.createbigcannons.index;

import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonCommonShellProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonFuzePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.big_cannon.config.BigCannonProjectilePropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.MunitionPropertiesHandler.PropertiesType;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

public final class CBCMunitionPropertiesHandlers {
    /**
     * Fixed values, built anew on each call; Create Big Cannons reads each projectile type's
     * properties from data-pack files instead.
     */
    public static final PropertiesType<BigCannonCommonShellProperties> COMMON_SHELL_BIG_CANNON_PROJECTILE =
        new PropertiesType<>("common shell", () -> new BigCannonCommonShellProperties(
            new BallisticPropertiesComponent(0.05D, 0.01D, 1.0D),
            new EntityDamagePropertiesComponent(30.0F),
            new BigCannonProjectilePropertiesComponent(1.0F),
            new BigCannonFuzePropertiesComponent(false),
            new BigCannonCommonShellProperties.ExplosionProperties(4.0F, 4.0F)));

    private CBCMunitionPropertiesHandlers() {
    }
}
