/*
 * Draws one backup's items by section (inventory, ender chest, mod slots), colors each slot by
 * comparing it with a base item map, and keeps a click-driven slot selection that feeds a detail
 * card. The grid geometry comes from cells(), which render, mouseClicked and selectAll all share,
 * so drawing and hit-testing use the same coordinates. Mod slots are laid out by modLayout in
 * scrolled content coordinates, and modScroll is clamped both when scrolling and when rendering.
 * x, y and bottom stay zero until layout() runs, so it must run before render or any mouse
 * handling.
 */
package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.backup.Slots;
import com.galtaria.inventorybackups.client.ClientConfig;
import com.galtaria.inventorybackups.client.Formats;
import com.galtaria.inventorybackups.client.ModSlotNames;
import com.galtaria.inventorybackups.network.EntryRow;
import com.galtaria.inventorybackups.network.Payloads;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Inventory panel: the selected backup's items with change highlighting, tabs, and a selection-driven detail card. Mod slots scroll. */
final class InventoryPanel {
    /**
     * Panel width in virtual units; the tab row, color key and detail card each subtract 12 from
     * it for the pane framing.
     */
    static final int WIDTH = 190;
    enum Section { INVENTORY, ENDER_CHEST, MOD_SLOTS }

    private final AdminScreen screen;
    private int x, y, bottom;
    /**
     * The viewport spans y+24 to y+152, so it is 128 units tall; maxModScroll and the scrollbar
     * track both use that height.
     */
    private int modTop() { return y + 24; }   // mod-slots scroll viewport, under the tab row
    private int modBottom() { return y + 152; }
    Section section = Section.INVENTORY;
    /**
     * Insertion-ordered slot indices, so the detail card, which reads the first element, always
     * shows the earliest slot still selected.
     */
    final IntLinkedOpenHashSet selection = new IntLinkedOpenHashSet();
    /**
     * Integer.MIN_VALUE means no anchor yet, which makes a shift-click fall through to a plain
     * toggle.
     */
    private int anchor = Integer.MIN_VALUE;
    /**
     * Scroll offset in units for the mod-slots section only; switching tabs resets it to 0.
     */
    private int modScroll;

    InventoryPanel(AdminScreen screen) {
        this.screen = screen;
    }

    /**
     * The panel sits right of the sidebar, starts at a fixed y of 114 and ends just above the
     * status bar.
     */
    void layout() {
        this.x = AdminScreen.SIDEBAR;
        this.y = 114;
        this.bottom = screen.vh - AdminScreen.STATUS;
    }

    /**
     * Top-left corner of an 18x18 slot square, plus an optional letter drawn when the slot is
     * empty and shows no removed item.
     */
    private record Cell(int slot, int x, int y, @Nullable String hint) {}

    /** Grid geometry for the current section (absolute world coordinates). */
    private List<Cell> cells(@Nullable Payloads.StateResponse state) {
        List<Cell> out = new ArrayList<>();
        int gx = x + 8;
        switch (section) {
            case INVENTORY -> {
                // Armor row, with the offhand set apart to the right.
                String[] hint = {"H", "C", "L", "B"};   // helmet, chest, legs, boots (left to right)
                // i=0 gives slot 103 (H) and i=3 gives slot 100 (B); the offhand uses slot -106 at
                // gx+82, ten units past the fourth armor cell.
                for (int i = 0; i < 4; i++) out.add(new Cell(103 - i, gx + i * 18, y + 36, hint[i]));
                out.add(new Cell(-106, gx + 72 + 10, y + 36, "O"));
                // Slot 9 lands at column 0, y+72 and slot 35 at column 8, y+108; the hotbar row
                // (slots 0–8) sits below them at y+130.
                for (int s = 9; s < 36; s++) out.add(new Cell(s, gx + (s % 9) * 18, y + 72 + (s / 9 - 1) * 18, null));
                for (int s = 0; s < 9; s++) out.add(new Cell(s, gx + s * 18, y + 130, null));
            }
            case ENDER_CHEST -> {
                // Ender chest slots are numbered from 2000, in three rows of nine starting at
                // y+36.
                for (int s = 0; s < 27; s++) out.add(new Cell(2000 + s, gx + (s % 9) * 18, y + 36 + (s / 9) * 18, null));
            }
            case MOD_SLOTS -> out.addAll(modLayout(state, null));
        }
        return out;
    }

