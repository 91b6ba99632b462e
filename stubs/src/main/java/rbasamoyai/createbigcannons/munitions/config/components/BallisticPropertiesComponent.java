// Stand-in for Create Big Cannons' BallisticPropertiesComponent: a projectile's gravity, drag and durability mass.
package rbasamoyai.createbigcannons.munitions.config.components;

public record BallisticPropertiesComponent(double gravity, double drag, double durabilityMass) {
}
