// Stand-in for Brigadier's Message (the library cannot be had here): a text an error carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
