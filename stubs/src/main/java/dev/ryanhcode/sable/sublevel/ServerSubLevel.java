// Stand-in for Sable's ServerSubLevel: a sub-level on the server.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(UUID id, Level level) {
        super(id, level);
    }
}
