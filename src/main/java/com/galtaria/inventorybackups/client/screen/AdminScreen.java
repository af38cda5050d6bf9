/*
 * Client admin screen for browsing a player's inventory backups over time. It draws at a virtual
 * resolution of at least 640x360, lays out the player list, timeline, inventory, details and
 * search panels, and routes mouse and keyboard input to them. Data arrives through
 * ClientSession.send callbacks that fill the shared TimelineModel along one chain: loadPlayers
 * picks a player, selectPlayer sets the window, loadTimeline fetches entries, and requestState
 * with fetchState fetches snapshots one request at a time. tick drives playback and a delayed
 * reload after successful actions. An open ConfirmDialog takes all input and freezes hover on the
 * backdrop.
 */
package com.galtaria.inventorybackups.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.galtaria.inventorybackups.client.ClientConfig;
import com.galtaria.inventorybackups.client.ClientSession;
import com.galtaria.inventorybackups.client.Formats;
import com.galtaria.inventorybackups.client.KeyBindings;
import com.galtaria.inventorybackups.network.EntryRow;
import com.galtaria.inventorybackups.network.Payloads;
import com.galtaria.inventorybackups.network.PlayerRow;
import com.galtaria.inventorybackups.permission.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public final class AdminScreen extends Screen {

    /**
     * Minimum virtual canvas size; init picks a scale so that vw and vh never fall below these.
     */
    static final int MIN_WIDTH = 640;
    static final int MIN_HEIGHT = 360;
    /**
     * Top bar height, status bar height and player sidebar width, in virtual pixels. The close
     * button is a TOP by TOP square at the right edge, and both rendering and click hit tests use
     * these values.
     */
    static final int TOP = 22;
    static final int STATUS = 14;
    static final int SIDEBAR = 156;
    /**
     * Toast lifetime in milliseconds, measured against Util.getMillis.
     */
    private static final long TOAST_MILLIS = 4000L;

    enum Tab {TIMELINE, SEARCH}

    private Payloads.Hello hello;

    /**
     * Shared with the panels. selectPlayer resets it, and request callbacks write entries and
     * cached states into it.
     */
    final TimelineModel model = new TimelineModel();
    Tab tab = Tab.TIMELINE;

    /** Virtual resolution: {@code width/scale} is at least {@link #MIN_WIDTH}. */
    float scale = 1f;
    /**
     * Virtual canvas size that every layout and hit test uses; init computes it.
     */
    int vw, vh;

    private final PlayerListPanel players = new PlayerListPanel(this);
    private final TimelinePanel timeline = new TimelinePanel(this);
    private final InventoryPanel inventory = new InventoryPanel(this);
    private final DetailsPanel details = new DetailsPanel(this);
    private final SearchPanel search = new SearchPanel(this);

    @Nullable
    private ConfirmDialog dialog;
    private final List<Toast> toasts = new ArrayList<>();
    @Nullable
    private TooltipRequest tooltip;

    /**
     * Id returned by the latest timeline send; responses carrying any other id are dropped as
     * superseded.
     */
    private int timelineRequest;
    /**
     * Allows only one state request at a time. A request made meanwhile overwrites pendingState,
     * so only the most recent queued time survives; Long.MIN_VALUE means nothing is queued.
     */
    private boolean stateInFlight;
    private long pendingState = Long.MIN_VALUE;
    /**
     * Util.getMillis deadline for reloading after a successful action; 0 means none is scheduled.
     */
    private long refreshAt;
    private boolean playing;
    /**
     * Util.getMillis time at which playback next advances one entry.
     */
    private long nextPlayStep;
    /** Set when a player is selected without a target time; cleared after the first fit pass. */
    private boolean fitPending;

    private record Toast(Component message, boolean ok, long until) {}

    record TooltipRequest(List<Component> lines, ItemStack stack) {}

    public AdminScreen(Payloads.Hello hello) {
        super(Component.translatable("inventorybackups.ui.title"));
        this.hello = hello;
    }

    public void updatePermissions(Payloads.Hello newHello) {
        this.hello = newHello;
    }

    /**
     * Takes an index into Permissions.ALL; the canX helpers below turn a permission node into that
     * index.
     */
    boolean can(int permission) {
        return hello.can(permission);
    }

    boolean canView() {
        return can(Permissions.ALL.indexOf(Permissions.VIEW));
    }

    boolean canRestore() {
        return can(Permissions.ALL.indexOf(Permissions.RESTORE));
    }

    boolean canEdit() {
        return can(Permissions.ALL.indexOf(Permissions.EDIT));
    }

    boolean canSearch() {
        return can(Permissions.ALL.indexOf(Permissions.SEARCH));
    }

    boolean enderChest() {
        return hello.enderChest();
    }

    Minecraft mc() {
        return minecraft;
    }

    // --- lifecycle -------------------------------------------------------------------------------------------------------

    @Override
    protected void init() {
        // A virtual pixel spans scale × guiScale = pixels physical pixels (an integer) whenever
        // scale is below 1. Example: an 800x600 window at gui scale 2 gives real = min(1.25,
        // 1.67), so pixels = 1 and scale = 0.5; width 400 becomes vw 800 and height 300 becomes vh
        // 600.
        Window window = minecraft.getWindow();
        double real = Math.min(window.getWidth() / (double) MIN_WIDTH, window.getHeight() / (double) MIN_HEIGHT);
        double guiScale = window.getGuiScale();
        double pixels = Math.max(1, Math.floor(real));
        // Capped at 1, so a window that is large enough keeps the normal GUI scale; 1920x1080 at
        // gui scale 3 gives pixels 3 and scale 1.
        this.scale = (float) Math.min(1.0, pixels / guiScale);
        this.vw = Math.max(MIN_WIDTH, Math.round(width / scale));
        this.vh = Math.max(MIN_HEIGHT, Math.round(height / scale));

        // Panels lay out only after vw and vh are known; Screen runs init again on resize, so
        // layouts follow the new size.
        players.layout();
        timeline.layout();
        inventory.layout();
        details.layout();
        search.layout();

        // Loads the list only when no player is selected, so running init again on resize keeps
        // the current selection and timeline.
        if (model.player == null) {
            loadPlayers("");
        }
    }

    // --- data loading ----------------------------------------------------------------------------------------------------

    void loadPlayers(String filter) {
        // The server applies the filter. The response replaces the sidebar list, and only when no
        // player is selected yet does it auto-pick one.
        ClientSession.send(id -> new Payloads.PlayersRequest(id, filter), payload -> {
            if (payload instanceof Payloads.PlayersResponse response) {
                players.setPlayers(response.players());
                if (model.player == null && !response.players().isEmpty()) {
                    // With REMEMBER_PLAYER off, remembered is null and equals never matches, so
                    // the first row is picked. The loop does not break, so the last row with a
                    // matching uuid wins.
                    UUID remembered = ClientConfig.REMEMBER_PLAYER.get() ? ClientSession.lastPlayer() : null;
                    PlayerRow pick = response.players().get(0);
                    for (PlayerRow row : response.players()) {
                        if (row.uuid().equals(remembered)) {
                            pick = row;
                        }
                    }
                    selectPlayer(pick, Long.MIN_VALUE);
                }
            } else {
                handleNotice(payload);
            }
        });
    }

    /**
     * Starts a fresh view of a player. Pass Long.MIN_VALUE as at for no target entry; any other at
     * centres the window there and is selected once entries load.
     */
    void selectPlayer(PlayerRow row, long at) {
        model.reset(row);
        ClientSession.rememberPlayer(row.uuid());
        // With no target time, an online player is centred on now and an offline one on the later
        // of last entry and last seen. A result of 0 or less falls back to now.
        long anchor = at != Long.MIN_VALUE ? at
                : row.online() ? System.currentTimeMillis() : Math.max(row.lastEntry(), row.lastSeen());
        model.centerOn(anchor > 0 ? anchor : System.currentTimeMillis());
        playing = false;
        // Only an untargeted selection asks loadTimeline to fit the window to the data once.
        fitPending = at == Long.MIN_VALUE;
        loadTimeline(at);
    }

    /**
     * Requests the entries between model.from and model.to. The callback may reload with the same
     * select value, either to re-centre or after fitting, before it finally picks an index and
     * fetches states.
     */
    void loadTimeline(long select) {
        if (model.player == null) {
            return;
        }
        UUID player = model.player.uuid();
        model.loading = true;
        timelineRequest = ClientSession.send(
                id -> new Payloads.TimelineRequest(id, player, model.from, model.to), payload -> {
                    if (payload instanceof Payloads.TimelineResponse response) {
                        // A response is ignored when a newer request was sent or another player
                        // was selected in the meantime.
                        if (response.id() != timelineRequest || model.player == null
                                || !response.player().equals(model.player.uuid())) {
                            return; // superseded
                        }
                        model.loading = false;
                        // Read before setEntries, because it records whether the model was in
                        // whole-history mode (span of 0 or less) when this response was requested.
                        boolean all = model.span <= 0;
                        model.setEntries(response);
                        // In whole-history mode, entries older than model.from mean the window
                        // missed data, so the view re-centres on the latest entry and loads again.
                        if (all && response.first() > 0 && response.first() < model.from) {
                            model.centerOn(response.last());
                            loadTimeline(select);
                            return;
                        }
                        if (fitPending) {
                            fitPending = false;
                            // fit returning true means the window changed, so entries are fetched
                            // again for the new range; fitPending is already cleared, which keeps
                            // this from repeating.
                            if (model.fit()) {
                                loadTimeline(select);
                                return;
                            }
                        }
                        if (select != Long.MIN_VALUE) {
                            // Prefers the entry at or before the target time and falls back to the
                            // nearest one when indexAtOrBefore returns a negative index.
                            int index = model.indexAtOrBefore(select);
                            model.index = index >= 0 ? index : model.nearest(select);
                        }
                        requestState();
                    } else {
                        model.loading = false;
                        handleNotice(payload);
                    }
                });
    }

    /**
     * Fetches the selected entry's state and the comparison base state, skipping any time already
     * cached in model.states.
     */
    void requestState() {
        EntryRow row = model.selected();
        if (row != null && !model.states.containsKey(row.time())) {
            fetchState(row.time());
        }
        Long base = model.baseTime();
        if (base != null && !model.states.containsKey(base)) {
            fetchState(base);
        }
    }

    /**
     * Only one state request runs at a time. The callback clears the flag, stores the result, then
     * runs the queued time or calls requestState again, so a selection change made while waiting
     * is still picked up.
     */
    private void fetchState(long time) {
        if (model.player == null) {
            return;
        }
        if (stateInFlight) {
            pendingState = time;
            return;
        }
        stateInFlight = true;
        UUID player = model.player.uuid();
        ClientSession.send(id -> new Payloads.StateRequest(id, player, time), payload -> {
            stateInFlight = false;
            if (payload instanceof Payloads.StateResponse response
                    && model.player != null && response.player().equals(model.player.uuid())) {
                // Stores the state under the entry's own time and also, unless already present,
                // under the requested time, so later lookups by the requested time hit the cache.
                model.states.put(response.entry().time(), response);
                model.states.putIfAbsent(time, response);
            } else {
                handleNotice(payload);
            }
            long next = pendingState;
            pendingState = Long.MIN_VALUE;
            if (next != Long.MIN_VALUE && !model.states.containsKey(next)) {
                fetchState(next);
            } else {
                requestState();
            }
        });
    }

    /**
     * Out-of-range and unchanged indices are ignored, so stepping past either end does nothing
     * instead of refetching.
     */
    void select(int index) {
        if (index < 0 || index >= model.entries.size() || index == model.index) {
            return;
        }
        model.index = index;
        // The inventory panel is told about the new entry before its states load.
        inventory.clearSelectionIfSectionMissing();
        requestState();
    }

    void step(int delta) {
        if (model.entries.isEmpty()) {
            return;
        }
        // Clamped to the list. Example: 5 entries, index 3, delta 10 gives min(4, 13) = 4.
        select(Math.max(0, Math.min(model.entries.size() - 1, model.index + delta)));
    }

    void togglePlay() {
        playing = !playing;
        // Starting playback at the last entry rewinds to the first. nextPlayStep is set to now, so
        // the next tick advances at once.
        if (playing && model.index >= model.entries.size() - 1) {
            select(0);
        }
        nextPlayStep = Util.getMillis();
    }

    boolean playing() {
        return playing;
    }

    /**
     * Sets the window span for the zoom level, centres on the selected entry's time (or now when
     * none is selected), and reloads while keeping that time as the target.
     */
    void zoomTo(ClientConfig.Zoom zoom) {
        model.span = TimelineModel.spanOf(zoom);
        long anchor = model.selected() != null ? model.selectedTime() : System.currentTimeMillis();
        model.centerOn(anchor);
        loadTimeline(model.selectedTime());
    }

    // --- actions ---------------------------------------------------------------------------------------------------------

    void confirmAction(Component title, List<Component> body, List<ConfirmDialog.Choice> choices) {
        dialog = new ConfirmDialog(this, title, body, choices);
    }

    /**
     * Most actions act on the selected entry and are dropped without one. SNAPSHOT, UNDO and the
     * two live actions may run with nothing selected and then send Long.MAX_VALUE as the time.
     */
    void sendAction(Payloads.Action action, int[] slots) {
        EntryRow row = model.selected();
        if (model.player == null || (row == null && action != Payloads.Action.SNAPSHOT
                && action != Payloads.Action.UNDO
                && action != Payloads.Action.LIVE_INVENTORY
                && action != Payloads.Action.LIVE_ENDER_CHEST)) {
            return;
        }
        UUID player = model.player.uuid();
        long time = row == null ? Long.MAX_VALUE : row.time();
        ClientSession.send(id -> new Payloads.ActionRequest(id, player, time, action, slots), payload -> {
            // Only Notice replies are handled. A successful one schedules a reload 1.5 seconds
            // later through tick, which refreshes cached states.
            if (payload instanceof Payloads.Notice notice) {
                toast(notice.message(), notice.ok());
                if (notice.ok()) {
                    refreshAt = Util.getMillis() + 1500;
                }
            }
        });
    }

    /**
     * On any reply other than a search result, a notice is shown if present and the search panel
     * is told the search failed.
     */
    void runSearch(String query, @Nullable UUID player, long since, long at) {
        ClientSession.send(id -> new Payloads.SearchRequest(id, query, player, since, at), payload -> {
            if (payload instanceof Payloads.SearchResponse response) {
                search.setResult(response);
            } else {
                handleNotice(payload);
                search.searchFailed();
            }
        });
    }

    /**
     * Jumps from a search hit to the timeline. When the player is not in the sidebar list, an
     * offline PlayerRow is built from the hit's uuid, name and time so selectPlayer has a row.
     */
    void openTimeline(UUID player, String name, long time) {
        PlayerRow row = players.find(player);
        if (row == null) {
            row = new PlayerRow(player, name, false, time, 0L, time);
        }
        tab = Tab.TIMELINE;
        selectPlayer(row, time);
    }

    // --- notices & tooltips ----------------------------------------------------------------------------------------------

    private void handleNotice(CustomPacketPayload payload) {
        if (payload instanceof Payloads.Notice notice) {
            toast(notice.message(), notice.ok());
        }
    }

    /**
     * Keeps at most three toasts; adding a fourth drops the oldest at index 0.
     */
    public void toast(Component message, boolean ok) {
        toasts.add(new Toast(message, ok, Util.getMillis() + TOAST_MILLIS));
        if (toasts.size() > 3) {
            toasts.remove(0);
        }
    }

    void showTooltip(List<Component> lines, ItemStack stack) {
        tooltip = new TooltipRequest(lines, stack);
    }

    // --- frame -----------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        long now = Util.getMillis();
        if (playing && now >= nextPlayStep) {
            // The playback interval is integer milliseconds; a speed of 4 gives 1000 / 4 = 250 ms
            // per entry. Playback stops on reaching the last entry.
            nextPlayStep = now + 1000 / ClientConfig.PLAY_SPEED.get();
            if (model.index >= model.entries.size() - 1) {
                playing = false;
            } else {
                step(1);
            }
        }
        // The delayed post-action reload clears every cached state, since an action can change
        // what the server returns.
        if (refreshAt != 0 && now >= refreshAt) {
            refreshAt = 0;
            model.states.clear();
            long wallNow = System.currentTimeMillis();
            // A window that ends before now slides forward to end one minute past now. A fixed
            // span keeps its width; whole-history mode keeps its start.
            if (model.to < wallNow) {
                model.to = wallNow + TimelineModel.MINUTE;
                model.from = model.span > 0 ? model.to - model.span : model.from;
            }
            // Long.MAX_VALUE as the target moves the selection toward the newest entry after
            // reloading.
            loadTimeline(Long.MAX_VALUE);
        }
        toasts.removeIf(toast -> toast.until() < now);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Panels call showTooltip while they render, so the request is cleared at the start of
        // each frame and drawn after the scaled pose is popped.
        tooltip = null;
        int mx = virtual(mouseX), my = virtual(mouseY);
        boolean blocked = dialog != null;
        if (blocked) {
            // Negative coordinates keep every panel from showing hover while a dialog is open; the
            // dialog itself still gets the real virtual mouse position.
            mx = -1;
            my = -1; // open dialog freezes backdrop interaction states
        }

        g.pose().pushPose();
        g.pose().scale(scale, scale, 1f);
        // Paints the whole virtual canvas, which is why renderBackground is empty.
        g.fill(0, 0, vw, vh, -15724009);
        renderTopBar(g, mx, my);

        if (tab == Tab.TIMELINE) {
            players.render(g, mx, my);
            if (model.player == null) {
                Theme.textCentered(g, font, Component.translatable(
                        players.isEmpty() ? "inventorybackups.ui.no_players" : "inventorybackups.ui.loading"),
                        (SIDEBAR + vw) / 2, vh / 2, -7629919);
            } else {
                renderWho(g);
                timeline.render(g, mx, my);
                inventory.render(g, mx, my);
                details.render(g, mx, my);
            }
        } else {
            search.render(g, mx, my);
        }

        renderStatus(g);
        renderToasts(g);
        if (dialog != null) {
            // Raised above the panels and above toasts (drawn at 300) so the dialog covers both.
            g.pose().translate(0f, 0f, 400f);
            dialog.render(g, virtual(mouseX), virtual(mouseY));
        }
        g.pose().popPose();

        // Drawn outside the scale transform, so it uses the unscaled mouse coordinates; it is
        // hidden while a dialog is open.
        if (tooltip != null && dialog == null) {
            if (tooltip.stack().isEmpty()) {
                g.renderComponentTooltip(font, tooltip.lines(), mouseX, mouseY);
            } else {
                g.renderTooltip(font, tooltip.lines(), tooltip.stack().getTooltipImage(), tooltip.stack(),
                        mouseX, mouseY);
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // replaced entirely by fill() in render()
    }

    /**
     * The close button's hover area matches mouseClicked: the last TOP virtual pixels of the top
     * bar.
     */
    private void renderTopBar(GuiGraphics g, int mx, int my) {
        g.fill(0, 0, vw, TOP, -15987182);
        Theme.hline(g, 0, TOP - 1, vw, -13946823);
        Theme.text(g, font, title, 8, 7, -10835457);
        Theme.vline(g, SIDEBAR - 1, 0, TOP, -13946823);
        tabButton(g, Tab.TIMELINE, Component.translatable("inventorybackups.ui.tab.timeline"), SIDEBAR, mx, my);
        if (canSearch()) {
            tabButton(g, Tab.SEARCH, Component.translatable("inventorybackups.ui.tab.search"), SIDEBAR + 72, mx, my);
        }
        Component clock = Component.translatable("inventorybackups.ui.clock", Formats.clockNow());
        Theme.textRight(g, font, clock, vw - 30, 7, -7629919);
        Theme.vline(g, vw - TOP, 0, TOP, -13946823);
        boolean hover = mx >= vw - TOP && my < TOP;
        Theme.textCentered(g, font, Component.literal("\u2715"), vw - TOP / 2, 7,
                hover ? -1644309 : -7629919);
    }

    /**
     * Each tab button is 72 virtual pixels wide, matching the ranges tested in mouseClicked.
     */
    private void tabButton(GuiGraphics g, Tab which, Component label, int x, int mx, int my) {
        boolean active = tab == which;
        boolean hover = mx >= x && mx < x + 72 && my < TOP;
        if (active) {
            g.fill(x, 0, x + 72, TOP - 1, -15197407);
            g.fill(x, TOP - 3, x + 72, TOP - 1, -10835457);
        }
        Theme.textCentered(g, font, label, x + 36, 7,
                active ? -1644309 : hover ? -1644309 : -7629919);
        Theme.vline(g, x + 71, 0, TOP, -13946823);
    }

    /**
     * Header row under the top bar with face, bold name and an online badge placed just after the
     * measured name width. It also shows the entry count, an optional last-death time, and the
     * selected entry's place at the right.
     */
    private void renderWho(GuiGraphics g) {
        PlayerRow row = model.player;
        if (row == null) {
            return;
        }
        int x = SIDEBAR, y = TOP;
        Theme.hline(g, x, y + 25, vw - x, -13946823);
        players.face(g, row.uuid(), x + 8, y + 5);
        Theme.text(g, font, Component.literal(row.name()).withStyle(s -> s.withBold(true)), x + 32, y + 4, -1644309);
        int nameWidth = font.width(Component.literal(row.name()).withStyle(s -> s.withBold(true)));
        Component status = Component.translatable(row.online()
                ? "inventorybackups.ui.status.online" : "inventorybackups.ui.status.offline");
        int statusColor = row.online() ? -11546246 : -10722448;
        int px = x + 32 + nameWidth + 5;
        Theme.outline(g, px, y + 3, font.width(status) + 6, 11, statusColor);
        Theme.text(g, font, status, px + 3, y + 5, statusColor);

        Component meta = row.lastDeath() > 0
                ? Component.translatable("inventorybackups.ui.meta_death", model.entries.size(),
                Formats.time(row.lastDeath()))
                : Component.translatable("inventorybackups.ui.meta", model.entries.size());
        // Width is limited to vw - x - 200 so the text stops short of the place text drawn at the
        // right edge.
        Theme.text(g, font, meta, x + 32, y + 15, vw - x - 200, -10722448);

        EntryRow selected = model.selected();
        if (selected != null && !selected.dimension().isEmpty()) {
            Theme.textRight(g, font, Component.literal(Formats.place(selected.dimension(),
                    selected.pos().getX(), selected.pos().getY(), selected.pos().getZ())), vw - 8, y + 9, -7629919);
        }
    }

    /**
     * The right side lists each granted permission by the last segment of its node name; index i
     * in Permissions.ALL is the same index can expects.
     */
    private void renderStatus(GuiGraphics g) {
        int y = vh - STATUS;
        g.fill(0, y, vw, vh, -15987182);
        Theme.hline(g, 0, y, vw, -13946823);
        Component hints = Component.translatable(tab == Tab.TIMELINE
                ? "inventorybackups.ui.hints.timeline" : "inventorybackups.ui.hints.search");
        Theme.text(g, font, hints, 8, y + 4, vw - 160, -10722448);

        List<String> granted = new ArrayList<>();
        for (int i = 0; i < Permissions.ALL.size(); i++) {
            if (can(i)) {
                String node = Permissions.ALL.get(i).getNodeName();
                granted.add(node.substring(node.lastIndexOf('.') + 1));
            }
        }
        Theme.textRight(g, font, Component.literal(String.join(" \u00b7 ", granted)), vw - 8, y + 4, -10722448);
    }

    /**
     * Newest toasts sit lowest and older ones stack upward 18 pixels apart, starting just above
     * the status bar.
     */
    private void renderToasts(GuiGraphics g) {
        int y = vh - STATUS - 6;
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast toast = toasts.get(i);
            int w = Math.min(vw - 40, font.width(toast.message()) + 16);
            int x = (vw - w) / 2;
            y -= 18;
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 300f);
            Theme.box(g, x, y, w, 16, -14736597, toast.ok() ? -11546246 : -1024161);
            Theme.text(g, font, toast.message(), x + 8, y + 4, w - 16, -1644309);
            g.pose().popPose();
        }
    }

    // --- input -----------------------------------------------------------------------------------------------------------

    int virtual(double coordinate) {
        return (int) Math.floor(coordinate / scale);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converted to virtual space without flooring, unlike virtual(). All hit tests below use
        // virtual pixels.
        mouseX /= scale;
        mouseY /= scale;
        if (dialog != null) {
            dialog.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // Top-bar clicks are always consumed. The search tab opens only with search permission and
        // also focuses the query field.
        if (mouseY < TOP) {
            if (mouseX >= vw - TOP) {
                onClose();
            } else if (mouseX >= SIDEBAR && mouseX < SIDEBAR + 72) {
                tab = Tab.TIMELINE;
            } else if (mouseX >= SIDEBAR + 72 && mouseX < SIDEBAR + 144 && canSearch()) {
                tab = Tab.SEARCH;
                search.focus();
            }
            return true;
        }
        // The search tab receives clicks exclusively. On the timeline, the sidebar goes first, and
        // the other panels only once a player is selected, the first to consume a click ending the
        // chain.
        if (tab == Tab.SEARCH) {
            return search.mouseClicked(mouseX, mouseY, button);
        }
        if (players.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (model.player == null) {
            return false;
        }
        return timeline.mouseClicked(mouseX, mouseY, button)
                || inventory.mouseClicked(mouseX, mouseY, button)
                || details.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags go only to the timeline, and only when no dialog is open; the event is always
        // reported as handled.
        if (dialog == null && tab == Tab.TIMELINE) {
            timeline.mouseDragged(mouseX / scale, mouseY / scale);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Sent even while a dialog is open, so a timeline drag started earlier always ends.
        timeline.mouseReleased();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX /= scale;
        mouseY /= scale;
        // Scrolling is swallowed while a dialog is open. Otherwise panels are tried in order until
        // one consumes it.
        if (dialog != null) {
            return true;
        }
        if (tab == Tab.SEARCH) {
            return search.mouseScrolled(mouseX, mouseY, scrollY);
        }
        return players.mouseScrolled(mouseX, mouseY, scrollY)
                || timeline.mouseScrolled(mouseX, mouseY, scrollY)
                || inventory.mouseScrolled(mouseX, mouseY, scrollY)
                || details.mouseScrolled(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A dialog takes every key: Escape dismisses it, either Enter key confirms it, and all
        // other keys are swallowed.
        if (dialog != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                dialog = null;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                dialog.confirm();
            }
            return true;
        }
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Global shortcuts below are skipped while the active tab's text field has focus, so typed
        // letters reach the field.
        boolean typing = tab == Tab.SEARCH ? search.isTyping() : players.isTyping();

        if (ctrl && keyCode == GLFW.GLFW_KEY_F && canSearch()) {
            tab = Tab.SEARCH;
            search.focus();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB && !typing) {
            // Without search permission, Tab always leaves the screen on the timeline.
            tab = tab == Tab.TIMELINE && canSearch() ? Tab.SEARCH : Tab.TIMELINE;
            return true;
        }
        // The active tab's panel sees keys before the timeline shortcuts; anything left over
        // reaches Screen, which closes the screen on Escape.
        if (tab == Tab.SEARCH) {
            if (search.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        } else if (players.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The open keybind, with its modifier held, also closes the screen while no text field is being typed in.
        if (!typing && KeyBindings.OPEN.matches(keyCode, scanCode)
                && KeyBindings.OPEN.getKeyModifier().isActive(KeyConflictContext.GUI)) {
            onClose();
            return true;
        }
        if (!typing && tab == Tab.TIMELINE && timelineKey(keyCode, ctrl, shift)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Timeline shortcuts. Shift makes arrow steps 10 entries, End on an empty list asks for index
     * -1 which select ignores, Ctrl+A selects all inventory slots and plain A pins, and Up and
     * Down move the player selection.
     */
    private boolean timelineKey(int keyCode, boolean ctrl, boolean shift) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> step(shift ? -10 : -1);
            case GLFW.GLFW_KEY_RIGHT -> step(shift ? 10 : 1);
            case GLFW.GLFW_KEY_HOME -> select(0);
            case GLFW.GLFW_KEY_END -> select(model.entries.size() - 1);
            case GLFW.GLFW_KEY_SPACE -> togglePlay();
            case GLFW.GLFW_KEY_A -> {
                if (ctrl) {
                    inventory.selectAll();
                } else {
                    timeline.pin(true);
                }
            }
            case GLFW.GLFW_KEY_B -> timeline.pin(false);
            case GLFW.GLFW_KEY_C -> details.cycleBase();
            case GLFW.GLFW_KEY_D -> select(model.previousDeath());
            case GLFW.GLFW_KEY_DOWN -> players.step(1);
            case GLFW.GLFW_KEY_UP -> players.step(-1);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (dialog != null) {
            return true;
        }
        if (tab == Tab.SEARCH) {
            return search.charTyped(codePoint, modifiers);
        }
        return players.charTyped(codePoint, modifiers);
    }

    /**
     * The game keeps running behind this screen instead of pausing in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- accessors for panels --------------------------------------------------------------------------------------------

    void closeDialog() {
        dialog = null;
    }

    /**
     * Lets panels draw player faces through the sidebar panel's face renderer.
     */
    void playerFace(GuiGraphics g, UUID player, int x, int y) {
        players.face(g, player, x, y);
    }

    InventoryPanel inventoryPanel() {
        return inventory;
    }

    TimelinePanel timelinePanel() {
        return timeline;
    }
}
