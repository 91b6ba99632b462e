// Stand-in for CBC Modern Warfare's MediumcannonProjectilePropertiesComponent: the recoil a medium round adds.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.config;

public record MediumcannonProjectilePropertiesComponent(float addedRecoil) {
}
