/*
 * Entity renderer for the infrared missile that pairs IrAtgmMissileModel with the shared
 * GeoMissileRenderer logic, using nosePlusZ false and scale 1, so its rotations include the extra
 * 180° turn.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.client.model.IrAtgmMissileModel;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class IrAtgmMissileRenderer extends GeoMissileRenderer<InfraredMissileEntity> {

    public IrAtgmMissileRenderer(final EntityRendererProvider.Context context) {
        // model nose points along -Z
        super(context, new IrAtgmMissileModel(), false);
    }
}
