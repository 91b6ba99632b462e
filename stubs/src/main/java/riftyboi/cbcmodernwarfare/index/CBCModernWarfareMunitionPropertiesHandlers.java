// Stand-in for CBC Modern Warfare's munition properties kinds, with their defaults.
package riftyboi.cbcmodernwarfare.index;

import rbasamoyai.createbigcannons.munitions.config.MunitionPropertiesHandler.PropertiesType;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.aphe.APHEMediumcannonProjectileProperties;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.InertMediumcannonProjectileProperties;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap.HEAPMediumcannonProjectileProperties;

public final class CBCModernWarfareMunitionPropertiesHandlers {
    /**
     * Every kind here hands out the same fixed properties, an added recoil of 1.0, rather than
     * values loaded from data packs as Create Big Cannons' properties handler does.
     */
    public static final PropertiesType<HEAPMediumcannonProjectileProperties> HEAP_MEDIUMCANNON = new PropertiesType<>(
        "HEAP medium cannon", () -> new HEAPMediumcannonProjectileProperties(new MediumcannonProjectilePropertiesComponent(1.0F)));
    public static final PropertiesType<APHEMediumcannonProjectileProperties> APHE_MEDIUMCANNON = new PropertiesType<>(
        "APHE medium cannon", () -> new APHEMediumcannonProjectileProperties(new MediumcannonProjectilePropertiesComponent(1.0F)));
    public static final PropertiesType<InertMediumcannonProjectileProperties> INERT_MEDIUMCANNON_PROJECTILE = new PropertiesType<>(
        "inert medium cannon", () -> new InertMediumcannonProjectileProperties(new MediumcannonProjectilePropertiesComponent(1.0F)));

    private CBCModernWarfareMunitionPropertiesHandlers() {
    }
}
