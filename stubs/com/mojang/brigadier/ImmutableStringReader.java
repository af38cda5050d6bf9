// Stand-in for brigadier's com.mojang.brigadier.ImmutableStringReader: a read-only view of a cursor in a line.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    boolean canRead();
}
