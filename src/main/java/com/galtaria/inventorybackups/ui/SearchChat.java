/*
 * Formats search answers for chat. name picks the best known name for a UUID, and showSearch and
 * showContainer feed their rows through section, which sends a gold header, at most ten rows and a
 * count of the rest. showSearch sends a summary line, then the matched items, the holders and the
 * trail of transfers, where how words each link by its kind. An item with a fingerprint gets a
 * button that reruns the search for that fingerprint, and each holder's name lists their backups
 * on click. showContainer lists the put and take flows at one block, or sends a single info line
 * when there are none.
 */
package com.galtaria.inventorybackups.ui;

import com.galtaria.inventorybackups.backup.BackupKind;
import com.galtaria.inventorybackups.command.EntrySelector;
import com.galtaria.inventorybackups.index.SearchResult;
import com.galtaria.inventorybackups.storage.Flow;
import com.galtaria.inventorybackups.storage.FlowType;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;

/** Player names for search answers, and the chat form of a search result or a container history. */
public final class SearchChat {
    /** Lines shown per section; the rest is counted. */
    private static final int LINES = 10;

    private SearchChat() {
    }

    /** The online name, else the stored name, else the profile cache, else the UUID. */
    public static String name(MinecraftServer server, UUID uuid, @Nullable String storedName) {
        // An online player comes first, so the name they use now wins over an older stored one.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getScoreboardName();
        }
        // A blank stored name counts as missing.
        if (storedName != null && !storedName.isBlank()) {
            return storedName;
        }
        GameProfileCache cache = server.getProfileCache();
        // Both a missing profile cache and a cache miss fall back to the UUID string.
        return cache == null ? uuid.toString() : cache.get(uuid).map(GameProfile::getName).orElse(uuid.toString());
    }

    /** The matched items (a unique one traces on click), the holders and the trail, newest first. */
    public static void showSearch(CommandSourceStack source, SearchResult result) {
        MinecraftServer server = source.getServer();
        // Holders that still hold the item, counted for the summary line.
        long holding = result.holders().stream().filter(SearchResult.Holder::holdsNow).count();
        // The summary_more key is chosen when the result was truncated; the arguments are the
        // query text, the holder count, how many hold it now and the trail length.
        ChatUI.info(source, Texts.tr(result.truncated() ? "inventorybackups.ui.search.summary_more"
                        : "inventorybackups.ui.search.summary", ChatUI.value(result.query().text()),
                ChatUI.value(result.holders().size()), ChatUI.value(holding), ChatUI.value(result.trail().size())));
        section(source, "inventorybackups.ui.search.items", result.items(), item -> {
            MutableComponent line = Component.literal(ChatUI.id(item.itemId())).withStyle(ChatFormatting.WHITE);
            if (item.name() != null) {
                line.append(" \"" + item.name() + "\"");
            }
            String hex = item.fingerprint();
            // Without a fingerprint the row reads as all stacks. With one, the button shows at
            // most the first six hex characters, but its command searches "#" plus the whole hex,
            // quoted if needed.
            return line.append(" ").append(hex == null
                    ? Texts.tr("inventorybackups.ui.search.all_stacks").withStyle(ChatFormatting.GRAY)
                    : ChatUI.button("[#" + hex.substring(0, Math.min(6, hex.length())) + "]",
                            ChatFormatting.LIGHT_PURPLE,
                            ChatUI.command(BackupKind.INVENTORY,
                                    "search " + StringArgumentType.escapeIfRequired("#" + hex)),
                            Texts.tr("inventorybackups.ui.search.trace_hint")));
        });
        section(source, "inventorybackups.ui.search.holders", result.holders(), holder -> holder(server, holder));
        // An unknown sender shows "?"; each link reads "time from → to: how · place".
        section(source, "inventorybackups.ui.search.trail", result.trail(), link -> Component.literal(
                        EntrySelector.display(link.time()) + " ").withStyle(ChatFormatting.GRAY)
                .append(ChatUI.value((link.from() == null ? "?" : name(server, link.from(), link.fromName()))
                        + " \u2192 " + name(server, link.to(), link.toName())))
                .append(": ").append(how(link))
                .append(" \u00b7 " + ChatUI.place(link.dimension(), link.pos())));
    }

    /** Who put what into or took it out of the container at a position, newest first. */
    public static void showContainer(CommandSourceStack source, String dimension, BlockPos pos, List<Flow> flows) {
        String place = ChatUI.place(dimension, pos);
        // With no flows only this info line is sent, without a header.
        if (flows.isEmpty()) {
            ChatUI.info(source, Texts.tr("inventorybackups.search.container.none", ChatUI.value(place)));
            return;
        }
        // The place is the extra argument of the header text. Put or take follows the flow type,
        // and the item id loses its minecraft namespace.
        section(source, "inventorybackups.search.container.header", flows, flow -> Component.literal(
                        EntrySelector.display(flow.time()) + " ").withStyle(ChatFormatting.GRAY)
                .append(ChatUI.value(name(source.getServer(), flow.player(), flow.playerName()))).append(" ")
                .append(Texts.tr(flow.type() == FlowType.PUT ? "inventorybackups.search.container.put"
                                : "inventorybackups.search.container.take",
                        flow.count(), ChatUI.id(flow.item().getString("id")))),
                place);
    }

    /** The holder's name (a click lists their backups), then how many they hold since when, or held before. */
    private static Component holder(MinecraftServer server, SearchResult.Holder holder) {
        String name = name(server, holder.player(), holder.name());
        // A current holder shows "×count" and since when; a former one shows the most they held
        // and the first and last time seen.
        MutableComponent text = holder.holdsNow()
                ? Component.literal("\u00d7" + holder.count() + " ").append(Texts.tr(
                        "inventorybackups.ui.search.since", EntrySelector.display(holder.first())))
                : Texts.tr("inventorybackups.ui.search.max", holder.max()).append(" \u00b7 ").append(Texts.tr(
                        "inventorybackups.ui.search.seen", EntrySelector.display(holder.first()),
                        EntrySelector.display(holder.last())));
        // The button sits in an empty root next to a separate gray component, so only the name is
        // clickable and gray.
        return Component.literal("").append(ChatUI.button(name, ChatFormatting.WHITE,
                        ChatUI.command(BackupKind.INVENTORY, "list " + StringArgumentType.escapeIfRequired(name)),
                        Texts.tr("inventorybackups.ui.search.open_hint")))
                .append(Component.literal(" ").append(text).withStyle(ChatFormatting.GRAY));
    }

    private static <T> void section(CommandSourceStack source, String title, List<T> rows,
                                    Function<T, Component> line, Object... args) {
        // An empty list sends nothing, not even its header.
        if (rows.isEmpty()) {
            return;
        }
        source.sendSystemMessage(ChatUI.header(Texts.tr(title, args)));
        // With 13 rows, ten lines are sent and then the "more" line with 3.
        rows.stream().limit(LINES).forEach(row -> source.sendSystemMessage(line.apply(row)));
        if (rows.size() > LINES) {
            source.sendSystemMessage(Texts.tr("inventorybackups.search.more", rows.size() - LINES)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static Component how(SearchResult.TrailLink link) {
        // The count prefix appears only when positive, for example "×4 "; zero leaves it empty.
        String count = link.count() > 0 ? "\u00d7" + link.count() + " " : "";
        return switch (link.kind()) {
            case DROP -> Texts.tr("inventorybackups.ui.search.link.drop", count);
            case DEATH_LOOT -> Texts.tr("inventorybackups.ui.search.link.death", count);
            // A missing container id shows "?" and a missing position shows nothing.
            case CONTAINER -> Texts.tr("inventorybackups.ui.search.link.container", count,
                    link.container() == null || link.container().isEmpty() ? "?" : ChatUI.id(link.container()),
                    link.containerPos() == null ? "" : ChatUI.xyz(link.containerPos()));
            // The gap is shown in whole seconds, so 2500 ms reads as 2.
            case PROBABLE -> Texts.tr("inventorybackups.ui.search.link.probable", link.gapMillis() / 1000L);
        };
    }
}
