// Stand-in for Minecraft's Component: chat text that keeps its translation key, arguments and literal text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The literal text, or null for a translatable component. */
    String text();

    /** The translation key, or null for a literal component. */
    String key();

    Object[] args();

    @Override
    String getString();

    MutableComponent copy();
}
