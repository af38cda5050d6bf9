/*
 * Draws the timeline strip of AdminScreen and turns mouse input on it into actions on the screen
 * and its model: zoom presets, a range label and legend, a track of entry marks over a density
 * histogram, A/B pin flags, the selection cursor, tick labels and transport buttons. layout() must
 * run before render or any input handler, because it fixes every coordinate and rebuilds both
 * button lists. All timeline state lives in screen.model; this class only reads it, sets pins, and
 * calls screen actions such as select, step, zoomTo and loadTimeline. xOf and timeAt convert
 * between times and track pixels, and a press on the track starts a drag that keeps selecting
 * until mouseReleased.
 */
package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.client.ClientConfig;
import com.galtaria.inventorybackups.client.Formats;
import com.galtaria.inventorybackups.network.EntryRow;
import com.galtaria.inventorybackups.storage.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The timeline panel: header, zoom buttons, the entry track, and the time
 *  controls. AdminScreen owns the state; this owns geometry + rendering. */
final class TimelinePanel {
    /**
     * Full panel height in virtual pixels, shared by the background fill and the hit tests in
     * mouseClicked and mouseScrolled.
     */
    private static final int HEIGHT = 66;

    private final AdminScreen screen;

    // layout
    private int x, y, w;
    /**
     * The track is a 16-pixel-high box; inside its one-pixel border, times map onto trackW - 3
     * usable pixels.
     */
    private int trackX, trackY, trackW;

    /**
     * Order matters: index 2 must stay the play button, because render swaps its label by
     * position.
     */
    private final List<UiButton> buttons = new ArrayList<>();
    private final List<UiButton> zooms = new ArrayList<>();
    /**
     * Set by a press on the track and cleared only by mouseReleased.
     */
    private boolean dragging;

    TimelinePanel(AdminScreen screen) {
        this.screen = screen;
    }

    void layout() {
        x = AdminScreen.SIDEBAR;
        y = 48;
        w = screen.vw - x;
        trackX = x + 8;
        trackY = y + 24;
        trackW = w - 16;

        Font font = screen.mc().font;
        zooms.clear();
        int zx = x + 8;
        // Zoom buttons run left to right in enum order, which render relies on to match each
        // button to its preset; stepping by bw - 1 makes neighbours share a border pixel.
        for (ClientConfig.Zoom zoom : ClientConfig.Zoom.values()) {
            Component label = Component.translatable("inventorybackups.ui.zoom." + zoom.name().toLowerCase(Locale.ROOT));
            int bw = font.width(label) + 10;
            zooms.add(new UiButton(zx, y + 5, bw, 13, label, UiButton.Style.NORMAL, () -> screen.zoomTo(zoom)));
            zx += bw - 1;
        }

        // Transport controls + marks along the bottom of the panel.
        buttons.clear();
        // Transport buttons are 15 wide at a 17-pixel pitch (offsets 0, 17, 34, 51, 68, 85), so
        // they end at bx + 100; the status text in render starts at x + 8 + 102 to clear them.
        int bx = x + 8, by = y + 51;
        buttons.add(new UiButton(bx, by, 15, 13, Component.literal("«"), UiButton.Style.NORMAL, () -> screen.select(0))
                .tooltip(Component.translatable("inventorybackups.ui.first")));
        buttons.add(new UiButton(bx + 17, by, 15, 13, Component.literal("‹"), UiButton.Style.NORMAL, () -> screen.step(-1))
                .tooltip(Component.translatable("inventorybackups.ui.previous")));
        // Added third, so it is buttons.get(2), whose label render switches between play and
        // pause.
        buttons.add(new UiButton(bx + 34, by, 15, 13, Component.literal("▶"), UiButton.Style.ACTIVE, screen::togglePlay)
                .tooltip(Component.translatable("inventorybackups.ui.play")));
        buttons.add(new UiButton(bx + 51, by, 15, 13, Component.literal("›"), UiButton.Style.NORMAL, () -> screen.step(1))
                .tooltip(Component.translatable("inventorybackups.ui.next")));
        buttons.add(new UiButton(bx + 68, by, 15, 13, Component.literal("»"), UiButton.Style.NORMAL, () -> screen.select(screen.model.entries.size() - 1))
                .tooltip(Component.translatable("inventorybackups.ui.last")));
        buttons.add(new UiButton(bx + 85, by, 15, 13, Component.literal("☠"), UiButton.Style.NORMAL, () -> screen.select(screen.model.previousDeath()))
                .color(0xFFF05F5F).tooltip(Component.translatable("inventorybackups.ui.death")));

        // Buttons anchored to the right edge: Clear at right - 30, B at right - 48, A at right -
        // 66; the status text stops at x + w - 8 - 70 to stay left of A.
        int right = x + w - 8;
        buttons.add(new UiButton(right - 30, by, 30, 13, Component.translatable("inventorybackups.ui.pins.clear"), UiButton.Style.GHOST, this::clearPins)
                .tooltip(Component.translatable("inventorybackups.ui.pins.clear.hint")));
        buttons.add(new UiButton(right - 48, by, 16, 13, Component.literal("B"), UiButton.Style.NORMAL, () -> pin(false))
                .color(0xFFB48CFF).tooltip(Component.translatable("inventorybackups.ui.pin_b")));
        buttons.add(new UiButton(right - 66, by, 16, 13, Component.literal("A"), UiButton.Style.NORMAL, () -> pin(true))
                .color(0xFFFF8A3D).tooltip(Component.translatable("inventorybackups.ui.pin_a")));
    }

