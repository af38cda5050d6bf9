/*
 * Draws the admin screen's right-hand panel and handles its input. The top part lists the slots
 * whose stacks differ between the current state and the comparison base chosen in `screen.model`.
 * Below that come the selected entry's context lines, with links for snapshot, undo and teleport,
 * and then four restore buttons. `layout()` sets the bounds and builds the buttons, so it must run
 * before `render` or the mouse handlers. `render` clears and rebuilds the link buttons on every
 * frame, so `mouseClicked` hits links where the last frame drew them. Each button or link either
 * opens a confirm dialog through `screen.confirmAction` or calls `screen.sendAction` directly.
 */
package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.backup.Slots;
import com.galtaria.inventorybackups.client.Formats;
import com.galtaria.inventorybackups.client.ModSlotNames;
import com.galtaria.inventorybackups.network.EntryRow;
import com.galtaria.inventorybackups.network.Payloads;
import com.galtaria.inventorybackups.storage.Trigger;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Right-hand panel of the admin screen: the slots that changed against the chosen base, the selected entry's
 * context lines and links, and the restore actions.
 */
final class DetailsPanel {

    /**
     * Height of one change row, and also the distance one wheel notch scrolls the list.
     */
    private static final int ROW = 18;
    /**
     * Vertical step from one context line to the next.
     */
    private static final int LINE = 11;

    private final AdminScreen screen;
    private int x;
    private int y;
    private int w;
    private int bottom;
    /**
     * Pixel offset of the change list. Both `render` and `mouseScrolled` clamp it to `maxScroll`.
     */
    private int changesScroll;

    /**
     * The four restore buttons. `render` reads them by index (0 all, 1 selected, 2 copy, 3 live),
     * so their order here is fixed.
     */
    private final List<UiButton> actions = new ArrayList<>();
    /**
     * Refilled by `renderEntry` on every frame, because which links show depends on permissions,
     * the player and the selected entry.
     */
    private final List<UiButton> links = new ArrayList<>();

    DetailsPanel(AdminScreen screen) {
        this.screen = screen;
    }

    /**
     * Places the panel at a fixed virtual left edge and top. Its width and bottom follow the
     * screen's virtual size, less the status bar.
     */
    void layout() {
        this.x = 346;
        this.y = 114;
        this.w = screen.vw - x;
        this.bottom = screen.vh - AdminScreen.STATUS;

        actions.clear();
        // Button width is the panel width minus 12 px of side margin and 9 px for three 3-px gaps,
        // split four ways. For example, w = 300 gives aw = 279 / 4 = 69.
        int aw = (w - 12 - 9) / 4;
        int ay = bottom - 22;
        actions.add(new UiButton(x + 6, ay, aw, 16,
                Component.translatable("inventorybackups.ui.action.restore_all"), UiButton.Style.PRIMARY,
                this::restoreAll));
        // The count starts at 0; `render` rewrites this label on every frame with the current
        // selection size.
        actions.add(new UiButton(x + 6 + (aw + 3), ay, aw, 16,
                Component.translatable("inventorybackups.ui.action.restore_selected", 0), UiButton.Style.NORMAL,
                this::restoreSelected));
        actions.add(new UiButton(x + 6 + 2 * (aw + 3), ay, aw, 16,
                Component.translatable("inventorybackups.ui.action.copy"), UiButton.Style.NORMAL, this::giveCopy));
        actions.add(new UiButton(x + 6 + 3 * (aw + 3), ay, aw, 16,
                Component.translatable("inventorybackups.ui.action.live"), UiButton.Style.NORMAL, this::liveEdit));

        links.clear();
    }

    /** Steps the comparison base: previous, then pin A, then pin B, skipping pins that are not set. */
    void cycleBase() {
        TimelineModel model = screen.model;
        // Example: with only pin B set, PREVIOUS steps to B and B steps back to PREVIOUS. From A,
        // an unset pin B falls back to PREVIOUS.
        TimelineModel.Base next = switch (model.base) {
            case PREVIOUS -> model.pinA != null ? TimelineModel.Base.A
                    : model.pinB != null ? TimelineModel.Base.B : TimelineModel.Base.PREVIOUS;
            case A -> model.pinB != null ? TimelineModel.Base.B : TimelineModel.Base.PREVIOUS;
            case B -> TimelineModel.Base.PREVIOUS;
        };
        model.base = next;
        screen.requestState();
    }

