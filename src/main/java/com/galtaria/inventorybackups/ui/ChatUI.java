/*
 * Builds the chat messages of the backup commands from translated texts: gold headers between
 * dashes, prefixed info, success and error lines, white values, and buttons that run a command
 * under the kind's root. showHelp sends one yellow usage line for each subcommand the source's
 * permissions allow. showList filters the entries and cuts them into pages of ten. It then sends a
 * header, one line per entry with its buttons, and a footer whose arrows rerun the same list
 * command for the neighbouring page. Every button command is built through command, so all of them
 * start with "/" and the kind's id.
 */
package com.galtaria.inventorybackups.ui;

import com.galtaria.inventorybackups.backup.BackupKind;
import com.galtaria.inventorybackups.command.EntrySelector;
import com.galtaria.inventorybackups.permission.Permissions;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.Trigger;
import com.galtaria.inventorybackups.util.PlayerResolver.ResolvedPlayer;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Chat building blocks of the commands: prefixed messages, values, buttons, help and lists. */
public final class ChatUI {
    /**
     * Entries per list page, and the divisor of the page count.
     */
    private static final int PAGE = 10;

    private ChatUI() {
    }

    /** The subcommands of a root that this source may use. */
    public static void showHelp(CommandSourceStack source, BackupKind kind) {
        source.sendSystemMessage(header(Texts.tr("inventorybackups.help.header", "/" + kind.id())));
        help(source, kind, Permissions.EDIT, "player", "<player>");
        help(source, kind, Permissions.VIEW, "list", "<player> [filter] [page]");
        help(source, kind, Permissions.VIEW, "view", "<player> <backup>");
        help(source, kind, Permissions.RESTORE, "set", "<player> <backup>");
        help(source, kind, Permissions.RESTORE, "copy", "<player> <backup>");
        help(source, kind, Permissions.RESTORE, "undo", "<player>");
        help(source, kind, Permissions.VIEW, "snapshot", "<player>");
        // Only the inventory root lists these extra subcommands; other kinds show just the seven
        // above.
        if (kind == BackupKind.INVENTORY) {
            help(source, kind, Permissions.VIEW, "stats", "");
            help(source, kind, Permissions.UI, "ui", "");
            help(source, kind, Permissions.SEARCH, "search", "<query> [within]");
            help(source, kind, Permissions.SEARCH, "container", "<x> <y> <z> [within]");
            help(source, kind, Permissions.EDIT, "tp", "<player> <backup>");
        }
    }

