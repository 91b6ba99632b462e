/*
 * Renders the infrared missile with the FIM-92 Geo model through the shared missile renderer,
 * passing true so the nose-on-+Z rotation branch is used.
 */
package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.client.model.Fim92MissileModel;
import com.cytalix.firecontrolcompat.entity.InfraredMissileEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class Fim92MissileRenderer extends GeoMissileRenderer<InfraredMissileEntity> {
    public Fim92MissileRenderer(EntityRendererProvider.Context context) {
        super(context, new Fim92MissileModel(), true);
    }
}
