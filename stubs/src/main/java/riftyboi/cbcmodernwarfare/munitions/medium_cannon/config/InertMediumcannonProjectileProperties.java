// Stand-in for CBC Modern Warfare's InertMediumcannonProjectileProperties: the properties of an inert medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.config;

public record InertMediumcannonProjectileProperties(MediumcannonProjectilePropertiesComponent mediumcannonProperties) {
}