    /**
     * Collects extra slots from the current state, the base items and the live slot list, and
     * sorts them by ModSlotNames.ORDER; the linked set drops a slot that appears in more than one
     * source.
     */
    private IntList modSlots(@Nullable Payloads.StateResponse state) {
        IntLinkedOpenHashSet set = new IntLinkedOpenHashSet();
        if (state != null) {
            state.items().keySet().forEach(s -> { if (Slots.isExtra(s)) set.add(s); });
            var base = screen.model.baseItems();
            if (base != null) base.keySet().forEach(s -> { if (Slots.isExtra(s)) set.add(s); });
            // Live slots are listed even when they hold nothing.
            for (int s : state.liveSlots()) set.add(s);
        }
        IntArrayList out = new IntArrayList(set);
        out.sort(ModSlotNames.ORDER);
        return out;
    }

    private record Header(Component name, int y) {}

    /** Mod-slots grid, group by group. Coordinates are the scrolled content, not the viewport — they may sit above
     *  {@link #modTop()} or below {@link #modBottom()}; callers decide what to draw or hit. */
    private List<Cell> modLayout(@Nullable Payloads.StateResponse state, @Nullable List<Header> headers) {
        List<Cell> out = new ArrayList<>();
        int gx = x + 8;
        // Starts two units below the viewport top, shifted up by the current scroll.
        int cy = modTop() + 2 - modScroll;
        String group = null;
        int col = 0;
        for (int slot : modSlots(state)) {
            String g = ModSlotNames.group(slot);
            // A new group adds a 22-unit gap after the previous group's last row, then an 11-unit
            // header; inside a group a tenth slot wraps to a new 18-unit row. Example: a 10-slot
            // group whose header is at c puts its first row at c+11 and its tenth slot at c+29, so
            // the next header lands at c+51.
            if (!g.equals(group)) {
                if (group != null) cy += 22;
                group = g;
                col = 0;
                if (headers != null) headers.add(new Header(ModSlotNames.groupName(g), cy));
                cy += 11;
            } else if (col == 9) {
                col = 0;
                cy += 18;
            }
            out.add(new Cell(slot, gx + col * 18, cy, null));
            col++;
        }
        return out;
    }

    /**
     * Adding modScroll back undoes the scroll shift, giving the last row's bottom in unscrolled
     * terms plus two units of padding; one group with one row gives 2+11+18+2 = 33.
     */
    private int modContentHeight(@Nullable Payloads.StateResponse state) {
        List<Cell> cells = modLayout(state, null);
        if (cells.isEmpty()) return 0;
        return cells.get(cells.size() - 1).y() + 18 + modScroll - modTop() + 2;
    }

    /**
     * Content taller than the 128-unit viewport can scroll by the excess, e.g. 200 gives 72;
     * anything that fits gives 0.
     */
    private int maxModScroll(@Nullable Payloads.StateResponse state) {
        return Math.max(0, modContentHeight(state) - (modBottom() - modTop()));
    }

    boolean mouseScrolled(double mx, double my, double amount) {
        // Only wheel events over the mod-slots viewport are consumed; everything else returns
        // false so other panes can take them.
        if (section != Section.MOD_SLOTS || mx < x || mx >= x + WIDTH || my < modTop() || my >= modBottom()) return false;
        // Clamped to the content range so scrolling can't run past either end.
        modScroll = (int) Math.max(0, Math.min(maxModScroll(screen.model.current()), modScroll - amount * 18));
        return true;
    }

    /** Cells fully inside the viewport are the only ones drawn and hit-tested. */
    private boolean visible(Cell cell) {
        // Partly scrolled-out mod cells are still painted under the scissor but are excluded from
        // hover and click hits.
        return section != Section.MOD_SLOTS || (cell.y() >= modTop() && cell.y() + 18 <= modBottom());
    }

