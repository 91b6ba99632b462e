// Stand-in for CBC Modern Warfare's APHEMediumcannonProjectileProperties: the properties of an APHE medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.aphe;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public record APHEMediumcannonProjectileProperties(MediumcannonProjectilePropertiesComponent mediumcannonProperties) {
}
