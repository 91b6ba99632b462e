package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.client.model.NevaMissileModel;
import com.cytalix.firecontrolcompat.entity.NevaAirDefenseMissileEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Missile renderer for the Neva air defense missile.
 *
 * <p>The rendering itself is shared with the other geckolib missiles and lives in
 * {@link GeoMissileRenderer}; this class only selects the model/texture via
 * {@link NevaMissileModel} and sets a 2.8x model scale.
 */
public class NevaMissileRenderer extends GeoMissileRenderer<NevaAirDefenseMissileEntity> {

    /**
     * All drawing is inherited from GeoMissileRenderer; the third argument is passed through
     * unchanged.
     */
    public NevaMissileRenderer(EntityRendererProvider.Context context) {
        super(context, new NevaMissileModel(), false);
        // Set once at construction, so this scale applies to every Neva missile the renderer
        // draws.
        withScale(2.8f);
    }
}