    /**
     * The ender chest tab appears only when the screen enables it and the mod tab only when there
     * is at least one mod slot. Each tab is label width plus 10, run through Theme.fit against the
     * 178-unit row, then placed left to right from x+6.
     */
    private List<Tab> tabs(Font font, @Nullable Payloads.StateResponse state) {
        List<Section> secs = new ArrayList<>();
        int modCount = modSlots(state).size();
        for (Section s : Section.values()) {
            if (s == Section.ENDER_CHEST && !screen.enderChest()) continue;
            if (s == Section.MOD_SLOTS && modCount == 0) continue;
            secs.add(s);
        }
        // Fall back to the short labels when the full ones don't fit the row.
        int maxW = WIDTH - 12;
        List<Component> labels = tabLabels(secs, modCount, false);
        if (totalWidth(font, labels) > maxW) labels = tabLabels(secs, modCount, true);
        int[] ws = new int[labels.size()];
        for (int i = 0; i < labels.size(); i++) ws[i] = font.width(labels.get(i)) + 10;
        ws = Theme.fit(ws, maxW);
        List<Tab> out = new ArrayList<>();
        int tx = x + 6;
        for (int i = 0; i < secs.size(); i++) {
            out.add(new Tab(secs.get(i), labels.get(i), tx, ws[i]));
            tx += ws[i];
        }
        return out;
    }

    /**
     * The inventory label has no short variant; the mod label takes the slot count as its
     * argument.
     */
    private static List<Component> tabLabels(List<Section> secs, int modCount, boolean short_) {
        List<Component> out = new ArrayList<>();
        String sfx = short_ ? "_short" : "";
        for (Section s : secs) out.add(switch (s) {
            case INVENTORY -> Component.translatable("inventorybackups.ui.inventory");
            case ENDER_CHEST -> Component.translatable("inventorybackups.ui.ender_chest" + sfx);
            case MOD_SLOTS -> Component.translatable("inventorybackups.ui.mod_slots" + sfx, modCount);
        });
        return out;
    }

    private static int totalWidth(Font font, List<Component> labels) {
        int w = 0;
        for (Component l : labels) w += font.width(l) + 10;
        return w;
    }

    private record Tab(Section section, Component label, int x, int w) {}

    void clearSelectionIfSectionMissing() {
        // The section falls back to the inventory, and the selection of hidden mod slots is dropped.
        if (section == Section.MOD_SLOTS && modSlots(screen.model.current()).isEmpty()) {
            section = Section.INVENTORY;
            selection.clear();
        }
    }

    /** Ctrl+A — everything the panel currently shows. */
    void selectAll() {
        Payloads.StateResponse s = screen.model.current();
        selection.clear();
        // In the mod section cells() holds every mod slot, including ones scrolled out of view, so
        // those are selected too.
        for (Cell c : cells(s)) selection.add(c.slot());
    }

    int[] selectedSlots() {
        return selection.toIntArray();
    }

