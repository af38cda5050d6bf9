package com.galtaria.inventorybackups.network;

import com.mojang.authlib.GameProfile;
import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.backup.ChangeTracker;
import com.galtaria.inventorybackups.backup.OfflinePlayers;
import com.galtaria.inventorybackups.backup.Restorer;
import com.galtaria.inventorybackups.backup.Slots;
import com.galtaria.inventorybackups.command.EntrySelector;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.index.ItemIndex;
import com.galtaria.inventorybackups.index.SearchQuery;
import com.galtaria.inventorybackups.index.SearchResult;
import com.galtaria.inventorybackups.index.SearchService;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;
import com.galtaria.inventorybackups.permission.Permissions;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.ItemCodec;
import com.galtaria.inventorybackups.storage.PlayerInfo;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;
import com.galtaria.inventorybackups.ui.SearchChat;
import com.galtaria.inventorybackups.ui.Texts;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import org.jetbrains.annotations.Nullable;

/**
 * Server handling of the admin screen's packets: every read runs on the storage
 * thread through {@link BackupStore#call} and the answer is handled back on the
 * server thread.
 *
 * <p>Permissions are checked per request: view (players, timeline, state, snapshot),
 * edit (live editing, teleport), restore (restores, copies and undo), search.</p>
 */
public final class ServerRequests {
    /** Cap on concurrent requests per admin. */
    private static final int MAX_IN_FLIGHT = 6;
    /** Longest timeline window a request may ask for. */
    private static final long MAX_TIMELINE_SPAN = 34_560_000_000L;
    /** Days of saves read behind the chosen state for the "since then" diff. */
    private static final int SINCE_LOOK_BACK_DAYS = 3;
    /** Wire budget shared by the two item maps of a state response. */
    private static final int ITEM_BUDGET = 600 * 1024;

