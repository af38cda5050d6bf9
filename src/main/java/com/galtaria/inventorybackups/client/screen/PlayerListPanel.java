/*
 * Shows the admin screen's sidebar: a search box, three filter tabs (all, online, died within the
 * last day) and a scrolling list of player rows with group headers. The list is rebuilt by
 * visible() on every render, click, scroll and step, so drawing and hit-testing share the same row
 * order and heights. Typing in the search box asks the screen to load players again, and the
 * screen hands the result back through setPlayers. layout() must run before any other call, since
 * it creates the search field and sets the list bounds that rendering, clicks and scrolling depend
 * on.
 */
package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.client.Formats;
import com.galtaria.inventorybackups.network.PlayerRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

final class PlayerListPanel {

    /**
     * Height of a player row; group headers use GROUP instead, so content height mixes both.
     */
    private static final int ROW = 22;
    private static final int GROUP = 13;
    /**
     * One day in milliseconds (86,400,000); a death newer than this counts for the died filter and
     * the skull mark.
     */
    private static final long RECENT_DEATH = 24L * 60 * 60 * 1000;

    private final AdminScreen screen;
    private EditBox field;

    private enum Filter { ALL, ONLINE, DIED }

    private List<PlayerRow> players = List.of();
    private Filter filter = Filter.ALL;
    private int scroll;
    private String lastQuery = "";
    private int top;
    private int bottom;

    PlayerListPanel(AdminScreen screen) {
        this.screen = screen;
    }

    void layout() {
        // The field is rebuilt on every layout, so the typed query is carried over from the old
        // instance.
        String was = field == null ? "" : field.getValue();
        field = new EditBox(screen.mc().font, 24, 32, 126, 9, Component.translatable("inventorybackups.ui.players.search"));
        field.setBordered(false);
        field.setMaxLength(32);
        field.setValue(was);
        field.setHint(Component.translatable("inventorybackups.ui.players.search")
                .withStyle(s -> s.withColor(-10722448)));
        field.setTextColor(-1644309);
        top = 68;
        // The list area ends above the screen's status bar; maxScroll and hit tests depend on both
        // bounds.
        bottom = screen.vh - AdminScreen.STATUS;
    }

    void setPlayers(List<PlayerRow> players) {
        this.players = players;
        // The new list may be shorter, so scroll is clamped to avoid leaving the view past the
        // end.
        this.scroll = Math.min(scroll, maxScroll());
    }

    boolean isEmpty() {
        return players.isEmpty();
    }

    boolean isTyping() {
        // Throws if layout() has not yet created the field.
        return field.isFocused();
    }