    void render(GuiGraphics g, int mx, int my) {
        Font font = screen.mc().font;
        // Drawing order matters: tabs, section labels, clipped mod headers and cells, scrollbar,
        // detail card, key, then the tooltip last so it sits above everything.
        Theme.vline(g, x + WIDTH - 1, y, bottom - y, 0xFF2B3039);

        Payloads.StateResponse s = screen.model.current();
        renderTabs(g, font, s, mx, my);

        if (section == Section.INVENTORY) {
            Theme.text(g, font, Component.translatable("inventorybackups.ui.equipment"), x + 8, y + 26, 0xFF5C6370);
            Theme.text(g, font, Component.translatable("inventorybackups.ui.inventory"), x + 8, y + 60, 0xFF5C6370);
        }
        if (s == null) {
            Theme.text(g, font, Component.translatable("inventorybackups.ui.loading"), x + 8, y + 160, 0xFF5C6370);
        }

        // With highlighting off, base is null, so every slot diffs as SAME and the tooltip treats
        // every slot as having no base item.
        var base = ClientConfig.HIGHLIGHT_CHANGES.get() ? screen.model.baseItems() : null;
        Cell hovered = null;
        boolean mods = section == Section.MOD_SLOTS;
        if (mods) {
            // Clipped to the viewport: scrolled-away groups and slots vanish instead of painting over the panes above.
            modScroll = Math.min(modScroll, maxModScroll(s));
            g.enableScissor(sc(x), sc(modTop()), sc(x + WIDTH - 1), sc(modBottom()));
            List<Header> headers = new ArrayList<>();
            modLayout(s, headers);
            for (Header h : headers) {
                Theme.text(g, font, h.name(), x + 8, h.y() + 1, 170, 0xFF5C6370);
            }
        }
        for (Cell cell : cells(s)) {
            // Cells overlapping the viewport edge are still drawn and clipped by the scissor; only
            // those fully outside are skipped.
            if (mods && (cell.y() + 18 < modTop() || cell.y() > modBottom())) continue;   // scrolled out, nothing else to see
            // While the state is still loading, every slot renders as empty.
            ItemStack now = s == null ? ItemStack.EMPTY : s.items().getOrDefault(cell.slot(), ItemStack.EMPTY);
            // A slot missing from the base map compares against EMPTY, so a newly filled slot
            // shows as ADDED; null is reserved for highlighting being off or no base.
            ItemStack baseStack = base == null ? null : base.getOrDefault(cell.slot(), ItemStack.EMPTY);
            boolean hover = visible(cell)
                && mx >= cell.x() && mx < cell.x() + 18 && my >= cell.y() && my < cell.y() + 18;
            renderCell(g, font, cell, now, baseStack, hover);
            if (hover) hovered = cell;
        }
        if (mods) {
            g.disableScissor();
            renderScrollbar(g, s);
        }

        renderSelectedCard(g, font, s);
        renderKey(g, font);

        // Only shown once a state is loaded.
        if (hovered != null && s != null) tooltip(hovered, s, base);
    }

    private void renderTabs(GuiGraphics g, Font font, @Nullable Payloads.StateResponse s, int mx, int my) {
        for (Tab tab : tabs(font, s)) {
            boolean active = section == tab.section();
            // The hover band is y+5 to y+18, while clicks in mouseClicked accept y+5 to y+20.
            boolean hover = mx >= tab.x() && mx < tab.x() + tab.w() && my >= y + 5 && my < y + 18;
            Theme.text(g, font, tab.label(), tab.x() + 5, y + 8, tab.w() - 6, active || hover ? 0xFFE6E8EB : 0xFF8B93A1);
            // The active tab gets a two-unit blue underline, the others a one-unit gray one.
            g.fill(tab.x(), y + 18, tab.x() + tab.w(), active ? y + 20 : y + 19, active ? 0xFF5AA9FF : 0xFF363C47);
        }
    }

    private void renderScrollbar(GuiGraphics g, @Nullable Payloads.StateResponse s) {
        int max = maxModScroll(s);
        if (max <= 0) return;
        int track = modBottom() - modTop();
        // The thumb is proportional to the visible share: track 128 and max 72 give 128*128/200 =
        // 81, with a floor of 10.
        int thumb = Math.max(10, track * track / (track + max));
        // At full scroll (72) this puts the thumb top at modTop+47, so its bottom meets the track
        // end at 128.
        int ty = modTop() + (track - thumb) * modScroll / max;
        g.fill(x + WIDTH - 5, modTop(), x + WIDTH - 3, modBottom(), 0xFF1F232B);
        g.fill(x + WIDTH - 5, ty, x + WIDTH - 3, ty + thumb, 0xFF363C47);
    }

    /** Virtual panel coordinate to the scaled coordinate the scissor expects. */
    private int sc(int virtual) {
        // The scissor works in scaled coordinates; with scale 2 a virtual 114 becomes 228.
        return Math.round(virtual * screen.scale);
    }