    /**
     * Plain HashMap with no locking: it must only be touched from one thread.
     */
    private static final Map<UUID, Integer> IN_FLIGHT = new HashMap<>();
    private static final Sender NETWORK = (player, payload) -> {
        // Payloads for a client without the channel are silently dropped.
        if (player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    };
    /** Where payloads are sent; tests swap this to record packets without a client. */
    private static Sender sender = ServerRequests.NETWORK;

    /**
     * Redirects outgoing payloads, or restores real delivery with {@code null}.
     *
     * @param testSender the sender to use, or {@code null} for network delivery
     */
    public static void setSender(@Nullable Sender testSender) {
        // null puts back network delivery.
        ServerRequests.sender = testSender == null ? ServerRequests.NETWORK : testSender;
    }

    private ServerRequests() {
    }

    /**
     * Whether a player runs the client mod.
     *
     * @param player the player
     * @return {@code true} if they have a channel for {@link Payloads.Hello}
     */
    public static boolean hasScreen(ServerPlayer player) {
        return player.connection.hasChannel(Payloads.Hello.TYPE);
    }

    /**
     * Sends the handshake: the caller's permission bits in {@link Permissions#ALL}
     * order plus the policy limits the client mirrors.
     *
     * @param player the player to hello
     */
    public static void sendHello(ServerPlayer player) {
        int permissions = 0;
        for (int i = 0; i < Permissions.ALL.size(); i++) {
            if (Permissions.has(player, Permissions.ALL.get(i))) {
                // Bit i matches index i of Permissions.ALL, so reordering that list changes what
                // the client reads. Java masks int shift counts to 5 bits, so a 33rd node would
                // reuse bit 0.
                permissions |= 1 << i;
            }
        }
        send(player, new Payloads.Hello(permissions, System.currentTimeMillis(),
                Config.MAX_RESULTS.get(), Config.ENDER_CHEST_ENABLED.get()));
    }

    /**
     * {@code openRequest}: gate on the UI node, then (re)send the handshake.
     *
     * @param request the request
     * @param context the payload context
     */
    public static void open(Payloads.OpenRequest request, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (!Permissions.has(player, Permissions.UI)) {
            // -1 because an open request carries no request id.
            notice(player, -1, false, Texts.tr("inventorybackups.ui.denied"));
            return;
        }
        sendHello(player);
    }

    /**
     * {@code playersRequest}: everyone known to the store plus everyone online right
     * now, filtered by the client's needle and capped at the limit the hello advertised.
     *
     * @param request the request
     * @param context the payload context
     */
    public static void players(Payloads.PlayersRequest request, IPayloadContext context) {
        ServerPlayer admin = (ServerPlayer) context.player();
        // Locale.ROOT keeps case folding independent of the server's locale. An empty filter keeps
        // every row.
        String filter = request.filter().toLowerCase(Locale.ROOT).trim();
        int max = Config.MAX_RESULTS.get();
        query(admin, request.id(), Permissions.VIEW, BackupStore::playerInfos, infos -> {
            MinecraftServer server = admin.server;
            Map<UUID, PlayerRow> rows = new HashMap<>();
            for (PlayerInfo info : infos) {
                String name = SearchChat.name(server, info.uuid(), info.name());
                rows.put(info.uuid(), new PlayerRow(info.uuid(), name, false,
                        info.lastSeen(), info.lastDeath(), info.lastEntry()));
            }
            // Online players replace stored rows: current scoreboard name, online flag and
            // lastSeen of now, while stored death and entry times carry over.
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                PlayerRow known = rows.get(online.getUUID());
                rows.put(online.getUUID(), new PlayerRow(online.getUUID(), online.getScoreboardName(),
                        true, System.currentTimeMillis(),
                        known == null ? 0 : known.lastDeath(),
                        known == null ? 0 : known.lastEntry()));
            }
            List<PlayerRow> list = new ArrayList<>(rows.values());
            list.removeIf(row -> !filter.isEmpty() && !row.name().toLowerCase(Locale.ROOT).contains(filter));
            // Online rows sort first since false orders before true, then by lastSeen, newest
            // first.
            list.sort(Comparator.<PlayerRow, Boolean>comparing(row -> !row.online())
                    .thenComparing(Comparator.<PlayerRow>comparingLong(PlayerRow::lastSeen).reversed()));
            send(admin, new Payloads.PlayersResponse(request.id(),
                    list.size() > max ? List.copyOf(list.subList(0, max)) : list));
        });
    }

    /**
     * {@code timelineRequest}: the entries in the window, downsampled to the result
     * limit; the response carries the player's first and last backup times overall.
     *
     * @param request the request
     * @param context the payload context
     */
    public static void timeline(Payloads.TimelineRequest request, IPayloadContext context) {
        ServerPlayer admin = (ServerPlayer) context.player();
        long from = Math.max(0, request.from());
        long to = request.to();
        // The span check runs after clamping from to 0, so both ends are non-negative and to -
        // from cannot overflow. In milliseconds MAX_TIMELINE_SPAN is 400 days.
        if (to < from || to - from > MAX_TIMELINE_SPAN) {
            notice(admin, request.id(), false, Texts.tr("inventorybackups.ui.bad_request"));
            return;
        }
        int max = Config.MAX_RESULTS.get();
        query(admin, request.id(), Permissions.VIEW, store -> {
            List<Entry> entries = store.entries(request.player(), from, to);
            // bounds reads days.get(0), so it is only called when the player has at least one
            // stored day.
            List<Entry> all = store.days(request.player()).isEmpty() ? List.of() : bounds(store, request.player());
            List<EntryRow> rows = new ArrayList<>();
            for (Entry entry : downsample(entries, max)) {
                rows.add(EntryRow.of(entry));
            }
            // 0 for first and last means the player has no stored backups at all.
            long first = all.isEmpty() ? 0 : all.get(0).time();
            long last = all.isEmpty() ? 0 : all.get(all.size() - 1).time();
            // The truncated flag is set only when downsampling dropped entries.
            return new Payloads.TimelineResponse(request.id(), request.player(), from, to,
                    rows, first, last, rows.size() < entries.size());
        }, response -> send(admin, response));
    }