    @Nullable PlayerRow find(UUID uuid) {
        for (PlayerRow p : players) {
            if (p.uuid().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    /** The visible rows in display order, with each group's header spliced in ahead of it. */
    private List<Object> visible() {
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        boolean sawOnline = false;
        boolean sawOffline = false;
        for (PlayerRow p : players) {
            // A lastDeath of 0 or less means no recorded death and never counts as recent.
            boolean died = p.lastDeath() > 0 && now - p.lastDeath() < RECENT_DEATH;
            if (filter == Filter.ONLINE && !p.online()) continue;
            if (filter == Filter.DIED && !died) continue;
            // Each header is added only once, before the first online row and before the first
            // offline row, whatever order the rows arrive in.
            if (p.online() && !sawOnline) {
                out.add(Component.translatable("inventorybackups.ui.players.online"));
                sawOnline = true;
            } else if (!p.online() && !sawOffline) {
                out.add(Component.translatable("inventorybackups.ui.players.recent"));
                sawOffline = true;
            }
            out.add(p);
        }
        return out;
    }

    private int contentHeight() {
        int h = 0;
        for (Object o : visible()) {
            // For example, one header and three rows give 13 + 3 × 22 = 79.
            h += o instanceof PlayerRow ? ROW : GROUP;
        }
        return h;
    }

    private int maxScroll() {
        // If the content fits, e.g. 79 high in a 200-high area, the result is 0 and the list
        // cannot scroll.
        return Math.max(0, contentHeight() - (bottom - top));
    }

    void render(GuiGraphics g, int mx, int my) {
        int L = 0;
        int R = 155;
        int t = AdminScreen.TOP;
        g.fill(L, t, R, bottom, -15197407);
        Theme.vline(g, R, t, bottom - t, -13946823);

        Theme.box(g, L + 6, t + 6, 144, 16, -15855596,
                field.isFocused() ? -10835457 : -13222841);
        Theme.text(g, screen.mc().font, Component.literal("⌕"), L + 10, t + 10, -7629919);
        field.render(g, mx, my, 0);

        int cx = L + 6;
        int[] widths = filterWidths();
        for (Filter f : Filter.values()) {
            Component lab = filterLabel(f);
            int w = widths[f.ordinal()];
            boolean active = filter == f;
            boolean hover = mx >= cx && mx < cx + w && my >= t + 26 && my < t + 39;
            Theme.box(g, cx, t + 26, w, 13, active ? -14136717 : -14736597, active ? -10835457 : -13946823);
            Theme.text(g, screen.mc().font, lab, cx + 5, t + 29, w - 8, active ? -1644309 : (hover ? -1644309 : -7629919));
            if (hover && f == Filter.DIED) {
                screen.showTooltip(List.of(Component.translatable("inventorybackups.ui.players.filter.died.hint")),
                        ItemStack.EMPTY);
            }
            cx += w + 3;
        }

        // Rows are clipped to the list area, converted to window coordinates through sc().
        g.enableScissor(0, sc(top), sc(R), sc(bottom));
        int y = top - scroll;
        PlayerRow selected = screen.model.player;
        UUID sel = selected == null ? null : selected.uuid();
        long now = System.currentTimeMillis();
        for (Object o : visible()) {
            if (o instanceof Component header) {
                Theme.text(g, screen.mc().font, header, L + 8, y + 3, -10722448);
                y += GROUP;
                continue;
            }
            PlayerRow p = (PlayerRow) o;
            // Off-screen rows are not drawn, but y still advances so the rows after them keep
            // their positions.
            if (y + ROW < top || y > bottom) {
                y += ROW;
                continue;
            }
            boolean isSel = p.uuid().equals(sel);
            // The top and bottom bounds stop a half-clipped row from highlighting when the pointer
            // is over the search box or status bar.
            boolean hover = mx >= L && mx < R && my >= y && my < y + ROW && my >= top && my < bottom;
            if (isSel || hover) {
                g.fill(L, y, R, y + ROW, -14736597);
            }
            if (isSel) {
                g.fill(L, y, L + 2, y + ROW, -10835457);
            }
            face(g, p.uuid(), L + 8, y + 3);
            Theme.text(g, screen.mc().font, Component.literal(p.name()), L + 28, y + 3, 110, -1644309);
            Component sub = p.online()
                    ? Component.translatable("inventorybackups.ui.status.online")
                    : Component.translatable("inventorybackups.ui.seen", Formats.ago(p.lastSeen()));
            // Uses the same 24-hour test as visible(), so only rows the died filter would keep get
            // the skull.
            if (p.lastDeath() > 0 && now - p.lastDeath() < RECENT_DEATH) {
                sub = Component.translatable("inventorybackups.ui.died", sub, Formats.time(p.lastDeath()));
                Theme.text(g, screen.mc().font, Component.literal("☠"), R - 13, y + 3, -1024161);
            }
            Theme.text(g, screen.mc().font, sub, L + 28, y + 12, 120,
                    p.online() ? -11546246 : -10722448);
            y += ROW;
        }
        g.disableScissor();
    }

    private static Component filterLabel(Filter f) {
        return Component.translatable("inventorybackups.ui.players.filter." + f.name().toLowerCase(Locale.ROOT));
    }

    /** Filter-tab widths, shrunk together so they keep the gap between them and stay on the rail. */
    private int[] filterWidths() {
        Filter[] all = Filter.values();
        int[] w = new int[all.length];
        for (int i = 0; i < all.length; i++) {
            w[i] = screen.mc().font.width(filterLabel(all[i])) + 10;
        }
        // With three tabs, two 3-pixel gaps leave 144 − 6 = 138 pixels to share among them.
        return Theme.fit(w, 144 - 3 * (all.length - 1));
    }

    void face(GuiGraphics g, UUID uuid, int x, int y) {
        var conn = screen.mc().getConnection();
        PlayerInfo info = conn == null ? null : conn.getPlayerInfo(uuid);
        // Falls back to the default skin for the UUID when there is no connection or the player is
        // absent from the connection's player list.
        PlayerFaceRenderer.draw(g, info != null ? info.getSkin() : DefaultPlayerSkin.get(uuid), x, y, 16);
    }

    /** Scales a virtual coordinate to the window for scissoring. */
    private int sc(int virtual) {
        return Math.round(virtual * screen.scale);
    }

    boolean mouseClicked(double mx, double my, int button) {
        if (mx < AdminScreen.SIDEBAR) {
            int t = AdminScreen.TOP;
            // The box, not the text line, is what takes a click -- anywhere inside focuses it.
            if (my >= t + 6 && my < t + 6 + 16) {
                field.setFocused(true);
                field.mouseClicked(mx, my, button);
                return true;
            }
            // Any other click in the sidebar unfocuses the search box before it is handled.
            field.setFocused(false);
            if (my >= t + 26 && my < t + 26 + 13) {
                int cx = 6;
                int[] widths = filterWidths();
                for (Filter f : Filter.values()) {
                    int w = widths[f.ordinal()];
                    if (mx >= cx && mx < cx + w) {
                        filter = f;
                        scroll = 0;
                        return true;
                    }
                    cx += w + 3;
                }
                // A click in the gaps between tabs is still consumed, so it goes no further.
                return true;
            }
            if (my < top || my >= bottom) {
                return false;
            }
            int y = top - scroll;
            // Walks rows with the same heights and scroll offset as render, so the row hit matches
            // the row drawn; clicks on headers fall through.
            for (Object o : visible()) {
                int h = o instanceof PlayerRow ? ROW : GROUP;
                if (o instanceof PlayerRow p && my >= y && my < y + h) {
                    screen.selectPlayer(p, Long.MIN_VALUE);
                    return true;
                }
                y += h;
            }
            return true;
        }
        field.setFocused(false);
        return false;
    }

    boolean mouseScrolled(double mx, double my, double amount) {
        if (mx >= AdminScreen.SIDEBAR || my < top) {
            return false;
        }
        // One wheel notch moves one row height; a positive amount scrolls up. For example, scroll
        // 30 and amount 1 give 8, and amount −1 gives 52 before clamping.
        scroll = (int) Math.max(0, Math.min(maxScroll(), scroll - amount * ROW));
        return true;
    }

    void step(int dir) {
        List<PlayerRow> shown = new ArrayList<>();
        for (Object o : visible()) {
            if (o instanceof PlayerRow p) {
                shown.add(p);
            }
        }
        if (shown.isEmpty()) {
            return;
        }
        // find returns the matching row from the current list. If the selection is hidden by the
        // filter, i is −1, and either direction then lands on index 0.
        int i = screen.model.player == null ? -1 : shown.indexOf(find(screen.model.player.uuid()));
        // Clamped, so stepping past either end keeps the end row and selects nothing new.
        int next = Math.max(0, Math.min(shown.size() - 1, i + dir));
        if (next != i) {
            screen.selectPlayer(shown.get(next), Long.MIN_VALUE);
        }
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!field.isFocused()) {
            return false;
        }
        // Escape and Enter only drop the field's focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) {
            field.setFocused(false);
            return true;
        }
        // Every key reaches the field while it has focus, and the query is checked again
        // afterwards because keys such as Backspace change the text.
        boolean handled = field.keyPressed(keyCode, scanCode, modifiers);
        refilter();
        // While the field has focus, keys it does not handle are still reported as consumed to the
        // caller.
        return handled || keyCode != GLFW.GLFW_KEY_ESCAPE;
    }

    boolean charTyped(char chr, int modifiers) {
        if (!field.isFocused()) {
            return false;
        }
        boolean handled = field.charTyped(chr, modifiers);
        // Each typed character may change the query, so the list is checked again here as well.
        refilter();
        return handled;
    }

    /** Asks the screen to load matching players, only when the trimmed query changed. */
    private void refilter() {
        // Trimming means that adding or removing only surrounding spaces, as in "ab" to "ab ",
        // does not trigger a reload.
        String query = field.getValue().trim();
        if (!query.equals(lastQuery)) {
            lastQuery = query;
            // Scroll goes back to the top because the reloaded list starts over.
            scroll = 0;
            screen.loadPlayers(query);
        }
    }
}
