// Stand-in for ShaoLib's CbcLikeMunitionProperties: the CBC-like properties of a ShaoLib munition.
package com.verr1.shaolib.munitions.config.properties;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public record CbcLikeMunitionProperties(BallisticPropertiesComponent ballistics) {
}
