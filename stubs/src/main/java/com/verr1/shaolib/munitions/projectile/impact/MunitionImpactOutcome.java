// Stand-in for ShaoLib's MunitionImpactOutcome: what an impact does to a munition.
package com.verr1.shaolib.munitions.projectile.impact;

public enum MunitionImpactOutcome { STOP, PENETRATE, RICOCHET }
