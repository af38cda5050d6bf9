// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: a one-line text field with the cursor at the end.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EditBox {
    private final Font font;
    private final int x, y, width, height;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean focused;
    private int textColor = 0xFFE0E0E0;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** The end of the text that fits, then the cursor "_" while focused; the hint when empty and unfocused. */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
        int room = bordered ? width - 8 : width;
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        if (value.isEmpty() && hint != null && !focused) {
            g.drawString(font, hint, tx, ty, textColor, false);
            return;
        }
        String shown = value;
        while (font.width(shown) > room - 6) {
            shown = shown.substring(1);
        }
        int end = g.drawString(font, shown, tx, ty, textColor, false);
        if (focused) {
            g.drawString(font, "_", end, ty, textColor, false);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any mouse button inside the box returns true here, where the game's widget takes only
        // the left button and also moves the cursor to the click.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Backspace deletes the last character; other keys are not the field's. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace is the only key handled here; the game's field also moves the cursor, deletes
        // forward, selects, and copies or pastes with ctrl.
        if (!focused || keyCode != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        }
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!focused || Character.isISOControl(codePoint) || codePoint == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            value += codePoint;
        }
        return true;
    }
}