    /**
     * The entry block takes 95 px above a 28 px strip that holds the action buttons. The change
     * list ends 6 px above the entry block.
     */
    private int entryTop() {
        return bottom - 28 - 95;
    }

    void render(GuiGraphics g, int mx, int my) {
        var font = screen.mc().font;
        var state = screen.model.current();

        int sx = x + 6;
        int sw = w - 12;
        Theme.text(g, font, Component.translatable("inventorybackups.ui.changed"), sx, y + 6, -7629919);
        renderBaseToggle(g, font, sx + sw, y + 6, mx, my);
        Theme.hline(g, sx, y + 17, sw, -13946823);
        int listTop = y + 18;
        int listBottom = entryTop() - 6;

        List<Change> changes = changes(state);
        // Kept within the current list, which may be shorter than the one that was scrolled.
        changesScroll = Math.min(changesScroll, maxScroll(changes.size()));
        // The scissor rectangle is in real pixels, so the panel's virtual coordinates go through
        // `sc` first.
        g.enableScissor(sc(sx), sc(listTop), sc(sx + sw), sc(listBottom));
        int ry = listTop - changesScroll;
        Change hovered = null;
        for (Change change : changes) {
            // Only rows that overlap the visible list are drawn. `ry` still advances for every
            // change, so row positions stay tied to the scroll offset.
            if (ry + ROW > listTop && ry < listBottom) {
                renderChange(g, font, change, sx, ry, sw);
                // The hover test clamps the row to the list bounds, so a row cut off by the
                // scissor responds only where it can be seen.
                if (mx >= sx && mx < sx + sw
                        && my >= Math.max(ry, listTop) && my < Math.min(ry + ROW, listBottom)) {
                    hovered = change;
                }
            }
            ry += ROW;
        }
        // `changes` returns an empty list while the base items are null, so an empty list shows
        // "loading" in that case and "nothing changed" otherwise.
        if (state != null && changes.isEmpty()) {
            Theme.text(g, font,
                    Component.translatable(screen.model.baseItems() == null ? "inventorybackups.ui.loading"
                            : "inventorybackups.ui.nothing_changed"),
                    sx + 2, listTop + 5, sw - 4, -10722448);
        }
        g.disableScissor();

        // Hovering a change row shows the item tooltip of the current stack, or of the removed one.
        if (hovered != null) {
            ItemStack stack = hovered.now().isEmpty() ? hovered.before() : hovered.now();
            List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(screen.mc(), stack));
            screen.showTooltip(lines, stack);
        }

        renderEntry(g, font, sx, entryTop(), sw, mx, my);

