// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window: a window size in pixels and its automatic GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height) {
        setWindowed(width, height);
    }

    /** Resizes; the GUI scale is the largest whole one that leaves at least 320 × 240 GUI pixels. */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        guiScale = 1;
        while (width / (guiScale + 1) >= 320 && height / (guiScale + 1) >= 240) {
            guiScale++;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
