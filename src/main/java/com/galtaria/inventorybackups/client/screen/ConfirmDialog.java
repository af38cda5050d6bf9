/*
 * Builds and draws a centred modal panel with a bold title, wrapped body text and a row of
 * buttons, one per choice. The constructor does all layout once, fixing the panel position,
 * wrapped lines and button rectangles from the screen's vw and vh at that moment. Picking a
 * choice, by a button click or by confirm(), closes the dialog through the owning screen and then
 * runs that choice's action. A click outside the panel closes it without running any action.
 */
package com.galtaria.inventorybackups.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Modal confirmation — backdrop, panel, and command buttons. {@link #confirm()}
 * takes the rightmost (last) choice.
 */
final class ConfirmDialog {

    private static final int WIDTH = 260;

    private final AdminScreen screen;
    private final Component title;

    record Choice(Component label, UiButton.Style style, Runnable action) {}

    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<Choice> choices;
    private final List<UiButton> buttons = new ArrayList<>();
    private final int x, y, h;

    ConfirmDialog(AdminScreen screen, Component title, List<Component> body, List<Choice> choices) {
        this.screen = screen;
        this.title = title;
        this.choices = choices;

        Font font = screen.mc().font;
        for (Component paragraph : body) {
            // Each paragraph is wrapped to the 244 px text column and then followed by a blank
            // line, so two one-line paragraphs give four lines.
            lines.addAll(font.split(paragraph, WIDTH - 16));
            lines.add(FormattedCharSequence.EMPTY);
        }
        // This allows 20 px for the title, 10 px per line and 20 px for the button row, so four
        // lines give 20 + 40 + 20 = 80.
        h = 20 + lines.size() * 10 + 20;
        x = (screen.vw - WIDTH) / 2;
        y = (screen.vh - h) / 2;

        int bx = x + WIDTH - 8;
        int[] widths = new int[choices.size()];
        for (int i = 0; i < choices.size(); i++)
            widths[i] = font.width(choices.get(i).label()) + 14;
        // The space passed to Theme.fit is the 244 px inner width minus a 4 px gap between each
        // pair of buttons.
        widths = Theme.fit(widths, (WIDTH - 16) - 4 * (choices.size() - 1));
        // Buttons are placed right to left from the inner right edge, and inserting each at index
        // 0 keeps buttons in the same order as choices.
        for (int i = choices.size() - 1; i >= 0; i--) {
            Choice choice = choices.get(i);
            int bw = widths[i];
            bx -= bw;
            buttons.add(0, new UiButton(bx, y + h - 22, bw, 15, choice.label(), choice.style(),
                    () -> choose(choice)));
            bx -= 4;
        }
    }

    /**
     * The dialog is closed before the action runs.
     */
    private void choose(Choice choice) {
        screen.closeDialog();
        choice.action().run();
    }

    void confirm() {
        // With an empty choices list this index is -1 and get throws.
        choose(choices.get(choices.size() - 1));
    }

    void render(GuiGraphics g, int mx, int my) {
        Font font = screen.mc().font;
        g.fill(0, 0, screen.vw, screen.vh, 0xA0000000);

        Theme.box(g, x, y, WIDTH, h, 0xFF181B21, 0xFF363C47);
        Theme.outline(g, x - 1, y - 1, WIDTH + 2, h + 2, 0xFF000000);

        Theme.text(g, font, title.copy().withStyle(s -> s.withBold(true)), x + 8, y + 8,
                WIDTH - 16, 0xFFE6E8EB);

        int ly = y + 22;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x + 8, ly, 0xFF8B93A1, false);
            ly += 10;
        }
        for (UiButton button : buttons)
            button.render(g, font, mx, my);
    }

    void mouseClicked(double mx, double my, int button) {
        for (UiButton b : buttons)
            if (b.click(mx, my))
                return;
        // A click inside the panel that misses every button is ignored.
        if (mx < x || mx >= x + WIDTH || my < y || my >= y + h)
            screen.closeDialog(); // click outside dismisses the dialog
    }
}
