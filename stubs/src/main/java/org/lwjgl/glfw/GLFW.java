// Stand-in for LWJGL's GLFW: the key codes the mod binds.
package org.lwjgl.glfw;

public final class GLFW {
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;

    private GLFW() {
    }
}
