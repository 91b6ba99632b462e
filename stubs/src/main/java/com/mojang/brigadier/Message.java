// Stand-in for Brigadier's Message: a piece of text an error or a reply can carry.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
