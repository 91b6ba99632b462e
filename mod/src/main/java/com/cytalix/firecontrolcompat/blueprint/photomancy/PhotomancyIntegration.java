/*
 * Adds the export mode to BlueprintToolModes at most once through a static flag. The flag is set
 * only after registration succeeds, so a failure logs a warning and a later call tries again.
 */
package com.cytalix.firecontrolcompat.blueprint.photomancy;

import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;

import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolModes;

/** Registers the export mode into the blueprint-tool menu (idempotent). */
public final class PhotomancyIntegration {

    private static boolean registered = false;

    private PhotomancyIntegration() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        try {
            BlueprintToolModes.register(new BlueprintExportToolMode());
            registered = true;
            BlueprintExporter.LOGGER.info("registered the blueprint tool export mode");
        } catch (Throwable all) {
            BlueprintExporter.LOGGER.warn("could not register the export mode: {}", all.toString());
        }
    }
}