    private void renderCell(GuiGraphics g, Font font, Cell cell, ItemStack now, @Nullable ItemStack base,
                            boolean hover) {
        int cx = cell.x();
        int cy = cell.y();
        Diff diff = diff(now, base);

        // ADDED and REPLACED share the green fill, REMOVED gets red; COUNT keeps the neutral or
        // hover fill and is marked only by its yellow border.
        int fill = switch (diff) {
            case ADDED, REPLACED -> 0xFF1D3B29;
            case REMOVED -> 0xFF3D1F22;
            default -> hover ? 0xFF3B414D : 0xFF262A33;
        };
        Theme.slot(g, cx, cy, fill);
        if (diff != Diff.SAME) {
            int border = switch (diff) {
                case REMOVED -> 0xFFF05F5F;
                case COUNT -> 0xFFF2C14E;
                default -> 0xFF4FD17A;
            };
            Theme.outline(g, cx, cy, 18, 18, border);
        }
        // A present item wins; a removed slot shows the base item under a dark red tint; only an
        // empty, unchanged slot shows its hint letter.
        if (!now.isEmpty()) {
            g.renderItem(now, cx + 1, cy + 1);
            g.renderItemDecorations(font, now, cx + 1, cy + 1);
        } else if (diff == Diff.REMOVED && base != null) {
            // What was lost: the packet holds the empty now, the base holds what was here.
            g.renderItem(base, cx + 1, cy + 1);
            g.fill(cx + 1, cy + 1, cx + 17, cy + 17, 0xA03D1F22);
        } else if (cell.hint() != null) {
            Theme.text(g, font, cell.hint(), cx + 6, cy + 5, 0xFF3A404C);
        }

        g.pose().pushPose();
        // Raised along z so the count badge and selection outline paint over the item icon and its
        // decorations.
        g.pose().translate(0, 0, 200);
        if (diff == Diff.COUNT && base != null) {
            // now 5 and base 8 give a red "-3"; now 12 and base 8 give a green "+4".
            int delta = now.getCount() - base.getCount();
            String text = (delta > 0 ? "+" : "") + delta;
            int w = font.width(text) + 2;
            g.fill(cx - 2, cy - 4, cx - 2 + w, cy + 4, delta > 0 ? 0xFF4FD17A : 0xFFF05F5F);
            Theme.text(g, font, text, cx - 1, cy - 4, 0xFF000000);
        }
        if (selection.contains(cell.slot())) Theme.outline(g, cx - 1, cy - 1, 20, 20, 0xFF5AA9FF);
        g.pose().popPose();
    }

    enum Diff { SAME, ADDED, REMOVED, COUNT, REPLACED }

    /** What a slot's content change is worth saying about: nothing, gained, lost, the count moved, or a different item. */
    static Diff diff(ItemStack now, @Nullable ItemStack base) {
        if (base == null) return Diff.SAME;
        if (now.isEmpty() && base.isEmpty()) return Diff.SAME;
        if (base.isEmpty()) return Diff.ADDED;
        if (now.isEmpty()) return Diff.REMOVED;
        // Counts are compared only when item and components match; any other difference between
        // two non-empty stacks is REPLACED.
        if (ItemStack.isSameItemSameComponents(now, base)) return now.getCount() == base.getCount() ? Diff.SAME : Diff.COUNT;
        return Diff.REPLACED;
    }

    private void renderSelectedCard(GuiGraphics g, Font font, @Nullable Payloads.StateResponse s) {
        // For the ender chest the card goes 8 units below its last row (y+90); otherwise it sits
        // at y+156, below the hotbar row that ends at y+148.
        int cy = section == Section.ENDER_CHEST ? y + 36 + 3 * 18 + 8 : y + 156;
        int cx = x + 6;
        int cw = WIDTH - 12;
        Theme.box(g, cx, cy, cw, 46, 0xFF181B21, 0xFF2B3039);

        if (!selection.isEmpty() && s != null) {
            // The first slot in insertion order is the one described.
            int slot = selection.iterator().nextInt();
            ItemStack stack = s.items().getOrDefault(slot, ItemStack.EMPTY);
            if (!stack.isEmpty()) {
                g.renderItem(stack, cx + 4, cy + 4);
                Theme.text(g, font, stack.getHoverName(), cx + 24, cy + 5, cw - 28, 0xFF55FFFF);
            } else {
                Theme.text(g, font, Component.translatable("inventorybackups.ui.empty_slot"), cx + 24, cy + 5, cw - 28, 0xFF8B93A1);
            }
            Component where = slotName(slot);
            // -1 marks a slot with no recorded first-seen time; only positive times are printed,
            // and the tooltip shows 0 as "long ago".
            long since = s.since().getOrDefault(slot, -1L);
            Component sub = since > 0
                ? Component.translatable("inventorybackups.ui.slot_since", where, Formats.time(since))
                : where;
            Theme.text(g, font, sub, cx + 24, cy + 16, cw - 28, 0xFF5C6370);
            Component count = Component.translatable("inventorybackups.ui.selected", selection.size());
            Theme.text(g, font, count, cx + 4, cy + 32, cw - 8, 0xFF5AA9FF);
        } else {
            // Both hint texts share four lines: the second gets whatever the first, capped at two,
            // left over.
            int lines = Theme.wrapped(g, font, Component.translatable("inventorybackups.ui.select_hint"), cx + 4, cy + 4, cw - 8, 2, 0xFF5C6370);
            Theme.wrapped(g, font, Component.translatable("inventorybackups.ui.select_hint2"), cx + 4, cy + 4 + lines * 10, cw - 8, 4 - lines, 0xFF5C6370);
        }
    }

