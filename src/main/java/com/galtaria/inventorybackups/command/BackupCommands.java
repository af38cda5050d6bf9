/*
 * Builds the Brigadier command tree for backups, with one root literal per BackupKind, and runs
 * its subcommands against the backup store. Each subcommand first resolves the target name. Reads
 * then go through query, which runs a read inside the store's call and hands the result back on
 * the server thread, or through withState, which adds the parsing of the backup selector. Writes
 * to a player go through editable, which returns either the online player or an offline-loaded
 * copy that the caller releases afterwards. Every branch is filtered by a permission node, so what
 * a source may run decides what appears in its command tree.
 */
package com.galtaria.inventorybackups.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.BackupKind;
import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.backup.ChangeTracker;
import com.galtaria.inventorybackups.backup.OfflinePlayers;
import com.galtaria.inventorybackups.backup.PerfStats;
import com.galtaria.inventorybackups.backup.Restorer;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;
import com.galtaria.inventorybackups.menu.ReadOnlyChestMenu;
import com.galtaria.inventorybackups.network.ServerRequests;
import com.galtaria.inventorybackups.permission.Permissions;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;
import com.galtaria.inventorybackups.ui.ChatUI;
import com.galtaria.inventorybackups.ui.Texts;
import com.galtaria.inventorybackups.util.PlayerResolver;
import com.galtaria.inventorybackups.util.PlayerResolver.ResolvedPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import org.jetbrains.annotations.Nullable;

/**
 * One root command per {@link BackupKind} and every subcommand beneath it.
 *
 * <p>Every branch is gated on {@link Permissions}, so a denied subcommand is absent from the tree
 * and so from tab completion too.
 */
public final class BackupCommands {
    /**
     * Caps how many stored entries tab completion offers, counted newest first; "latest" is
     * offered on top of these.
     */
    private static final int SUGGESTED_ENTRIES = 30;

    private BackupCommands() {}

