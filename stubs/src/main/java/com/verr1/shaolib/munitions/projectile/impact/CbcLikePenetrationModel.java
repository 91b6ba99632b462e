// Stand-in for ShaoLib's CbcLikePenetrationModel: decides what a CBC-like munition does when it strikes a block; the
// stand-in always stops it.
package com.verr1.shaolib.munitions.projectile.impact;

import com.verr1.shaolib.api.projectile.ProjectileServerContext;
import com.verr1.shaolib.api.raycast.ShaolibBlockHitResult;
import com.verr1.shaolib.munitions.config.properties.CbcLikeMunitionProperties;

public final class CbcLikePenetrationModel {
    private CbcLikePenetrationModel() {
    }

    public static MunitionImpactOutcome resolve(ProjectileServerContext<?> ctx, ShaolibBlockHitResult outcome,
                                                CbcLikeMunitionProperties props) {
        return MunitionImpactOutcome.STOP;
    }
}