    /** Color key pinned to the panel bottom: one line when the panel is wide enough, two rows when not. */
    private void renderKey(GuiGraphics g, Font font) {
        // Each entry is a swatch color and a translation key for its label.
        Object[][] entries = {
            {0xFF4FD17A, "inventorybackups.ui.key.added"},
            {0xFFF05F5F, "inventorybackups.ui.key.removed"},
            {0xFFF2C14E, "inventorybackups.ui.key.count"},
        };
        int avail = WIDTH - 12;   // pane framing, same as the tab row
        int total = 0;
        // Each entry takes an 8-unit swatch and gap, its label, and 10 units before the next; the
        // last gap is subtracted in the fit test.
        for (Object[] e : entries) total += 8 + font.width(Component.translatable((String) e[1])) + 10;
        // When the entries don't fit on one line, the key starts a row higher and wraps onto a second one.
        boolean oneLine = total - 10 <= avail;
        int ky = oneLine ? bottom - 12 : bottom - 22;
        int kx = x + 6;
        for (Object[] e : entries) {
            Component label = Component.translatable((String) e[1]);
            int w = 8 + font.width(label);
            // An entry that would pass the right edge starts the next row at the left margin.
            if (kx + w > x + 6 + avail) {   // overflow wraps to the next line
                kx = x + 6;
                ky += 10;
            }
            g.fill(kx, ky + 1, kx + 6, ky + 7, (Integer) e[0]);
            // The label is clipped to whatever width is left on the current row.
            Theme.text(g, font, label, kx + 8, ky, avail - (kx - x - 6) - 8, 0xFF5C6370);
            kx += w + 10;
        }
    }

    private void tooltip(Cell cell, Payloads.StateResponse s, @Nullable Int2ObjectMap<ItemStack> base) {
        ItemStack now = s.items().getOrDefault(cell.slot(), ItemStack.EMPTY);
        ItemStack baseStack = base == null ? ItemStack.EMPTY : base.getOrDefault(cell.slot(), ItemStack.EMPTY);
        // With no base the fallback is EMPTY, so an empty slot then shows just its name.
        ItemStack shown = now.isEmpty() ? baseStack : now;   // an emptied slot explains itself by what used to be there
        List<Component> lines = new ArrayList<>();
        if (!shown.isEmpty()) {
            lines.addAll(Screen.getTooltipFromItem(screen.mc(), shown));
        } else {
            lines.add(slotName(cell.slot()));
        }
        if (ClientConfig.SLOT_HISTORY.get()) {
            // Blank line separating the item tooltip from the history section.
            lines.add(Component.literal(""));
            lines.add(slotName(cell.slot()).copy().withStyle(st -> st.withColor(0xFF5C6370)));
            if (now.isEmpty() && !baseStack.isEmpty()) {
                // A removed item is dated by the time of the backup entry being viewed.
                lines.add(Component.translatable("inventorybackups.ui.tooltip.removed", Formats.time(s.entry().time()))
                    .withStyle(st -> st.withColor(0xFFF05F5F)));
            } else if (!now.isEmpty()) {
                long since = s.since().getOrDefault(cell.slot(), -1L);
                if (since > 0) {
                    lines.add(Component.translatable("inventorybackups.ui.tooltip.since", Formats.time(since))
                        .withStyle(st -> st.withColor(0xFF4FD17A)));
                    // Looks up the backup entry recorded at the first-seen time to say where the
                    // item was picked up.
                    EntryRow origin = screen.model.entryAt(since);
                    // Where: dimension and position of the backup entry at the item's first-seen time.
                    if (origin != null && !origin.dimension().isEmpty()) {
                        lines.add(Component.translatable("inventorybackups.ui.tooltip.where",
                                Formats.place(origin.dimension(), origin.pos().getX(),
                                        origin.pos().getY(), origin.pos().getZ()))
                            .withStyle(st -> st.withColor(0xFF8B93A1)));
                    }
                    // That entry's detail text, when it has one.
                    if (origin != null && !origin.detail().isEmpty()) {
                        lines.add(Component.literal(origin.detail()).withStyle(st -> st.withColor(0xFF8B93A1)));
                    }
                } else if (since == 0) {
                    lines.add(Component.translatable("inventorybackups.ui.tooltip.long_ago")
                        .withStyle(st -> st.withColor(0xFF8B93A1)));
                }
                // Matches the COUNT case of diff(): same item and components, different counts.
                if (!baseStack.isEmpty() && ItemStack.isSameItemSameComponents(now, baseStack) && baseStack.getCount() != now.getCount()) {
                    lines.add(Component.translatable("inventorybackups.ui.tooltip.count", baseStack.getCount(), now.getCount())
                        .withStyle(st -> st.withColor(0xFFF2C14E)));
                }
            }
            lines.add(Component.translatable("inventorybackups.ui.tooltip.click")
                .withStyle(st -> st.withColor(0xFF5C6370)));
        }
        screen.showTooltip(lines, shown);
    }