    /** Registers one root per kind, each carrying the kind it operates on. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each kind registers its own root named by kind.id(), so the same subcommand names exist
        // once under every root.
        for (BackupKind kind : BackupKind.values()) {
            dispatcher.register(tree(kind));
        }
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree(BackupKind kind) {
        // hasAny gates the root itself, so a source holding any node at all sees it; running the
        // bare root shows that kind's help and counts as success.
        var root = Commands.literal(kind.id())
                .requires(Permissions::hasAny)
                .executes(ctx -> {
                    ChatUI.showHelp(ctx.getSource(), kind);
                    return 1;
                });

        // Opens the kind's live, editable menu.
        root.then(Commands.literal("player").requires(needs(Permissions.EDIT))
                .then(target().executes(ctx -> openLive(ctx, kind))));

        // Three entry points share one handler. "list <target>" uses an empty filter and page 1,
        // adding a filter keeps page 1, and integer(1) rejects any page below 1 at parse time. For
        // example, "list Steve auto 2" calls list with the filter "auto" and page 2.
        root.then(Commands.literal("list").requires(needs(Permissions.VIEW))
                .then(target().executes(ctx -> list(ctx, kind, "", 1))
                .then(Commands.argument("filter", StringArgumentType.string())
                        .executes(ctx -> list(ctx, kind, StringArgumentType.getString(ctx, "filter"), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> list(ctx, kind, StringArgumentType.getString(ctx, "filter"),
                                        IntegerArgumentType.getInteger(ctx, "page")))))));

        root.then(Commands.literal("view").requires(needs(Permissions.VIEW))
                .then(target().then(backup().executes(ctx -> view(ctx, kind)))));

        // "set" is the restore path; it needs RESTORE, not EDIT.
        root.then(Commands.literal("set").requires(needs(Permissions.RESTORE))
                .then(target().then(backup().executes(ctx -> restore(ctx, kind)))));

        root.then(Commands.literal("copy").requires(needs(Permissions.RESTORE))
                .then(target().then(backup().executes(ctx -> copy(ctx, kind)))));

        // undo is registered under every root but takes no kind; the handler always works on the
        // full inventory state.
        root.then(Commands.literal("undo").requires(needs(Permissions.RESTORE))
                .then(target().executes(BackupCommands::undo)));

        // Taking a snapshot writes a new entry, yet it is gated on VIEW rather than RESTORE.
        root.then(Commands.literal("snapshot").requires(needs(Permissions.VIEW))
                .then(target().executes(BackupCommands::snapshot)));

        // Stats and the overview screen hang off the inventory root only.
        if (kind == BackupKind.INVENTORY) {
            root.then(Commands.literal("stats").requires(needs(Permissions.VIEW))
                    .executes(BackupCommands::stats));
            root.then(Commands.literal("ui").requires(needs(Permissions.UI))
                    .executes(BackupCommands::openScreen));
        }
        return root;
    }

    /**
     * Package-visible so other command builders can gate branches the same way; the predicate is
     * checked again for each source.
     */
    static Predicate<CommandSourceStack> needs(PermissionNode<Boolean> node) {
        return source -> Permissions.has(source, node);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> target() {
        // string() accepts quoted names, so names containing spaces can still be typed.
        return Commands.argument("target", StringArgumentType.string()).suggests(PlayerSuggestions::players);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> backup() {
        return Commands.argument("backup", StringArgumentType.string()).suggests(BackupCommands::suggestEntries);
    }

    private static CompletableFuture<Suggestions> suggestEntries(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Suggestions need both the store and a resolvable target; if either is missing, an empty
        // suggestion set is returned rather than an error.
        BackupStore store = BackupService.store();
        Optional<ResolvedPlayer> target = PlayerResolver.resolve(
                ctx.getSource().getServer(), StringArgumentType.getString(ctx, "target"));
        if (store == null || target.isEmpty()) {
            return builder.buildFuture();
        }
        // Reads every entry of the target, over the whole time range, inside the store's call,
        // then builds suggestions from the newest-first list once the future completes.
        return store.call(() -> newestFirst(store.entries(target.get().uuid(), 0, Long.MAX_VALUE)))
                .thenApply(entries -> {
                    // "latest" is added without checking the typed prefix, unlike the timestamp
                    // values below.
                    builder.suggest(EntrySelector.LATEST);
                    // Limits the list to the first SUGGESTED_ENTRIES entries, with min guarding
                    // against fewer entries; an empty history yields only "latest".
                    for (Entry entry : entries.subList(0, Math.min(SUGGESTED_ENTRIES, entries.size()))) {
                        // The value is inserted literally, so it must be a valid millisecond
                        // selector; the label is what the user reads in the picker, with what
                        // caused the entry.
                        String value = Long.toString(entry.time());
                        // Compared against the raw remaining input, so typing "17" keeps only
                        // epochs whose digits start with 17.
                        if (value.startsWith(builder.getRemaining())) {
                            builder.suggest(value, Component.literal(
                                    EntrySelector.display(entry.time()) + " ")
                                    .append(Texts.tr("inventorybackups.trigger." + entry.trigger().key())));
                        }
                    }
                    return builder.build();
                });
    }

    // --- subcommands ---

    private static int list(CommandContext<CommandSourceStack> ctx, BackupKind kind, String filter, int page) {
        // resolveTarget has already reported the failure, so returning 0 only marks the command as
        // failed.
        Optional<ResolvedPlayer> target = resolveTarget(ctx, kind);
        if (target.isEmpty()) {
            return 0;
        }
        ResolvedPlayer player = target.get();
        // The read is asynchronous, so 1 is returned before the list reaches chat; a storage
        // failure is reported later by query.
        query(ctx.getSource(),
                store -> newestFirst(store.entries(player.uuid(), 0, Long.MAX_VALUE)),
                entries -> ChatUI.showList(ctx.getSource(), kind, player, entries, filter, page));
        return 1;
    }

    private static int view(CommandContext<CommandSourceStack> ctx, BackupKind kind) throws CommandSyntaxException {
        // Fails for non-player sources before any lookup, since the preview opens as a menu on the
        // executor.
        ServerPlayer executor = ctx.getSource().getPlayerOrException();
        withState(ctx, kind, (target, state) -> {
            // The container is sized rows times 9, for example 3 rows give 27 slots, and
            // kind.preview decides which preview slot each stored item lands in.
            Container preview = new SimpleContainer(kind.previewRows() * 9);
            kind.preview(state.items()).int2ObjectEntrySet()
                    .forEach(slot -> preview.setItem(slot.getIntKey(), slot.getValue()));
            String time = EntrySelector.display(state.entry().time());
            var title = Texts.tr(key(kind, "preview.title"), target.name(), time);
            // menuType must agree with previewRows, or the menu layout would not match the
            // container size.
            executor.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, opener) -> new ReadOnlyChestMenu(
                            menuType(kind), containerId, inventory, preview, kind.previewRows()),
                    title));
            ChatUI.info(ctx.getSource(), Texts.tr(key(kind, "info.viewing"), ChatUI.value(time)));
        });
        return 1;
    }

    private static int restore(CommandContext<CommandSourceStack> ctx, BackupKind kind) {
        withState(ctx, kind, (target, state) -> {
            // editable reports a missing save file itself, so a null result just ends the action.
            ServerPlayer player = editable(ctx, target);
            if (player == null) {
                return;
            }
            String time = EntrySelector.display(state.entry().time());
            // The two flags choose what is written: an inventory restore writes the inventory and
            // an ender-chest restore writes the ender chest. The source's text name is passed
            // along as the actor.
            Restorer.restore(player, state, kind == BackupKind.INVENTORY,
                    kind == BackupKind.ENDER_CHEST, ctx.getSource().getTextName());
            // Called as soon as the restore is done, as editable's contract requires, whether the
            // player is online or loaded from disk.
            OfflinePlayers.release(player);
            // The success line carries a clickable button that runs "undo <name>" under this
            // kind's root.
            ChatUI.success(ctx.getSource(),
                    Texts.tr(key(kind, "success.restored"), ChatUI.value(time),
                            ChatUI.value(player.getScoreboardName()))
                            .append(" ")
                            .append(ChatUI.button("[\u21b6]", ChatFormatting.YELLOW,
                                    ChatUI.command(kind, "undo " + player.getScoreboardName()),
                                    Texts.tr("inventorybackups.button.hover.undo"))));
            player.sendSystemMessage(Texts.tr(key(kind, "info.restored"), ChatUI.value(time))
                    .withStyle(ChatFormatting.GRAY));
        });
        return 1;
    }

    private static int copy(CommandContext<CommandSourceStack> ctx, BackupKind kind)
            throws CommandSyntaxException {
        // copy hands items to the executor, so only a player source can run it.
        ServerPlayer executor = ctx.getSource().getPlayerOrException();
        withState(ctx, kind, (target, state) -> {
            // Only the slots this kind covers, the same ones `set` would write.
            List<ItemStack> stacks = new ArrayList<>();
            // Filters by covers so the copied items are the same slots a set would write, not
            // everything stored in the state.
            state.items().int2ObjectEntrySet().forEach(slot -> {
                if (kind.covers(slot.getIntKey())) {
                    stacks.add(slot.getValue());
                }
            });
            // The target's data is left untouched; only the executor receives the stacks.
            Restorer.give(executor, stacks);
            ChatUI.success(ctx.getSource(),
                    Texts.tr(key(kind, "success.copied"),
                            ChatUI.value(EntrySelector.display(state.entry().time())),
                            ChatUI.value(target.name())));
        });
        return 1;
    }

    private static int undo(CommandContext<CommandSourceStack> ctx) {
        // Resolves as INVENTORY, so the ender-chest-disabled check in resolveTarget never blocks
        // undo.
        Optional<ResolvedPlayer> target = resolveTarget(ctx, BackupKind.INVENTORY);
        if (target.isEmpty()) {
            return 0;
        }
        ResolvedPlayer resolved = target.get();
        // Runs inside the store call. It finds the newest RESTORE entry and asks for the state one
        // millisecond before it, which is what existed just before that restore. For example, a
        // restore at time 1000 looks up stateAt(uuid, 999).
        query(ctx.getSource(), store -> {
            List<Entry> entries = newestFirst(store.entries(resolved.uuid(), 0, Long.MAX_VALUE));
            return entries.stream()
                    .filter(entry -> entry.trigger() == Trigger.RESTORE)
                    .findFirst()
                    .flatMap(restore -> store.stateAt(resolved.uuid(), restore.time() - 1));
        }, stateOpt -> {
            // Empty both when no restore was ever recorded and when nothing is stored before it.
            if (stateOpt.isEmpty()) {
                ChatUI.error(ctx.getSource(), Texts.tr("inventorybackups.error.no_undo",
                        ChatUI.value(resolved.name())));
                return;
            }
            ServerPlayer player = editable(ctx, resolved);
            if (player == null) {
                return;
            }
            // Always rewrites the inventory; the ender chest is rewritten only while the config
            // enables it.
            Restorer.restore(player, stateOpt.get(), true,
                    Config.ENDER_CHEST_ENABLED.get(), ctx.getSource().getTextName());
            OfflinePlayers.release(player);
            ChatUI.success(ctx.getSource(),
                    Texts.tr("inventorybackups.success.undone",
                            ChatUI.value(player.getScoreboardName()),
                            ChatUI.value(EntrySelector.display(stateOpt.get().entry().time()))));
        });
        return 1;
    }

    private static int snapshot(CommandContext<CommandSourceStack> ctx) {
        Optional<ResolvedPlayer> target = resolveTarget(ctx, BackupKind.INVENTORY);
        if (target.isEmpty()) {
            return 0;
        }
        // Capturing needs the live player, so offline targets are rejected here rather than
        // loaded.
        ServerPlayer player = onlineOrError(ctx, target.get(),
                "inventorybackups.error.player_offline_cannot_view");
        if (player == null) {
            return 0;
        }
        // Recorded with the COMMAND trigger and the issuing source as actor, which lets list
        // filters tell it apart from automatic entries.
        ChangeTracker.capture(player, Trigger.COMMAND,
                EntryContext.of(player).withActor(ctx.getSource().getTextName()));
        ChatUI.success(ctx.getSource(),
                Texts.tr("inventorybackups.success.snapshot", ChatUI.value(player.getScoreboardName())));
        return 1;
    }

    private static int stats(CommandContext<CommandSourceStack> ctx) {
        BackupStore store = BackupService.store();
        // stats reads the store synchronously, so it checks for the store directly instead of
        // going through query.
        if (store == null) {
            ChatUI.error(ctx.getSource(), Texts.tr("inventorybackups.error.storage_unavailable"));
            return 0;
        }
        PerfStats.Snapshot perf = PerfStats.snapshot();
        BackupStore.Stats written = store.stats();
        CommandSourceStack source = ctx.getSource();
        source.sendSystemMessage(ChatUI.header(Texts.tr("inventorybackups.stats.header")));
        source.sendSystemMessage(Texts.tr("inventorybackups.stats.players",
                ChatUI.value(ChangeTracker.trackedPlayers())).withStyle(ChatFormatting.GRAY));
        // Per-tick cost is shown to 4 decimals and per-capture cost to 3, since both are fractions
        // of a millisecond.
        source.sendSystemMessage(Texts.tr("inventorybackups.stats.main_thread",
                ChatUI.value(String.format("%.4f", perf.millisPerPlayerTick())),
                ChatUI.value(String.format("%.3f", perf.millisPerCapture()))).withStyle(ChatFormatting.GRAY));
        // Integer division truncates to whole KiB, so 1536 bytes shows as 1.
        source.sendSystemMessage(Texts.tr("inventorybackups.stats.written",
                ChatUI.value(written.entries()),
                ChatUI.value(written.bytes() / 1024),
                ChatUI.value(written.bytesPerChange()),
                ChatUI.value(written.skipped())).withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(ChatUI.rule());
        return 1;
    }

    private static int openScreen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The screen only works with a matching client; other players get an error and nothing is
        // sent.
        if (!ServerRequests.hasScreen(player)) {
            ChatUI.error(ctx.getSource(), Texts.tr("inventorybackups.ui.requires_client"));
            return 0;
        }
        // Sending the hello is all that happens here; the screen itself is driven from that
        // exchange.
        ServerRequests.sendHello(player);
        return 1;
    }

    private static int openLive(CommandContext<CommandSourceStack> ctx, BackupKind kind)
            throws CommandSyntaxException {
        // The executor is checked first, so a console source fails before the target is resolved.
        ServerPlayer executor = ctx.getSource().getPlayerOrException();
        Optional<ResolvedPlayer> target = resolveTarget(ctx, kind);
        if (target.isEmpty()) {
            return 0;
        }
        ServerPlayer player = editable(ctx, target.get());
        if (player == null) {
            return 0;
        }
        // The boolean picks the target's ender chest over the main inventory for the live menu.
        LivePlayerMenu.open(executor, player, kind == BackupKind.ENDER_CHEST,
                Texts.tr(key(kind, "player.title"), player.getScoreboardName()));
        ChatUI.info(ctx.getSource(), Texts.tr(key(kind, "info.viewing_player"),
                ChatUI.value(player.getScoreboardName())));
        return 1;
    }

    // --- shared plumbing ---

    static void withState(CommandContext<CommandSourceStack> ctx, BackupKind kind, StateAction action) {
        // The steps run in order: resolve the target, parse the selector, read the state, then run
        // the action on the server thread. Each failure reports its own error and stops the chain.
        Optional<ResolvedPlayer> target = resolveTarget(ctx, kind);
        if (target.isEmpty()) {
            return;
        }
        String name = StringArgumentType.getString(ctx, "backup");
        // Accepts "latest" (mapped to Long.MAX_VALUE), a plain millisecond epoch, or a timestamp
        // name that selects the last millisecond of its second.
        OptionalLong time = EntrySelector.parse(name);
        if (time.isEmpty()) {
            ChatUI.error(ctx.getSource(),
                    Texts.tr("inventorybackups.error.backup_not_found", ChatUI.value(name)));
            return;
        }
        ResolvedPlayer player = target.get();
        // The same not-found message covers both an unparseable selector and a time for which the
        // store returns no state.
        query(ctx.getSource(), store -> store.stateAt(player.uuid(), time.getAsLong()), stateOpt -> {
            if (stateOpt.isEmpty()) {
                ChatUI.error(ctx.getSource(),
                        Texts.tr("inventorybackups.error.backup_not_found", ChatUI.value(name)));
                return;
            }
            action.run(player, stateOpt.get());
        });
    }

    /**
     * Package-visible helper that every asynchronous read in the command tree goes through.
     */
    static <T> void query(CommandSourceStack source, Function<BackupStore, T> read,
                                  Consumer<T> then) {
        // With no store, the error is reported at once and neither read nor then ever runs.
        BackupStore store = BackupService.store();
        if (store == null) {
            ChatUI.error(source, Texts.tr("inventorybackups.error.storage_unavailable"));
            return;
        }
        // The server is passed as the executor, so then and the error reply run on the server
        // thread, where touching players and sending messages is expected. A failed read is logged
        // and reported, and then is skipped.
        store.call(() -> read.apply(store)).whenCompleteAsync((result, error) -> {
            if (error != null) {
                InventoryBackups.LOGGER.error("Backup query failed", error);
                ChatUI.error(source, Texts.tr("inventorybackups.error.storage_unavailable"));
            } else {
                then.accept(result);
            }
        }, source.getServer());
    }

    private static List<Entry> newestFirst(List<Entry> entries) {
        // Reverses a copy, so the list returned by the store is never modified.
        List<Entry> copy = new ArrayList<>(entries);
        Collections.reverse(copy);
        return copy;
    }

    /**
     * The named player as a ServerPlayer this command can edit: the live player if online,
     * otherwise an offline-load copy. Null means no save file was found; the error is reported
     * here.
     *
     * <p>Must be released with {@link OfflinePlayers#release} once the caller is done.
     */
    @Nullable
    private static ServerPlayer editable(CommandContext<CommandSourceStack> ctx, ResolvedPlayer target) {
        // An online player is returned as is and takes precedence over any save file.
        MinecraftServer server = ctx.getSource().getServer();
        ServerPlayer online = server.getPlayerList().getPlayer(target.uuid());
        if (online != null) {
            return online;
        }
        // Loads the player from disk by UUID; the name is handed along for the copy being built.
        Optional<ServerPlayer> offline = OfflinePlayers.acquire(server, target.uuid(), target.name());
        if (offline.isEmpty()) {
            ChatUI.error(ctx.getSource(),
                    Texts.tr("inventorybackups.error.no_save_file", ChatUI.value(target.name())));
        }
        return offline.orElse(null);
    }

    private static @Nullable ServerPlayer onlineOrError(
            CommandContext<CommandSourceStack> ctx, ResolvedPlayer target, String messageKey) {
        // Unlike editable, this never falls back to a save file; the caller chooses the message
        // key.
        ServerPlayer player = ctx.getSource().getServer().getPlayerList().getPlayer(target.uuid());
        if (player == null) {
            ChatUI.error(ctx.getSource(), Texts.tr(messageKey, ChatUI.value(target.name())));
        }
        return player;
    }

    private static Optional<ResolvedPlayer> resolveTarget(CommandContext<CommandSourceStack> ctx, BackupKind kind) {
        // Checked before the name lookup, so with ender chests disabled no player-not-found error
        // can appear for that root.
        if (kind == BackupKind.ENDER_CHEST && !Config.ENDER_CHEST_ENABLED.get()) {
            ChatUI.error(ctx.getSource(), Texts.tr("inventorybackups.error.enderchest_disabled"));
            return Optional.empty();
        }
        // Both this method and the suggestion code resolve the same "target" argument through
        // PlayerResolver, so suggestions and execution agree on who is meant.
        String name = StringArgumentType.getString(ctx, "target");
        Optional<ResolvedPlayer> target = PlayerResolver.resolve(ctx.getSource().getServer(), name);
        if (target.isEmpty()) {
            ChatUI.error(ctx.getSource(),
                    Texts.tr("inventorybackups.error.player_not_found", ChatUI.value(name)));
        }
        return target;
    }

    private static MenuType<?> menuType(BackupKind kind) {
        // Any row count other than 3 gets the 6-row menu type.
        return kind.previewRows() == 3 ? MenuType.GENERIC_9x3 : MenuType.GENERIC_9x6;
    }

    private static String key(BackupKind kind, String tail) {
        // For a kind whose id is k, the tail "preview.title" gives
        // "inventorybackups.k.preview.title", so each kind keeps its own translation keys.
        return "inventorybackups." + kind.id() + "." + tail;
    }

    /**
     * Receives the resolved target and the state that was found; withState calls it only on
     * success, on the server thread.
     */
    interface StateAction {
        void run(ResolvedPlayer target, StateView state);
    }
}
