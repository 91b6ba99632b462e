// Stand-in for Create Big Cannons' EntityDamagePropertiesComponent: the damage a projectile deals to entities.
package rbasamoyai.createbigcannons.munitions.config.components;

public record EntityDamagePropertiesComponent(float entityDamage) {
}