    /**
     * {@code stateRequest}: the chosen state, the state before it and what changed
     * since, gathered in a single storage read. Each item map is fit to half the wire
     * budget, and modded slots get their stable keys.
     *
     * @param request the request
     * @param context the payload context
     */
    public static void state(Payloads.StateRequest request, IPayloadContext context) {
        ServerPlayer admin = (ServerPlayer) context.player();
        RegistryAccess registries = admin.server.registryAccess();
        query(admin, request.id(), Permissions.VIEW, store -> {
            Optional<StateView> found = store.stateAt(request.player(), request.time());
            if (found.isEmpty()) {
                return null;
            }
            StateView state = found.get();
            Int2LongMap since = store.since(request.player(), state.entry().time(), SINCE_LOOK_BACK_DAYS);
            // Each map gets half the budget, 307,200 bytes, measured separately, so a large
            // current state cannot crowd out the previous one.
            Int2ObjectMap<ItemStack> items = fit(state.items(), registries, ITEM_BUDGET / 2);
            Int2ObjectMap<ItemStack> previous = fit(state.previousItems(), registries, ITEM_BUDGET / 2);
            Int2ObjectMap<String> slotKeys = new Int2ObjectOpenHashMap<>();
            for (Int2ObjectMap<ItemStack> part : List.of(items, previous)) {
                part.keySet().forEach(slot -> {
                    // Only modded slots are looked up, and a slot without a registered key is left
                    // out of the key map.
                    String key = Slots.isModSlot(slot) ? store.slotKeys().key(slot) : null;
                    if (key != null) {
                        slotKeys.put(slot, key);
                    }
                });
            }
            return new Payloads.StateResponse(request.id(), request.player(),
                    EntryRow.of(state.entry()), items,
                    state.previous() == null ? null : EntryRow.of(state.previous()),
                    previous, since, slotKeys, new int[0]);
        }, response -> {
            if (response == null) {
                notice(admin, request.id(), false, Texts.tr("inventorybackups.error.backup_not_found",
                        EntrySelector.display(request.time())));
            } else {
                send(admin, withLiveSlots(admin, response));
            }
        });
    }

    /**
     * Adds the online target's current modded slots, as slot numbers with their keys.
     *
     * @param admin    the requesting admin
     * @param response the response built from stored facts
     * @return the response with the live modded slots, or unchanged when none apply
     */
    private static Payloads.StateResponse withLiveSlots(ServerPlayer admin, Payloads.StateResponse response) {
        ServerPlayer player = admin.server.getPlayerList().getPlayer(response.player());
        BackupStore store = BackupService.store();
        // The response goes out unchanged when the target is offline, the store is closed or no
        // slot mod is present.
        if (player == null || store == null || !ModSlots.any()) {
            return response;
        }
        Int2ObjectMap<String> keys = new Int2ObjectOpenHashMap<>();
        IntArrayList slots = new IntArrayList();
        for (String key : ModSlots.read(player).keySet()) {
            int number = store.slotKeys().number(key);
            // A negative number means the key has no slot number in the store, so that slot is not
            // reported.
            if (number >= 0) {
                keys.put(number, key);
                slots.add(number);
            }
        }
        return response.withLiveSlots(keys, slots.toIntArray());
    }

