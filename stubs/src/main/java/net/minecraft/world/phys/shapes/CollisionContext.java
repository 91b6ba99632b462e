// Stand-in for Minecraft's CollisionContext: who a collision shape is asked for; the stand-in shapes ignore it.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return EmptyContext.INSTANCE;
    }

    enum EmptyContext implements CollisionContext {
        INSTANCE
    }
}
