// Stand-in for CBC Modern Warfare's HEAPMediumcannonProjectileProperties: the properties of a HEAP medium round.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.heap;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public record HEAPMediumcannonProjectileProperties(MediumcannonProjectilePropertiesComponent mediumcannonProperties) {
}