    /**
     * Stores the selected entry's time rather than its index, so renderPin places the flag by time
     * and hides it once it leaves from..to. It does nothing when no entry is selected; otherwise
     * it asks the screen for new state.
     */
    void pin(boolean isA) {
        EntryRow row = screen.model.selected();
        if (row == null) return;
        if (isA) screen.model.pinA = row.time();
        else screen.model.pinB = row.time();
        screen.requestState();
    }

    /**
     * Also resets the comparison base to PREVIOUS; unlike pin, this does not call requestState.
     */
    private void clearPins() {
        screen.model.pinA = null;
        screen.model.pinB = null;
        screen.model.base = TimelineModel.Base.PREVIOUS;
    }

    // --- geometry ----------------------------------------------------------

    private int xOf(long time) {
        // Clamping the span to 1 avoids division by zero when from equals to. The product stays a
        // long until the final cast. Example: from 0, to 1000, trackX 10, trackW 203, so 200
        // usable pixels; time 500 maps to 10 + 1 + 500 * 200 / 1000 = 111.
        long span = Math.max(1, screen.model.to - screen.model.from);
        return trackX + 1 + (int) ((time - screen.model.from) * (trackW - 3) / span);
    }

    /**
     * Inverse of xOf, up to rounding: with the same numbers, mx 111 gives 0 + 100 * 1000 / 200 =
     * 500.
     */
    private long timeAt(double mx) {
        long span = screen.model.to - screen.model.from;
        return screen.model.from + (long) ((mx - trackX - 1) * span / Math.max(1, trackW - 3));
    }

    // --- rendering ---------------------------------------------------------

