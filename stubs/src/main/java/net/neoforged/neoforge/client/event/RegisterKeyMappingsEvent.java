// Stand-in for NeoForge's RegisterKeyMappingsEvent: mod-bus event that adds key mappings to the game's controls
// (the stand-in's keyboard already reaches every mapping).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public void register(KeyMapping mapping) {
    }
}