    /**
     * {@code actionRequest}: every action behind its permission node; everything but
     * the editors and the snapshot resolves state on the storage thread and acts on
     * the server thread.
     *
     * @param request the request
     * @param context the payload context
     */
    public static void action(Payloads.ActionRequest request, IPayloadContext context) {
        ServerPlayer admin = (ServerPlayer) context.player();
        // The switch expression has no default, so a new Action constant fails to compile until it
        // is given a node.
        PermissionNode<Boolean> node = switch (request.action()) {
            case RESTORE_ALL, RESTORE_INVENTORY, RESTORE_ENDER_CHEST, RESTORE_SLOTS,
                 GIVE_COPY, UNDO -> Permissions.RESTORE;
            case LIVE_INVENTORY, LIVE_ENDER_CHEST, TELEPORT -> Permissions.EDIT;
            case SNAPSHOT -> Permissions.VIEW;
        };
        // Slots are deduplicated in first-seen order and unknown sections dropped, so later code
        // never handles a slot twice or an unmapped one.
        IntArrayList slots = new IntArrayList();
        for (int slot : request.slots()) {
            if (Slots.section(slot) != Slots.Section.UNKNOWN && !slots.contains(slot)) {
                slots.add(slot);
            }
        }
        UUID target = request.player();
        switch (request.action()) {
            // Scans from the end for the newest RESTORE entry and resolves the state one time unit
            // before it, the latest state strictly before that restore.
            case UNDO -> query(admin, request.id(), node, store -> {
                List<Entry> entries = store.entries(target, 0, Long.MAX_VALUE);
                for (int i = entries.size() - 1; i >= 0; i--) {
                    if (entries.get(i).trigger() == Trigger.RESTORE) {
                        return store.stateAt(target, entries.get(i).time() - 1).orElse(null);
                    }
                }
                return null;
            }, state -> {
                // The target is only looked up or loaded once an undo state exists; editable sends
                // its own failure notice.
                ServerPlayer player = state == null ? null : editable(admin, request.id(), target);
                if (state == null) {
                    notice(admin, request.id(), false, Texts.tr("inventorybackups.error.no_undo", target.toString()));
                } else if (player != null) {
                    // Undo always restores the inventory; the ender chest only when the config
                    // enables it.
                    Restorer.restore(player, state, true, Config.ENDER_CHEST_ENABLED.get(),
                            admin.getScoreboardName());
                    OfflinePlayers.release(player);
                    notice(admin, request.id(), true, Texts.tr("inventorybackups.success.undone",
                            player.getScoreboardName(), EntrySelector.display(state.entry().time())));
                }
            });
            case LIVE_INVENTORY, LIVE_ENDER_CHEST -> {
                // These branches bypass query, so the permission is checked here and no
                // concurrency slot is used.
                if (!check(admin, request.id(), node)) {
                    return;
                }
                ServerPlayer player = editable(admin, request.id(), target);
                if (player != null) {
                    boolean ender = request.action() == Payloads.Action.LIVE_ENDER_CHEST;
                    LivePlayerMenu.open(admin, player, ender, Texts.tr(ender
                            ? "inventorybackups.enderchest.player.title"
                            : "inventorybackups.inventory.player.title", player.getScoreboardName()));
                }
            }
            case SNAPSHOT -> {
                if (!check(admin, request.id(), node)) {
                    return;
                }
                // Snapshot needs the target online; it never loads an offline save.
                ServerPlayer player = online(admin, request.id(), target);
                if (player != null) {
                    ChangeTracker.capture(player, Trigger.COMMAND,
                            EntryContext.of(player).withActor(admin.getScoreboardName()));
                    notice(admin, request.id(), true, Texts.tr("inventorybackups.success.snapshot",
                            player.getScoreboardName()));
                }
            }
            // Covers the RESTORE_* actions, GIVE_COPY and TELEPORT, all resolved against the state
            // at request.time().
            default -> query(admin, request.id(), node,
                    store -> store.stateAt(target, request.time()).orElse(null),
                    state -> act(admin, request, state, slots));
        }
    }

