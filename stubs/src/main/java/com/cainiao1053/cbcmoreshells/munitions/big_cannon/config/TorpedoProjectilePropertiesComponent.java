// Stand-in for CBC More Shells' TorpedoProjectilePropertiesComponent: the charge power a torpedo needs.
package com.cainiao1053.cbcmoreshells.munitions.big_cannon.config;

public record TorpedoProjectilePropertiesComponent(float minimumChargePower) {
}
