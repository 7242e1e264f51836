// Stand-in for Minecraft's Window: screen size and the GUI scale derived from it.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /**
     * Only stores the size; the game's Window creates a GLFW window here.
     */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1.0D);
    }

    public void setGuiScale(double scale) {
        this.guiScaledWidth = (int) Math.ceil(width / scale);
        this.guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