    /**
     * Runs a resolved stored-state action on the server thread and answers the admin.
     *
     * @param admin   the requesting admin
     * @param request the request
     * @param state   the resolved state, or {@code null} when no such entry exists
     * @param slots   the selected (known) slots
     */
    private static void act(ServerPlayer admin, Payloads.ActionRequest request, @Nullable StateView state,
                            IntArrayList slots) {
        if (state == null) {
            notice(admin, request.id(), false, Texts.tr("inventorybackups.error.backup_not_found",
                    EntrySelector.display(request.time())));
            return;
        }
        String time = EntrySelector.display(state.entry().time());
        switch (request.action()) {
            case GIVE_COPY -> {
                List<ItemStack> stacks = new ArrayList<>();
                for (int slot : slots) {
                    // Copies from the stored state's full stacks, not the fitted or trimmed ones
                    // that were sent to the client.
                    ItemStack stack = state.items().get(slot);
                    if (stack != null) {
                        stacks.add(stack);
                    }
                }
                if (stacks.isEmpty()) {
                    notice(admin, request.id(), false, Texts.tr("inventorybackups.ui.nothing_selected"));
                    return;
                }
                Restorer.give(admin, stacks);
                InventoryBackups.LOGGER.info("{} copied {} stacks from the state of {} at {}",
                        admin.getScoreboardName(), stacks.size(), request.player(), time);
                notice(admin, request.id(), true, Texts.tr("inventorybackups.ui.copied", stacks.size()));
            }
            case TELEPORT -> {
                EntryContext context = state.entry().context();
                // tryParse yields null for a malformed id, which ends in the no-position notice.
                ResourceLocation dimension = ResourceLocation.tryParse(context.dimension());
                ServerLevel level = dimension == null ? null : admin.server.getLevel(
                        ResourceKey.create(Registries.DIMENSION, dimension));
                if (level == null) {
                    notice(admin, request.id(), false, Texts.tr("inventorybackups.ui.no_position"));
                    return;
                }
                BlockPos pos = context.pos();
                // Adding 0.5 centres the admin on the stored block; the admin's own yaw and pitch
                // are kept.
                admin.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                        admin.getYRot(), admin.getXRot());
                notice(admin, request.id(), true, Texts.tr("inventorybackups.ui.teleported",
                        ChatPosition.of(context)));
            }
            default -> {
                // Checked before editable, so an empty selection never loads an offline player.
                if (request.action() == Payloads.Action.RESTORE_SLOTS && slots.isEmpty()) {
                    notice(admin, request.id(), false, Texts.tr("inventorybackups.ui.nothing_selected"));
                    return;
                }
                ServerPlayer player = editable(admin, request.id(), request.player());
                if (player == null) {
                    return;
                }
                if (request.action() == Payloads.Action.RESTORE_SLOTS) {
                    Restorer.restoreSlots(player, state, slots, admin.getScoreboardName());
                    notice(admin, request.id(), true, Texts.tr("inventorybackups.ui.restored_slots",
                            slots.size(), player.getScoreboardName(), time));
                } else {
                    // RESTORE_ALL sets both flags, RESTORE_INVENTORY only inventory,
                    // RESTORE_ENDER_CHEST only ender; ender also requires the config switch.
                    boolean inventory = request.action() != Payloads.Action.RESTORE_ENDER_CHEST;
                    boolean ender = request.action() != Payloads.Action.RESTORE_INVENTORY
                            && Config.ENDER_CHEST_ENABLED.get();
                    Restorer.restore(player, state, inventory, ender, admin.getScoreboardName());
                    notice(admin, request.id(), true, Texts.tr("inventorybackups.ui.restored",
                            player.getScoreboardName(), time));
                }
                player.sendSystemMessage(Texts.tr("inventorybackups.inventory.info.restored", time));
                // Every player obtained from editable here is released after the restore, whether
                // online or loaded from disk.
                OfflinePlayers.release(player);
            }
        }
    }

    /**
     * {@code searchRequest}: runs an item search and answers it as one snapshot. Item
     * samples are size-capped like inventory icons.
     *
     * @param request the request
     * @param context the payload context
     */
    public static void search(Payloads.SearchRequest request, IPayloadContext context) {
        ServerPlayer admin = (ServerPlayer) context.player();
        SearchQuery query = SearchQuery.parse(request.query());
        if (query == null) {
            notice(admin, request.id(), false, Texts.tr("inventorybackups.error.bad_query"));
            return;
        }
        ItemIndex index = BackupService.index();
        RegistryAccess registries = admin.server.registryAccess();
        long now = System.currentTimeMillis();
        // A positive since is a window in milliseconds back from now; 0 or less means no lower
        // time bound.
        long since = request.since() > 0 ? now - request.since() : 0;
        SearchService.Options options = new SearchService.Options(request.player(),
                since, since, Math.max(0, request.at()), Config.MAX_RESULTS.get(),
                Config.PROBABLE_LINK_SECONDS.get() * 1000L, Config.PROBABLE_LINK_DISTANCE.get());
        query(admin, request.id(), Permissions.SEARCH, store -> {
            // A missing index produces null, which the apply step turns into a storage-unavailable
            // notice.
            if (index == null) {
                return null;
            }
            SearchResult result = SearchService.search(store, index, query, options);
            List<SearchRows.ItemRow> items = new ArrayList<>();
            for (SearchResult.MatchedItem item : result.items()) {
                ItemStack sample = item.sample() == null ? ItemStack.EMPTY
                        : ItemCodec.decode(registries, item.sample(), 1);
                items.add(new SearchRows.ItemRow(item.itemId(),
                        item.fingerprint() == null ? "" : item.fingerprint(),
                        item.name() == null ? "" : item.name(), trimmed(sample, registries)));
            }
            List<SearchRows.HolderRow> holders = result.holders().stream()
                    .map(SearchRows.HolderRow::of).toList();
            List<SearchRows.LinkRow> trail = result.trail().stream()
                    .map(SearchRows.LinkRow::of).toList();
            return new Payloads.SearchResponse(request.id(), query.text(), items, holders, trail,
                    result.truncated());
        }, response -> {
            if (response == null) {
                notice(admin, request.id(), false, Texts.tr("inventorybackups.error.storage_unavailable"));
            } else {
                send(admin, response);
            }
        });
    }

    /**
     * Runs a read on the storage thread and answers on the server thread, with the
     * permission checked first and the admin's concurrency cap enforced.
     *
     * @param admin the admin
     * @param id    the request id
     * @param node  the permission the request needs
     * @param read  the storage-thread read producing the snapshot
     * @param apply the server-thread consumer of the snapshot
     * @param <T>   the snapshot type
     */
    private static <T> void query(ServerPlayer admin, int id, PermissionNode<Boolean> node,
                                  Function<BackupStore, T> read, Consumer<T> apply) {
        if (!check(admin, id, node)) {
            return;
        }
        BackupStore store = BackupService.store();
        if (store == null) {
            notice(admin, id, false, Texts.tr("inventorybackups.error.storage_unavailable"));
            return;
        }
        UUID uuid = admin.getUUID();
        // The cap counts per admin UUID across every request routed through query; permission and
        // storage refusals above return before a slot is taken.
        int flying = IN_FLIGHT.getOrDefault(uuid, 0);
        if (flying >= MAX_IN_FLIGHT) {
            notice(admin, id, false, Texts.tr("inventorybackups.ui.busy"));
            return;
        }
        IN_FLIGHT.put(uuid, flying + 1);
        // The completion runs on the server executor, so the count release and apply happen on the
        // server thread whichever thread the storage read finished on.
        store.call(() -> read.apply(store)).whenCompleteAsync((result, error) -> {
            // Released before the error check, so a failed read frees its slot too; mapping to
            // null removes the key, so idle admins leave no entry behind.
            IN_FLIGHT.computeIfPresent(uuid, (key, count) ->
                    count <= 1 ? null : count - 1);
            if (error != null) {
                InventoryBackups.LOGGER.error("Admin screen request failed", error);
                notice(admin, id, false, Texts.tr("inventorybackups.error.storage_unavailable"));
            } else if (!admin.hasDisconnected()) {
                apply.accept(result);
            }
        }, admin.server);
    }

    /**
     * Checks a permission node; on denial, answers the request with a failure notice.
     *
     * @param admin the admin
     * @param id    the request id
     * @param node  the node to check
     * @return whether the admin may proceed
     */
    private static boolean check(ServerPlayer admin, int id, PermissionNode<Boolean> node) {
        if (Permissions.has(admin, node)) {
            return true;
        }
        notice(admin, id, false, Texts.tr("inventorybackups.ui.no_permission", node.getNodeName()));
        return false;
    }

    /**
     * The loaded online target, or an offline player loaded from the save file.
     *
     * @param admin  the admin
     * @param id     the request id
     * @param target the target's uuid
     * @return the player to operate on, or {@code null} with a failure notice sent
     */
    private static @Nullable ServerPlayer editable(ServerPlayer admin, int id, UUID target) {
        ServerPlayer online = admin.server.getPlayerList().getPlayer(target);
        if (online != null) {
            return online;
        }
        GameProfileCache cache = admin.server.getProfileCache();
        // Falls back to the UUID string when there is no profile cache or no cached profile.
        String name = cache == null ? target.toString()
                : cache.get(target).map(GameProfile::getName).orElse(target.toString());
        Optional<ServerPlayer> offline = OfflinePlayers.acquire(admin.server, target, name);
        if (offline.isEmpty()) {
            notice(admin, id, false, Texts.tr("inventorybackups.error.no_save_file", name));
        }
        return offline.orElse(null);
    }

    /**
     * The player when online; otherwise an "offline" notice (used by snapshot).
     *
     * @param admin  the admin
     * @param id     the request id
     * @param target the target's uuid
     * @return the online player, or {@code null} with a notice sent
     */
    private static @Nullable ServerPlayer online(ServerPlayer admin, int id, UUID target) {
        ServerPlayer player = admin.server.getPlayerList().getPlayer(target);
        if (player == null) {
            notice(admin, id, false, Texts.tr("inventorybackups.ui.offline"));
        }
        return player;
    }

    /**
     * Sends an action acknowledgement.
     *
     * @param player  the admin
     * @param id      the request id (-1 for untracked refusals)
     * @param success whether the action succeeded
     * @param message the notice text
     */
    private static void notice(ServerPlayer player, int id, boolean success, Component message) {
        send(player, new Payloads.Notice(id, success, message));
    }

    /**
     * Sends a payload through the configured sender.
     *
     * @param player  the target player
     * @param payload the payload
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        sender.send(player, payload);
    }

    /**
     * Computes the player's full backup range (first entry anywhere .. last entry
     * anywhere), independent of the queried window.
     *
     * @param store  the open storage
     * @param player the player
     * @return the first and last entry, as a 0-2 element list
     */
    private static List<Entry> bounds(BackupStore store, UUID player) {
        List<Entry> bounds = new ArrayList<>();
        List<LocalDate> days = store.days(player);
        // Precondition: days is non-empty. A missing or empty first or last day yields fewer than
        // two entries; with a single day, both bounds come from that day.
        store.day(player, days.get(0)).ifPresent(day -> {
            if (!day.entries().isEmpty()) {
                bounds.add(day.entries().get(0));
            }
        });
        store.day(player, days.get(days.size() - 1)).ifPresent(day -> {
            if (!day.entries().isEmpty()) {
                bounds.add(day.entries().get(day.entries().size() - 1));
            }
        });
        return bounds;
    }

    /**
     * Reduces a timeline to roughly {@code max} entries for the wire: every marker is
     * kept, changes are thinned evenly, and the last entry always survives.
     */
    static List<Entry> downsample(List<Entry> entries, int max) {
        if (entries.size() <= max) {
            return entries;
        }
        long markers = entries.stream().filter(entry -> entry.trigger() != Trigger.CHANGE).count();
        long changes = entries.size() - markers;
        // Worked example: 1000 entries with 10 markers and max 100 give changes 990, room 90 and
        // step ceil(990 / 90) = 11, so 90 changes plus 10 markers plus possibly the last entry
        // survive, up to 101. When markers reach max, room is clamped to 1, step equals changes,
        // and the result still holds every marker, so it can exceed max.
        long room = Math.max(1, max - markers);
        long step = (changes + room - 1) / room;
        List<Entry> kept = new ArrayList<>();
        long seen = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // Markers are tested first, so the short-circuit means seen counts only CHANGE
            // entries; every step-th change is kept starting with the first, and the last entry
            // passes whatever its trigger.
            if (entry.trigger() != Trigger.CHANGE || seen++ % step == 0 || i == entries.size() - 1) {
                kept.add(entry);
            }
        }
        return kept;
    }

    /**
     * Fits one slot map to the wire budget: while the map is too large, the largest
     * stacks are replaced with trimmed copies.
     */
    static Int2ObjectMap<ItemStack> fit(Int2ObjectMap<ItemStack> items, RegistryAccess registries, int budget) {
        Int2ObjectMap<ItemStack> result = new Int2ObjectOpenHashMap<>();
        Map<Integer, Integer> sizes = new HashMap<>();
        int total = 0;
        for (Int2ObjectMap.Entry<ItemStack> entry : items.int2ObjectEntrySet()) {
            int size = size(entry.getValue(), registries);
            sizes.put(entry.getIntKey(), size);
            total += size;
            result.put(entry.getIntKey(), entry.getValue());
        }
        if (total <= budget) {
            return result;
        }
        List<Integer> largest = new ArrayList<>(sizes.keySet());
        // Largest first, so the fewest stacks are trimmed before the total fits.
        largest.sort(Comparator.comparing(sizes::get).reversed());
        for (int slot : largest) {
            if (total <= budget) {
                break;
            }
            ItemStack plain = trimmed(result.get(slot), registries);
            // Only the saving is subtracted. trimmed returns the same stack at or under 76,800
            // bytes, saving 0, so when no stack is that large the loop ends with the map still
            // over budget.
            total -= sizes.get(slot) - size(plain, registries);
            result.put(slot, plain);
        }
        return result;
    }

    /**
     * Replaces a stack larger than 76,800 wire bytes with a plain copy named as too large.
     */
    private static ItemStack trimmed(ItemStack stack, RegistryAccess registries) {
        // 76,800 bytes is 75 KiB; empty stacks are never re-measured or replaced.
        if (stack.isEmpty() || size(stack, registries) <= 76_800) {
            return stack;
        }
        // The copy keeps only item and count, dropping every component, and is renamed with the
        // original hover name.
        ItemStack plain = new ItemStack(stack.getItem(), stack.getCount());
        plain.set(DataComponents.CUSTOM_NAME, Texts.tr("inventorybackups.ui.too_large", stack.getHoverName()));
        return plain;
    }

    /**
     * A stack's exact wire size under the NeoForge connection type.
     */
    private static int size(ItemStack stack, RegistryAccess registries) {
        // A fresh unpooled buffer per measurement, released in finally even when encoding throws;
        // the size is the byte count under the NEOFORGE connection type.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries,
                ConnectionType.NEOFORGE);
        try {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
            return buf.readableBytes();
        } finally {
            buf.release();
        }
    }

    /**
     * Where response payloads go; the real one delivers over the network.
     */
    public interface Sender {
        /**
         * Delivers one payload to a player.
         *
         * @param player  the target player
         * @param payload the payload
         */
        void send(ServerPlayer player, CustomPacketPayload payload);
    }

    /**
     * Formats a context's position for chat, shortening vanilla dimension ids to their path.
     */
    private static final class ChatPosition {
        static String of(EntryContext context) {
            ResourceLocation id = ResourceLocation.tryParse(context.dimension());
            // Only the minecraft namespace is shortened; other and unparsable ids are shown as
            // stored.
            boolean vanilla = id != null && id.getNamespace().equals("minecraft");
            String dimension = vanilla ? id.getPath() : context.dimension();
            return dimension + " " + context.pos().getX() + " " + context.pos().getY() + " " + context.pos().getZ();
        }
    }
}