    void render(GuiGraphics g, int mx, int my) {
        Font font = screen.mc().font;
        TimelineModel model = screen.model;
        g.fill(x, y, x + w, y + HEIGHT, 0xFF181B21);
        Theme.hline(g, x, y + HEIGHT - 1, w, 0xFF2B3039);

        // A zoom button is highlighted only when its preset span equals model.span exactly; any
        // other span leaves none active.
        long span = model.span;
        for (int i = 0; i < zooms.size(); i++) {
            UiButton zoom = zooms.get(i);
            zoom.style = TimelineModel.spanOf(ClientConfig.Zoom.values()[i]) == span
                    ? UiButton.Style.ACTIVE : UiButton.Style.NORMAL;
            zoom.render(g, font, mx, my);
        }

        Component range = Component.literal(Formats.time(model.from) + " - " + Formats.time(model.to));
        int zoomsRight = zooms.isEmpty() ? x + 8 : zooms.get(zooms.size() - 1).x + zooms.get(zooms.size() - 1).w;
        int legendLeft = x + w - 8 - legendWidth(font);
        int rangeWidth = font.width(range);
        // The range label is centred on the panel but kept at least 10 pixels right of the zoom
        // buttons. If it would then come within 10 pixels of the legend, it moves back next to the
        // zooms, and the legend is drawn only if that position clears it.
        int rangeX = Math.max(zoomsRight + 10, x + w / 2 - rangeWidth / 2);
        if (rangeX + rangeWidth + 10 > legendLeft) rangeX = zoomsRight + 10;
        Theme.text(g, font, range, rangeX, y + 7, 0xFF8B93A1);
        if (rangeX + rangeWidth + 10 <= legendLeft) renderLegend(g, font);

        // The entry track.
        Theme.box(g, trackX, trackY, trackW, 16, 0xFF0E1014, 0xFF363C47);
        // Scissor coordinates are real pixels, so the virtual ones pass through sc. The box
        // reaches 10 pixels above the track so pin flags (trackY - 9) and the cursor cap (trackY -
        // 3) stay visible while marks are clipped at the track ends.
        g.enableScissor(sc(trackX + 1), sc(trackY - 10), sc(trackX + trackW - 1), sc(trackY + 16));
        renderDensity(g);
        EntryRow hovered = null;
        for (EntryRow row : model.entries) {
            int ex = xOf(row.time());
            // DEATH and RESTORE marks are 3 pixels wide and taller; every other trigger gets a
            // 1-pixel line, and CHANGE has its alpha replaced with 0xB0 so it reads fainter.
            boolean big = row.trigger() == Trigger.DEATH || row.trigger() == Trigger.RESTORE;
            int color = Theme.color(row.trigger());
            if (big) {
                g.fill(ex - 1, trackY + 2, ex + 2, trackY + 14, color);
            } else {
                g.fill(ex, trackY + 3, ex + 1, trackY + 13, row.trigger() == Trigger.CHANGE ? (0xB0000000 | (color & 0xFFFFFF)) : color);
            }
            // Where marks overlap within a pixel of the cursor, the later entry in the list wins
            // the hover.
            if (my >= trackY && my < trackY + 16 && Math.abs(mx - ex) <= 1) hovered = row;
        }
        renderPin(g, font, model.pinA, "A", 0xFFFF8A3D);
        renderPin(g, font, model.pinB, "B", 0xFFB48CFF);
        // Drawn after the pins so the selection cursor sits on top of them.
        EntryRow selected = model.selected();
        if (selected != null) {
            int sx = xOf(selected.time());
            g.fill(sx - 1, trackY - 2, sx + 2, trackY + 17, 0xFFE6E8EB);
            g.fill(sx - 3, trackY - 3, sx + 4, trackY - 1, 0xFFE6E8EB);
        }
        g.disableScissor();

        if (model.loading) {
            Theme.textCentered(g, font, Component.translatable("inventorybackups.ui.loading"), trackX + trackW / 2, trackY + 4, 0xFF5C6370);
        } else if (model.entries.isEmpty()) {
            Theme.textCentered(g, font, Component.translatable("inventorybackups.ui.no_entries"), trackX + trackW / 2, trackY + 4, 0xFF5C6370);
        }
        renderTicks(g, font);

        // Refreshed every frame so the label follows the playing state, whoever toggled it.
        buttons.get(2).label = Component.literal(screen.playing() ? "❚❚" : "▶");
        for (UiButton button : buttons) {
            button.render(g, font, mx, my);
            if (button.tooltip != null && button.contains(mx, my)) {
                screen.showTooltip(List.of(button.tooltip), ItemStack.EMPTY);
            }
        }

        // "<time> <trigger> - Entry N of M", centred on the button row.
        if (selected != null) {
            Component now = Component.literal(Formats.time(selected.time()) + " ")
                    .withStyle(s -> s.withColor(0xFFE6E8EB).withBold(true))
                    .append(Component.translatable("inventorybackups.trigger." + selected.trigger().key())
                            .withStyle(s -> s.withColor(Theme.color(selected.trigger())).withBold(false)))
                    .append(Component.translatable("inventorybackups.ui.entry_of", model.index + 1, model.entries.size())
                            .withStyle(s -> s.withColor(0xFF8B93A1).withBold(false)));
            // Centre within the gap between the transport buttons and the pins.
            int left = x + 8 + 102, right = x + w - 8 - 70;
            // The status line is centred in the gap between the transport buttons and the pins,
            // but never starts left of that gap; right - left is passed to Theme.text as the
            // width.
            Theme.text(g, font, now, Math.max(left, (left + right) / 2 - font.width(now) / 2), y + 54, right - left, 0xFFE6E8EB);
        }

        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            int triggerColor = Theme.color(hovered.trigger());
            lines.add(Component.translatable("inventorybackups.trigger." + hovered.trigger().key())
                    .withStyle(s -> s.withColor(triggerColor)));
            lines.add(Component.literal(Formats.full(hovered.time())));
            // The detail line is left out for RESTORE entries even when detail is non-empty.
            if (!hovered.detail().isEmpty() && hovered.trigger() != Trigger.RESTORE) {
                lines.add(Component.literal(hovered.detail()).withStyle(s -> s.withColor(0xFF8B93A1)));
            }
            lines.add(Component.translatable("inventorybackups.entry.changed", hovered.changed())
                    .withStyle(s -> s.withColor(0xFF5C6370)));
            screen.showTooltip(lines, ItemStack.EMPTY);
        } else if (mx >= trackX && mx < trackX + trackW && my >= trackY && my < trackY + 16) {
            // The time under the cursor.
            screen.showTooltip(List.of(Component.literal(Formats.full(timeAt(mx))).withStyle(s -> s.withColor(0xFF8B93A1))), ItemStack.EMPTY);
        }
    }

    /**
     * renderLegend draws these right to left, so RESTORE appears rightmost and CHANGE leftmost.
     */
    private static final Trigger[] LEGEND = {Trigger.RESTORE, Trigger.CONTAINER, Trigger.DEATH, Trigger.CHANGE};

    /**
     * Each item costs its label width plus 13 (5-pixel swatch plus gaps of 2 and 6), matching the
     * steps renderLegend takes.
     */
    private static int legendWidth(Font font) {
        int width = 0;
        for (Trigger trigger : LEGEND) {
            width += font.width(Component.translatable("inventorybackups.ui.legend." + trigger.key())) + 13;
        }
        return width;
    }

    /**
     * Walks leftward from the right margin: label, then a 7-pixel step to the swatch, then 6 more
     * to the next label.
     */
    private void renderLegend(GuiGraphics g, Font font) {
        int lx = x + w - 8;
        for (Trigger trigger : LEGEND) {
            Component label = Component.translatable("inventorybackups.ui.legend." + trigger.key());
            lx -= font.width(label);
            Theme.text(g, font, label, lx, y + 7, 0xFF5C6370);
            lx -= 7;
            g.fill(lx, y + 9, lx + 5, y + 14, Theme.color(trigger));
            lx -= 6;
        }
    }

    private void renderDensity(GuiGraphics g) {
        // Groups entries into 4-pixel bins across the track interior. Bar height is the count
        // scaled against the fullest bin, up to 12 pixels: with a max of 6, a bin of 6 gives 12
        // and a bin of 1 gives 2. Bins outside the array are skipped.
        int bins = Math.max(1, (trackW - 2) / 4);
        int[] counts = new int[bins];
        int max = 1;
        for (EntryRow row : screen.model.entries) {
            int bin = (xOf(row.time()) - trackX - 1) / 4;
            if (bin >= 0 && bin < bins) {
                counts[bin]++;
                max = Math.max(max, counts[bin]);
            }
        }
        for (int i = 0; i < bins; i++) {
            if (counts[i] > 0) {
                // At least 1 pixel, so a bin holding any entry stays visible.
                int h = Math.max(1, counts[i] * 12 / max);
                g.fill(trackX + 1 + i * 4, trackY + 15 - h, trackX + 1 + i * 4 + 4 - 1, trackY + 15, 0xFF223233);
            }
        }
    }

    private void renderPin(GuiGraphics g, Font font, Long time, String label, int color) {
        // Nothing is drawn for an unset pin or one outside the visible range.
        if (time == null || time < screen.model.from || time > screen.model.to) return;
        int px = xOf(time);
        g.fill(px, trackY - 1, px + 1, trackY + 16, color);
        // A 9-pixel-wide flag above the track holding the pin letter.
        g.fill(px - 4, trackY - 9, px + 5, trackY, color);
        Theme.text(g, font, label, px - 2, trackY - 8, 0xFF000000);
    }

    private void renderTicks(GuiGraphics g, Font font) {
        long span = Math.max(1, screen.model.to - screen.model.from);
        // Roughly one interval per 110 pixels and never fewer than 2, giving count + 1 labels;
        // trackW 560 gives 5 intervals and 6 labels.
        int count = Math.max(2, trackW / 110);
        for (int i = 0; i <= count; i++) {
            long time = screen.model.from + span * i / count;
            String label = Formats.tick(time, span);
            int tx = xOf(time);
            int lw = font.width(label);
            // The first label is left-aligned to the track start and the last right-aligned to its
            // end so both stay inside; the rest are centred on their tick.
            int left = i == 0 ? trackX : (i == count ? trackX + trackW - lw : tx - lw / 2);
            Theme.text(g, font, label, left, y + 42, 0xFF5C6370);
        }
    }

    private int sc(int virtual) {
        // Converts a virtual coordinate to real pixels by screen.scale, rounding to the nearest
        // pixel.
        return Math.round(virtual * screen.scale);
    }

    // --- input -------------------------------------------------------------

    boolean mouseClicked(double mx, double my, int button) {
        // Outside the panel the click is refused so other handlers can take it; inside, it is
        // always consumed, even when nothing is hit.
        if (my < y || my >= y + HEIGHT || mx < x) return false;
        for (UiButton zoom : zooms) if (zoom.click(mx, my)) return true;
        for (UiButton b : buttons) if (b.click(mx, my)) return true;
        // The hit zone reaches 10 pixels above the track to cover the pin flags and 2 below it.
        if (mx >= trackX && mx < trackX + trackW && my >= trackY - 10 && my < trackY + 18) {
            dragging = true;
            screen.select(screen.model.nearest(timeAt(mx)));
        }
        return true;
    }

    void mouseDragged(double mx, double my) {
        // The cursor is clamped to the track, so dragging past either end selects the entry
        // nearest that edge.
        if (dragging) screen.select(screen.model.nearest(timeAt(Math.max(trackX, Math.min(trackX + trackW, mx)))));
    }

    void mouseReleased() {
        dragging = false;
    }

    /**
     * Shift pans by a quarter of the scroll amount, in the direction opposite to it. Otherwise
     * scrolling up halves and down doubles the span, centred on the time under the cursor or, off
     * the track, on the selected time. The timeline is then reloaded around the selected time.
     */
    boolean mouseScrolled(double mx, double my, double amount) {
        if (my < y || my >= y + HEIGHT || mx < x) return false;
        if (Screen.hasShiftDown()) {
            screen.model.pan(-amount * 0.25);
        } else {
            long around = mx >= trackX && mx < trackX + trackW ? timeAt(mx) : screen.model.selectedTime();
            screen.model.zoom(amount > 0 ? 0.5 : 2.0, around);
        }
        screen.loadTimeline(screen.model.selectedTime());
        return true;
    }
}
