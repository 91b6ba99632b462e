// Stand-in for GeckoLib's AnimatableManager: the animation controllers of an animatable.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    /** What an animatable adds its controllers to. */
    public static class ControllerRegistrar {
    }
}