        actions.get(1).label = Component.translatable("inventorybackups.ui.action.restore_selected",
                screen.inventoryPanel().selection.size());
        // Also false when no player is loaded; it only picks the offline tooltip.
        boolean online = screen.model.player != null && screen.model.player.online();
        boolean hasState = state != null;
        // Restore all needs permission and a state. Restore selected and copy also need a
        // non-empty selection. Live edit needs edit permission and a loaded player.
        actions.get(0).enabled = screen.canRestore() && hasState;
        actions.get(1).enabled = screen.canRestore() && hasState && !screen.inventoryPanel().selection.isEmpty();
        actions.get(2).enabled = screen.canRestore() && hasState && !screen.inventoryPanel().selection.isEmpty();
        actions.get(3).enabled = screen.canEdit() && screen.model.player != null;
        for (UiButton action : actions) {
            action.render(g, font, mx, my);
            if (!action.enabled && action.contains(mx, my)) {
                screen.showTooltip(
                        List.of(Component.translatable("inventorybackups.ui.action.unavailable")), ItemStack.EMPTY);
            } else if (action.enabled && !online && action != actions.get(2) && action.contains(mx, my)) {
                screen.showTooltip(
                        List.of(Component.translatable("inventorybackups.ui.offline_target")), ItemStack.EMPTY);
            }
        }
    }

    /**
     * Draws right to left from `right`: B, a separator, A, a separator, the previous label, then
     * "vs" 3 px further left. This matches the click area that `mouseClicked` gives to the right
     * half of the header row.
     */
    private void renderBaseToggle(GuiGraphics g, Font font, int right, int ty,
            int mx, int my) {
        TimelineModel model = screen.model;
        Component[] labels = {Component.translatable("inventorybackups.ui.base.previous"),
                Component.literal("A"), Component.literal("B")};
        // Highlighting pairs `labels[i]` with `bases[i]`, so the label order must follow the order
        // of `Base.values()`.
        TimelineModel.Base[] bases = TimelineModel.Base.values();
        int tx = right;
        for (int i = labels.length - 1; i >= 0; i--) {
            // "Previous" is always available; A and B are drawn dimmed while their pin is unset.
            boolean available = i == 0 || (i == 1 ? model.pinA != null : model.pinB != null);
            int lw = font.width(labels[i]);
            tx -= lw;
            int color = model.base == bases[i] ? -10835457
                    : available ? -7629919 : -10722448;
            Theme.text(g, font, labels[i], tx, ty, color);
            if (i > 0) {
                tx -= font.width(" · ");
                Theme.text(g, font, " · ", tx, ty, -10722448);
            }
        }
        Component vs = Component.translatable("inventorybackups.ui.base.vs");
        tx -= font.width(vs) + 3;
        Theme.text(g, font, vs, tx, ty, -10722448);
    }

    /**
     * One changed slot. Either stack may be empty when the slot was filled or emptied.
     */
    private record Change(int slot, ItemStack now, ItemStack before) {}

    private List<Change> changes(Payloads.StateResponse state) {
        List<Change> changes = new ArrayList<>();
        var base = screen.model.baseItems();
        if (state == null || base == null) {
            return changes;
        }
        // The slot keys of both maps are merged, so a slot present on only one side is still
        // compared. The missing side reads as `ItemStack.EMPTY`.
        IntOpenHashSet slots = new IntOpenHashSet(state.items().keySet());
        slots.addAll(base.keySet());
        var sorted = new IntArrayList(slots);
        // Slots sort by `order` rank. When two slots share a rank and both count as extra under
        // `Slots.isExtra`, `ModSlotNames.ORDER` breaks the tie; otherwise equal ranks compare as
        // 0.
        sorted.sort((a, b) -> {
            int order = Integer.compare(order(a), order(b));
            return order != 0 || !Slots.isExtra(a) || !Slots.isExtra(b) ? order
                    : ModSlotNames.ORDER.compare(a, b);
        });
        for (int slot : sorted) {
            ItemStack now = state.items().getOrDefault(slot, ItemStack.EMPTY);
            ItemStack before = base.getOrDefault(slot, ItemStack.EMPTY);
            // Only slots whose diff is not SAME become rows.
            if (InventoryPanel.diff(now, before) != InventoryPanel.Diff.SAME) {
                changes.add(new Change(slot, now, before));
            }
        }
        return changes;
    }

    /**
     * Gives a sort key per section band. Main slots use their index, armor is offset by 100, ender
     * chest by 3000, and offhand, curios/mod and unknown slots get flat ranks of 300, 1000 and
     * 10000.
     */
    private static int order(int slot) {
        return switch (Slots.section(slot)) {
            case MAIN -> slot;
            case ARMOR -> 100 + slot;
            case OFFHAND -> 300;
            case CURIOS, MOD -> 1000;
            case ENDER_CHEST -> 3000 + slot;
            case UNKNOWN -> 10000;
        };
    }

    private void renderChange(GuiGraphics g, Font font, Change change,
            int rx, int ry, int rw) {
        // A divider sits on the last pixel line of the row.
        Theme.hline(g, rx, ry + ROW - 1, rw, -14933977);
        // The icon is the current stack, or the removed one when the slot is now empty.
        ItemStack shown = change.now().isEmpty() ? change.before() : change.now();
        g.renderItem(shown, rx + 1, ry + 1);

        InventoryPanel.Diff diff = InventoryPanel.diff(change.now(), change.before());
        MutableComponent text = switch (diff) {
            case COUNT -> {
                // Example: a stack going from 16 to 10 shows "-6 name (16 → 10)". A "+" is added
                // only for positive deltas, since negative numbers already carry their minus.
                int delta = change.now().getCount() - change.before().getCount();
                int deltaColor = delta > 0 ? -11546246 : -1024161;
                yield (Component.literal((delta > 0 ? "+" : "") + delta + " ")
                        .withStyle(style -> style.withColor(deltaColor))
                        .append(shown.getHoverName().copy()
                                .withStyle(style -> style.withColor(-1644309)))
                        .append(Component.literal(
                                        " (" + change.before().getCount() + " → " + change.now().getCount() + ")")
                                .withStyle(style -> style.withColor(-10722448))));
            }
            case REMOVED -> (Component.literal("-" + change.before().getCount() + " ")
                    .withStyle(style -> style.withColor(-1024161))
                    .append(change.before().getHoverName().copy()
                            .withStyle(style -> style.withColor(-1644309))));
            case REPLACED -> (Component.literal("+" + change.now().getCount() + " ")
                    .withStyle(style -> style.withColor(-11546246))
                    .append(change.now().getHoverName().copy()
                            .withStyle(style -> style.withColor(-1644309)))
                    .append(Component.translatable("inventorybackups.ui.replaced", change.before().getHoverName())
                            .withStyle(style -> style.withColor(-10722448))));
            // Any other non-SAME diff kind shows the current count with a plus and the current
            // name.
            default -> (Component.literal("+" + change.now().getCount() + " ")
                    .withStyle(style -> style.withColor(-11546246))
                    .append(change.now().getHoverName().copy()
                            .withStyle(style -> style.withColor(-1644309))));
        };
        // The slot name right-aligned, the change text clipped so a long item name never runs into it.
        Component where = InventoryPanel.slotName(change.slot());
        // The slot name is capped at half of the text area. Example: rw = 200 leaves 174 px,
        // capped at 87. A 60 px slot name then leaves 200 - 26 - 60 - 6 = 108 px for the change
        // text.
        int whereWidth = Math.min(font.width(where), (rw - 26) / 2);
        Theme.text(g, font, text, rx + 20, ry + 5, rw - 26 - whereWidth - 6, -1644309);
        Theme.text(g, font, where, rx + rw - whereWidth, ry + 5, whereWidth, -10722448);
    }

    /**
     * The header and links are drawn even when no entry is selected. Only the context lines need a
     * selected row.
     */
    private void renderEntry(GuiGraphics g, Font font,
            int ex, int ey, int ew, int mx, int my) {
        EntryRow row = screen.model.selected();
        Theme.text(g, font, Component.translatable("inventorybackups.ui.entry"), ex, ey + 2, -7629919);
        Theme.hline(g, ex, ey + 13, ew, -13946823);

        links.clear();
        int right = ex + ew;
        // Links are placed right to left: snapshot first, at the panel edge, then undo to its
        // left. Snapshot needs view permission and an online player; undo needs restore permission
        // and a loaded player.
        if (screen.canView() && screen.model.player != null && screen.model.player.online()) {
            right = link(g, font, right, ey + 2,
                    Component.translatable("inventorybackups.ui.action.snapshot"), mx, my,
                    () -> screen.sendAction(Payloads.Action.SNAPSHOT, new int[0]));
        }
        if (screen.canRestore() && screen.model.player != null) {
            link(g, font, right, ey + 2, Component.translatable("inventorybackups.ui.action.undo"),
                    mx, my, this::undo);
        }
        if (row == null) {
            return;
        }

        int ly = ey + 18;
        // One shared label width keeps every value in a single column, whichever lines are shown.
        int labelWidth = labelWidth(font);
        ly = contextLine(g, font, ex, ly, labelWidth, ew,
                Component.translatable("inventorybackups.ui.ctx.trigger"),
                Component.literal("■ ").append(Component.translatable("inventorybackups.trigger." + row.trigger().key()))
                        .withStyle(style -> style.withColor(Theme.color(row.trigger()))));
        ly = contextLine(g, font, ex, ly, labelWidth, ew, Component.translatable("inventorybackups.ui.ctx.time"),
                Component.literal(Formats.full(row.time()) + " ").append(
                        Component.literal("(").append(Formats.ago(row.time())).append(")")
                                .withStyle(style -> style.withColor(-10722448))));

        // The place line is shown only when a dimension is recorded. `ly` is advanced by hand
        // below, because the teleport link shares this line.
        if (!row.dimension().isEmpty()) {
            Component place = Component.literal(
                    Formats.place(row.dimension(), row.pos().getX(), row.pos().getY(), row.pos().getZ()));
            contextLine(g, font, ex, ly, labelWidth, ew,
                    Component.translatable("inventorybackups.ui.ctx.where"), place);
            // Teleport sits directly after the coordinates it acts on, not all the way out at the panel edge.
            if (screen.canEdit()) {
                // The link starts 6 px after the coordinates. Its right edge is clamped to
                // `right`, so a long place text pushes it no further than the snapshot link's left
                // edge.
                int px = ex + labelWidth + font.width(place) + 6;
                link(g, font, Math.min(px + font.width(Component.translatable("inventorybackups.ui.action.teleport")),
                                right), ly, Component.translatable("inventorybackups.ui.action.teleport"), mx, my,
                        () -> screen.sendAction(Payloads.Action.TELEPORT, new int[0]));
            }
            ly += LINE;
        }
        if (!row.detail().isEmpty()) {
            // The detail's label depends on the trigger; triggers without their own label get a
            // generic note label.
            Component label = Component.translatable(switch (row.trigger()) {
                case DEATH -> "inventorybackups.ui.ctx.cause";
                case CONTAINER -> "inventorybackups.ui.ctx.container";
                case RESTORE -> "inventorybackups.ui.ctx.restored";
                default -> "inventorybackups.ui.ctx.note";
            });
            // A restore's detail is the timestamp it brought back; a container's detail gets the container's
            // coordinates appended.
            Component value = Component.literal(row.detail());
            if (row.trigger() == Trigger.RESTORE) {
                try {
                    // A detail that parses as a long is shown as a full timestamp; otherwise the
                    // raw text stays.
                    value = Component.literal(Formats.full(Long.parseLong(row.detail())));
                } catch (NumberFormatException ignored) {
                    // not a timestamp: the raw detail is shown
                }
            } else if (row.trigger() == Trigger.CONTAINER
                    && row.containerPos() != null) {
                // Coordinates are appended only when the entry carries a container position.
                value = Component.literal(row.detail() + " " + row.containerPos().getX() + " "
                        + row.containerPos().getY() + " " + row.containerPos().getZ());
            }
            ly = contextLine(g, font, ex, ly, labelWidth, ew, label, value);
        }
        // The admin line appears only when an actor is recorded.
        if (!row.actor().isEmpty()) {
            ly = contextLine(g, font, ex, ly, labelWidth, ew,
                    Component.translatable("inventorybackups.ui.ctx.admin"), Component.literal(row.actor()));
        }
        contextLine(g, font, ex, ly, labelWidth, ew, Component.translatable("inventorybackups.ui.ctx.changed"),
                Component.translatable("inventorybackups.entry.changed", row.changed()));
    }

    /**
     * Measures every context label that `renderEntry` can show, not only the current ones, and
     * adds an 8 px gap.
     */
    private static int labelWidth(Font font) {
        int width = 0;
        for (String key : List.of("trigger", "time", "where", "cause", "container", "restored", "note", "admin",
                "changed")) {
            width = Math.max(width, font.width(Component.translatable("inventorybackups.ui.ctx." + key)));
        }
        return width + 8;
    }

    /**
     * The value is clipped to the width left after the label column. Returns the y of the next
     * line.
     */
    private int contextLine(GuiGraphics g, Font font, int lx, int ly,
            int labelWidth, int width, Component label, Component value) {
        Theme.text(g, font, label, lx, ly, -10722448);
        Theme.text(g, font, value, lx + labelWidth, ly, width - labelWidth, -1644309);
        return ly + LINE;
    }

    /**
     * Right-aligns the label at `right`. The hit box starts 1 px above the text and is 10 px tall,
     * matching the hover test. The link is registered in `links` for `mouseClicked`, and the
     * returned value is the right edge for a next link, 8 px further left.
     */
    private int link(GuiGraphics g, Font font, int right, int ly,
            Component label, int mx, int my, Runnable action) {
        int lw = font.width(label);
        int lx = right - lw;
        boolean hover = mx >= lx && mx < right && my >= ly - 1 && my < ly + 9;
        Theme.text(g, font, label, lx, ly, hover ? -1644309 : -10835457);
        links.add(new UiButton(lx, ly - 1, lw, 10, label, UiButton.Style.GHOST, action));
        return lx - 8;
    }

    /**
     * Converts virtual coordinates to real pixels using the screen's scale, rounded to the nearest
     * pixel.
     */
    private int sc(int virtual) {
        return Math.round(virtual * screen.scale);
    }

    /**
     * Outside the panel this returns false. Inside it always returns true, so a click that hits
     * nothing is still consumed. Buttons are tried before links.
     */
    boolean mouseClicked(double mx, double my, int button) {
        if (mx < x || my < y || my >= bottom) {
            return false;
        }
        for (UiButton action : actions) {
            if (action.click(mx, my)) {
                return true;
            }
        }
        for (UiButton link : links) {
            if (link.click(mx, my)) {
                return true;
            }
        }
        // A click on the right half of the header row cycles the base, which covers the toggle
        // text drawn there.
        if (my >= y + 4 && my < y + 16 && mx > x + w / 2) {
            cycleBase();
            return true;
        }
        return true;
    }

    /**
     * Scrolling only works over the part of the panel above the entry block. The change list is
     * rebuilt here to get the current maximum.
     */
    boolean mouseScrolled(double mx, double my, double amount) {
        if (mx < x || my < y || my >= entryTop()) {
            return false;
        }
        // One wheel notch moves one full row.
        int max = maxScroll(changes(screen.model.current()).size());
        // A positive `amount` scrolls up. Example: offset 40 and `amount` 1 give 40 - 18 = 22,
        // clamped to [0, max].
        changesScroll = (int) Math.max(0, Math.min(max, changesScroll - amount * ROW));
        return true;
    }

    private int maxScroll(int changes) {
        // Scrolling stops once the last change row touches the bottom of the list: total row
        // height minus the visible list height, never below 0. For example, 10 changes take 180
        // px; with a 100 px list the scroll ranges from 0 to 80.
        return Math.max(0, changes * ROW - (entryTop() - 6 - y - 18));
    }

    /**
     * Empty when no player is loaded. Used as the player name in dialog text.
     */
    private String who() {
        return screen.model.player == null ? "" : screen.model.player.name();
    }

    /**
     * The selected entry's full time, or empty when nothing is selected.
     */
    private String when() {
        EntryRow row = screen.model.selected();
        return row == null ? "" : Formats.full(row.time());
    }

    /**
     * Offers inventory, ender chest (only when `screen.enderChest()` is true) and both, besides
     * cancel. The body also names the local user in a "recorded" line.
     */
    private void restoreAll() {
        List<ConfirmDialog.Choice> choices = new ArrayList<>();
        choices.add(new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.cancel"),
                UiButton.Style.GHOST, () -> {
                }));
        choices.add(new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.inventory"),
                UiButton.Style.NORMAL,
                () -> screen.sendAction(Payloads.Action.RESTORE_INVENTORY, new int[0])));
        if (screen.enderChest()) {
            choices.add(new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.ender_chest"),
                    UiButton.Style.NORMAL,
                    () -> screen.sendAction(Payloads.Action.RESTORE_ENDER_CHEST, new int[0])));
        }
        choices.add(new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.both"),
                UiButton.Style.PRIMARY, () -> screen.sendAction(Payloads.Action.RESTORE_ALL, new int[0])));
        screen.confirmAction(Component.translatable("inventorybackups.ui.confirm.restore_all.title"),
                withOfflineNote(List.of(Component.translatable("inventorybackups.ui.confirm.restore_all",
                                who(), when()),
                        Component.translatable("inventorybackups.ui.confirm.recorded",
                                screen.mc().getUser().getName()))),
                choices);
    }

    private void restoreSelected() {
        // The slots are read once, when the dialog opens. The confirm action sends this same array
        // even if the selection changes while the dialog is open.
        int[] slots = screen.inventoryPanel().selectedSlots();
        screen.confirmAction(
                Component.translatable("inventorybackups.ui.confirm.restore_selected.title", slots.length),
                withOfflineNote(List.of(Component.translatable("inventorybackups.ui.confirm.restore_selected",
                                slots.length, who(), when()),
                        Component.translatable("inventorybackups.ui.confirm.recorded",
                                screen.mc().getUser().getName()))),
                List.of(cancel(),
                        new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.restore"),
                                UiButton.Style.PRIMARY,
                                () -> screen.sendAction(Payloads.Action.RESTORE_SLOTS, slots))));
    }

    /**
     * No offline note is added here, which matches `render` showing no offline tooltip for the
     * copy button.
     */
    private void giveCopy() {
        int[] slots = screen.inventoryPanel().selectedSlots();
        screen.confirmAction(Component.translatable("inventorybackups.ui.confirm.copy.title"),
                List.of(Component.translatable("inventorybackups.ui.confirm.copy", slots.length, who(), when())),
                List.of(cancel(),
                        new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.action.copy"),
                                UiButton.Style.PRIMARY,
                                () -> screen.sendAction(Payloads.Action.GIVE_COPY, slots))));
    }

    private void liveEdit() {
        // The target is chosen from the inventory panel's section at click time and stays fixed
        // for the dialog.
        boolean ender = screen.inventoryPanel().section
                == InventoryPanel.Section.ENDER_CHEST;
        screen.confirmAction(Component.translatable("inventorybackups.ui.confirm.live.title"),
                withOfflineNote(List.of(Component.translatable(
                        ender ? "inventorybackups.ui.confirm.live_ender" : "inventorybackups.ui.confirm.live",
                        who()))),
                List.of(cancel(),
                        new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.action.live"),
                                UiButton.Style.PRIMARY,
                                () -> screen.sendAction(ender
                                        ? Payloads.Action.LIVE_ENDER_CHEST
                                        : Payloads.Action.LIVE_INVENTORY, new int[0]))));
    }

    /**
     * Confirmed through a DANGER-styled choice. The dialog text gets the offline note when it
     * applies.
     */
    private void undo() {
        screen.confirmAction(Component.translatable("inventorybackups.ui.confirm.undo.title"),
                withOfflineNote(List.of(Component.translatable("inventorybackups.ui.confirm.undo", who()))),
                List.of(cancel(),
                        new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.action.undo"),
                                UiButton.Style.DANGER,
                                () -> screen.sendAction(Payloads.Action.UNDO, new int[0]))));
    }

    /**
     * Returns `body` unchanged unless a player is loaded and offline. Otherwise it copies into a
     * new list before appending, since callers pass lists from `List.of`, which cannot be changed.
     */
    private List<Component> withOfflineNote(List<Component> body) {
        if (screen.model.player == null || screen.model.player.online()) {
            return body;
        }
        List<Component> lines = new ArrayList<>(body);
        lines.add(Component.translatable("inventorybackups.ui.confirm.offline", who()));
        return lines;
    }

    /**
     * A cancel choice whose action does nothing.
     */
    private static ConfirmDialog.Choice cancel() {
        return new ConfirmDialog.Choice(Component.translatable("inventorybackups.ui.cancel"),
                UiButton.Style.GHOST, () -> {
                });
    }
}
