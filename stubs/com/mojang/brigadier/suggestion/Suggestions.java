// Stand-in for Brigadier's Suggestions (the library cannot be had here): the suggested texts, plain.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }
}
