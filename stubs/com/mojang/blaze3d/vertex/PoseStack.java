// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.PoseStack: a stack of 2D scale + translation poses (z is kept, unused).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PoseStack {
    /** The current pose: x' = x * sx + tx, y' = y * sy + ty. */
    private float sx = 1, sy = 1, tx, ty;
    private final Deque<float[]> stack = new ArrayDeque<>();

    public void pushPose() {
        stack.push(new float[] {sx, sy, tx, ty});
    }

    public void popPose() {
        float[] p = stack.pop();
        sx = p[0];
        sy = p[1];
        tx = p[2];
        ty = p[3];
    }

    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
    }

    public void translate(float x, float y, float z) {
        tx += x * sx;
        ty += y * sy;
    }

    public float x(float x) {
        return x * sx + tx;
    }

    public float y(float y) {
        return y * sy + ty;
    }

    public float scaleX() {
        return sx;
    }
}