    /** Display name for a slot, worked out from its index alone. */
    static Component slotName(int slot) {
        return switch (Slots.section(slot)) {
            case MAIN -> slot < 9
                ? Component.translatable("inventorybackups.ui.slot.hotbar", slot + 1)
                : Component.translatable("inventorybackups.ui.slot.main", slot - 8);
            case ARMOR -> Component.translatable("inventorybackups.ui.slot.armor." + (slot - 100));
            case OFFHAND -> Component.translatable("inventorybackups.ui.slot.offhand");
            case CURIOS, MOD -> ModSlotNames.name(slot);
            case ENDER_CHEST -> Component.translatable("inventorybackups.ui.slot.ender", slot - 2000 + 1);
            case UNKNOWN -> Component.literal(Integer.toString(slot));
        };
    }

    boolean mouseClicked(double mx, double my, int button) {
        // Every click inside the panel is consumed, even one on empty space.
        if (mx < x || mx >= x + WIDTH || my < y || my >= bottom) return false;
        Font font = screen.mc().font;
        Payloads.StateResponse state = screen.model.current();
        // Any click in the tab band is consumed; hitting a tab switches section, clears the
        // selection and resets the scroll.
        if (my >= y + 5 && my < y + 20) {
            for (Tab t : tabs(font, state)) {
                if (mx >= t.x() && mx < t.x() + t.w()) {
                    section = t.section();
                    selection.clear();
                    modScroll = 0;
                    break;
                }
            }
            return true;
        }
        List<Cell> cells = cells(state);
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            if (!visible(cell)) continue;
            if (mx >= cell.x() && mx < cell.x() + 18 && my >= cell.y() && my < cell.y() + 18) {
                // Right-click clears the whole selection.
                if (button == 1) {
                    selection.clear();
                } else if (Screen.hasShiftDown() && anchor != Integer.MIN_VALUE) {
                    selectRange(cells, anchor, cell.slot());
                } else if (!selection.remove(cell.slot())) {
                    selection.add(cell.slot());
                    anchor = cell.slot();
                }
                return true;
            }
        }
        return true;
    }

    /** Shift-click range: every cell between the anchor and the clicked one joins the selection. */
    private void selectRange(List<Cell> cells, int from, int to) {
        int a = -1, b = -1;
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).slot() == from) a = i;
            if (cells.get(i).slot() == to) b = i;
        }
        if (a < 0 || b < 0) return;
        for (int i = Math.min(a, b); i <= Math.max(a, b); i++) selection.add(cells.get(i).slot());
    }
}
