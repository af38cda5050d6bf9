// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtAccounter: only the unlimited budget is used.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
