// Stand-in for Create Big Cannons' BigCannonProjectilePropertiesComponent: the charge power a big-cannon round needs.
package rbasamoyai.createbigcannons.munitions.big_cannon.config;

public record BigCannonProjectilePropertiesComponent(float minimumChargePower) {
}