    private static void help(CommandSourceStack source, BackupKind kind, PermissionNode<Boolean> node,
                             String sub, String args) {
        // A subcommand the source lacks the node for is left out entirely, so users see only what
        // they may run.
        if (Permissions.has(source, node)) {
            // Trimming drops the trailing space when args is empty, so "stats" gives "/<id> stats"
            // with no space at the end.
            source.sendSystemMessage(Component.literal(command(kind, (sub + " " + args).trim()))
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(" - ").append(Texts.tr("inventorybackups.help." + sub))
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    /** One page of the entries that match the filter, newest first, with buttons per entry and page. */
    public static void showList(CommandSourceStack source, BackupKind kind, ResolvedPlayer player,
                                List<Entry> entries, String filter, int page) {
        // Keeps the order of the given list; only entries that EntrySelector.matches accepts for
        // the filter are counted and paged.
        List<Entry> shown = entries.stream().filter(entry -> EntrySelector.matches(entry, filter)).toList();
        if (shown.isEmpty()) {
            info(source, Texts.tr("inventorybackups.list.empty", value(player.name())));
            return;
        }
        // Ceiling division: 23 entries give (23 + 9) / 10 = 3 pages.
        int pages = (shown.size() + PAGE - 1) / PAGE;
        // A page past the end shows the last one, so asking for page 5 of 3 shows page 3.
        int current = Math.min(page, pages);
        // Quoted when needed so the name stays a single argument inside the button commands.
        String name = StringArgumentType.escapeIfRequired(player.name());
        boolean restore = Permissions.has(source, Permissions.RESTORE);
        source.sendSystemMessage(header(Texts.tr("inventorybackups." + kind.id() + ".list.header",
                value(player.name()), value(current), value(pages))));
        // Page 3 of 23 entries takes indices 20 to 22; the min keeps the last page short instead
        // of running past the list.
        for (Entry entry : shown.subList((current - 1) * PAGE, Math.min(shown.size(), current * PAGE))) {
            // The selector is the escaped name and the entry's raw time, the form that the view,
            // set and copy buttons pass on.
            String selector = name + " " + entry.time();
            MutableComponent line = Component.literal(EntrySelector.display(entry.time()) + " ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Texts.tr("inventorybackups.trigger." + entry.trigger().key())
                            .withStyle(ChatFormatting.WHITE));
            if (entry.changed() > 0) {
                line.append(" · ").append(Texts.tr("inventorybackups.entry.changed", entry.changed()));
            }
            String detail = entry.context().detail();
            // A restore entry's detail holds a time number, so it is parsed and shown in display
            // form; other details are shown as they are.
            if (detail != null && !detail.isEmpty()) {
                line.append(" · " + (entry.trigger() == Trigger.RESTORE
                        ? EntrySelector.display(Long.parseLong(detail)) : detail));
            }
            line.append(" ").append(viewButton(kind, selector));
            // Restore and copy buttons appear only with the restore permission; the view button is
            // on every line.
            if (restore) {
                line.append(" ").append(restoreButton(kind, selector))
                        .append(" ").append(button("[+]", ChatFormatting.YELLOW, command(kind, "copy " + selector),
                                Texts.tr("inventorybackups.button.hover.copy")));
            }
            source.sendSystemMessage(line);
        }
        // The filter is always written, an empty one as "", so the page number lands in the page
        // argument and not in the filter slot.
        String list = "list " + name + " "
                + (filter.isEmpty() ? "\"\"" : StringArgumentType.escapeIfRequired(filter)) + " ";
        MutableComponent footer = Component.literal("");
        // The previous arrow appears only after page 1 and the next arrow only before the last
        // page; the rule always sits between them.
        if (current > 1) {
            footer.append(button("[<] ", ChatFormatting.YELLOW, command(kind, list + (current - 1)),
                    Texts.tr("inventorybackups.button.hover.previous")));
        }
        footer.append(rule());
        if (current < pages) {
            footer.append(button(" [>]", ChatFormatting.YELLOW, command(kind, list + (current + 1)),
                    Texts.tr("inventorybackups.button.hover.next")));
        }
        source.sendSystemMessage(footer);
    }

    public static void info(CommandSourceStack source, Component message) {
        // The false flag keeps this reply from being echoed to other operators; success passes
        // true so its result is.
        source.sendSuccess(() -> prefixed(message, ChatFormatting.GRAY), false);
    }

    public static void success(CommandSourceStack source, Component message) {
        source.sendSuccess(() -> prefixed(message, ChatFormatting.GREEN), true);
    }

    public static void error(CommandSourceStack source, Component message) {
        source.sendFailure(prefixed(message, ChatFormatting.RED));
    }

    /** "[Backups] " and the message in the given colour. */
    static MutableComponent prefixed(Component message, ChatFormatting color) {
        // Wrapping the message in an empty literal colours it without calling withStyle on the
        // caller's component, which would change that component itself.
        return Component.literal("[").append(Texts.tr("inventorybackups.prefix")).append("] ")
                .withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal("").append(message).withStyle(color));
    }

    /** A highlighted value inside a message. */
    public static MutableComponent value(Object value) {
        // String.valueOf lets numbers and any other object be shown; null reads as "null".
        return Component.literal(String.valueOf(value)).withStyle(ChatFormatting.WHITE);
    }

    /** A clickable label that runs a command and explains itself on hover; it has no children. */
    public static MutableComponent button(String label, ChatFormatting color, String command, Component hover) {
        // RUN_COMMAND runs the command as the clicking player; with no children, the clickable
        // area is exactly the label.
        return Component.literal(label).withStyle(color).withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
    }

    /** The button that shows the entry a selector ("player time") picks. */
    static MutableComponent viewButton(BackupKind kind, String selector) {
        return button("[\u2261]", ChatFormatting.AQUA, command(kind, "view " + selector),
                Texts.tr("inventorybackups.button.hover.view"));
    }

    /** The button that restores the entry a selector picks. */
    static MutableComponent restoreButton(BackupKind kind, String selector) {
        return button("[\u21bb]", ChatFormatting.GREEN, command(kind, "set " + selector),
                Texts.tr("inventorybackups.button.hover.restore"));
    }

    public static String command(BackupKind kind, String rest) {
        // For example command(kind, "view Steve 123") gives "/" + kind.id() + " view Steve 123".
        return "/" + kind.id() + " " + rest;
    }

    public static Component header(Component title) {
        return Component.literal("--- ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("").append(title).withStyle(ChatFormatting.GOLD))
                .append(" ---");
    }

    public static Component rule() {
        // Thirty dark gray dashes, used in the list footer between the page arrows.
        return Component.literal("-".repeat(30)).withStyle(ChatFormatting.DARK_GRAY);
    }

    /** "dimension x y z", the dimension without a minecraft namespace. */
    public static String place(String dimension, BlockPos pos) {
        // For example "minecraft:overworld" at (1, 64, -3) gives "overworld 1 64 -3".
        return id(dimension) + " " + xyz(pos);
    }

    /** "x y z". */
    static String xyz(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** An id without its minecraft namespace. */
    public static String id(String id) {
        // 10 is the length of "minecraft:", so ids of other namespaces are kept whole.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }
}
