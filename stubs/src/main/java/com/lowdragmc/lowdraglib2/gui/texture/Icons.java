// Stand-in for LowDragLib2's Icons: the built-in icon textures.
package com.lowdragmc.lowdraglib2.gui.texture;

public final class Icons {
    public static final IGuiTexture EXPORT = new IGuiTexture() { };
    public static final IGuiTexture FOLDER = new IGuiTexture() { };

    private Icons() {
    }
}
