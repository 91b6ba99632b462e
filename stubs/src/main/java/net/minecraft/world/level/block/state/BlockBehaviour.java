// Stand-in for Minecraft's BlockBehaviour: a block's properties (collision, strength).
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public boolean hasCollision() {
        return properties.hasCollision;
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean isAir;
        float destroyTime;

        public boolean isAir() {
            return isAir;
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            hasCollision = false;
            return this;
        }

        public Properties air() {
            isAir = true;
            hasCollision = false;
            return this;
        }

        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float destroyTime, float resistance) {
            return strength(destroyTime);
        }
    }
}
