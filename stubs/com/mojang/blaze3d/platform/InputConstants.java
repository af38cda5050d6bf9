// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: keys by GLFW code and the keys held down now.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int KEY_I = 73;
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    public enum Type { KEYSYM }

    public record Key(Type type, int value) {
    }

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return new Key(Type.KEYSYM, keyCode);
    }

    public static boolean isKeyDown(int keyCode) {
        return HELD.contains(keyCode);
    }

    /** The input side (the stand-in client main) tells which keys are held. */
    public static void setKeyDown(int keyCode, boolean down) {
        if (down) {
            HELD.add(keyCode);
        } else {
            HELD.remove(keyCode);
        }
    }
}
