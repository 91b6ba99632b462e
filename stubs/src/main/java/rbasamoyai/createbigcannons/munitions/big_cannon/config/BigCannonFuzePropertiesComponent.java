// Stand-in for Create Big Cannons' BigCannonFuzePropertiesComponent: whether a shell carries a fuze in its base.
package rbasamoyai.createbigcannons.munitions.big_cannon.config;

public record BigCannonFuzePropertiesComponent(boolean baseFuze) {
}
