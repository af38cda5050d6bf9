// Stand-in host console (no Minecraft counterpart): runs console lines, the host's verbs or else a command, on the server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Runs console lines on the server thread. A first word naming a host verb (join, leave, as, give,
 * clear, kill, op, deop, menu, move, close, modslot, setblock, open, toss, pickup or suggest)
 * drives players, inventories and blocks directly, and any other line runs as a server command.
 * Failures become console text: an IllegalArgumentException, including a bad number, prints its
 * message, and a missing word prints a missing-arguments note.
 */
public final class ServerConsole {
    private ServerConsole() {
    }

    /** Plain text of a message; the command of clickable text follows that text as " [/cmd]". */
    public static String render(Component message) {
        StringBuilder out = new StringBuilder();
        String[] click = {null};
        message.visit((style, text) -> {
            String command = style.getClickEvent() == null ? null : style.getClickEvent().getValue();
            // A click command is printed only when the run of text carrying it ends, so
            // neighbouring pieces with the same command share one bracket; e.g. "Click " plus
            // "here" with /help gives "Click here [/help]".
            if (click[0] != null && !click[0].equals(command)) {
                out.append(" [").append(click[0]).append(']');
            }
            click[0] = command;
            out.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        if (click[0] != null) {
            out.append(" [").append(click[0]).append(']');
        }
        return out.toString();
    }

    /** The offline-mode UUID of a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one console line on the server thread and waits until it is done. */
    public static void run(MinecraftServer server, String line) {
        server.call(() -> {
            try {
                // A suggestion keeps its trailing space: it asks for the next argument.
                String raw = line.stripLeading();
                handle(server, raw.startsWith("suggest ") ? raw : line.trim(), line.trim().split("\\s+"));
            } catch (IndexOutOfBoundsException e) {
                server.print("Missing arguments: " + line);
            } catch (IllegalArgumentException e) {
                server.print(e.getMessage());
            }
            return null;
        });
    }

    private static void handle(MinecraftServer server, String line, String[] w) {
        var players = server.getPlayerList();
        switch (w[0]) {
            case "join" -> {
                if (players.getPlayerByName(w[1]) != null) {
                    throw new IllegalArgumentException(w[1] + " is already online");
                }
                GameProfile profile = new GameProfile(offlineId(w[1]), w[1]);
                players.placeNewPlayer(new ServerPlayer(server, server.overworld(), profile));
            }
            case "leave" -> players.remove(player(server, w[1]));
            case "as" -> server.getCommands().performPrefixedCommand(
                    player(server, w[1]).createCommandSourceStack(), line.split("\\s+", 3)[2]);
            case "give" -> give(server, player(server, w[1]), line.split("\\s+", 3)[2]);
            case "clear" -> {
                ServerPlayer player = player(server, w[1]);
                int count = 0;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    count += player.getInventory().getItem(i).getCount();
                }
                player.getInventory().clearContent();
                server.print("Removed " + count + " item(s) from player " + player.getScoreboardName());
            }
            case "kill" -> {
                ServerPlayer player = player(server, w[1]);
                player.kill();
                players.respawn(player);
            }
            case "op", "deop" -> {
                ServerPlayer online = players.getPlayerByName(w[1]);
                GameProfile profile = online != null ? online.getGameProfile()
                        : server.getProfileCache().get(w[1]).orElse(new GameProfile(offlineId(w[1]), w[1]));
                if (w[0].equals("op")) {
                    players.op(profile);
                    server.print("Made " + profile.getName() + " a server operator");
                } else {
                    players.deop(profile);
                    server.print("Made " + profile.getName() + " no longer a server operator");
                }
            }
            case "menu" -> printMenu(server, player(server, w[1]));
            case "move" -> move(player(server, w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                    w.length > 4 ? Integer.parseInt(w[4]) : -1);
            case "close" -> player(server, w[1]).closeContainer();
            case "modslot" -> ModSlotVerb.run(server, player(server, w[1]), w);
            case "setblock" -> {
                Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(w[4]))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown block " + w[4]));
                server.overworld().setBlock(pos(w, 1), block.defaultBlockState(), 3);
                server.print("Changed the block at " + w[1] + ", " + w[2] + ", " + w[3]);
            }
            case "open" -> open(server, player(server, w[1]), pos(w, 2));
            case "toss" -> {
                ServerPlayer player = player(server, w[1]);
                int slot = Integer.parseInt(w[2]);
                ItemStack here = player.getInventory().getItem(slot);
                int count = w.length > 3 ? Integer.parseInt(w[3]) : here.getCount();
                player.drop(player.getInventory().removeItem(slot, count), true);
            }
            case "pickup" -> {
                ServerPlayer player = player(server, w[1]);
                int waiting = 0;
                for (Entity entity : player.level().getEntities().toArray(new Entity[0])) {
                    if (entity instanceof ItemEntity item && !item.isRemoved()) {
                        waiting += item.hasPickUpDelay() ? 1 : 0;
                        item.playerTouch(player);
                    }
                }
                server.print(player.getScoreboardName() + " touched the items lying around"
                        + (waiting > 0 ? "; " + waiting + " of them cannot be picked up yet" : ""));
            }
            case "suggest" -> {
                var dispatcher = server.getCommands().getDispatcher();
                String typed = line.substring("suggest".length()).stripLeading();
                typed = typed.startsWith("/") ? typed.substring(1) : typed;
                var parse = dispatcher.parse(typed, server.createCommandSourceStack());
                for (var suggestion : dispatcher.getCompletionSuggestions(parse).join().getList()) {
                    server.print(suggestion.getText() + (suggestion.getTooltip() == null ? ""
                            : "  (" + suggestion.getTooltip().getString() + ")"));
                }
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** {@code <item id>[<component>=<snbt>,...] [count]}, as the vanilla command takes it. */
    private static void give(MinecraftServer server, ServerPlayer player, String args) {
        // "diamond_sword[damage=5] 2" gives the item text "diamond_sword[damage=5]" and count 2;
        // with no trailing number the count is 1.
        var spec = java.util.regex.Pattern.compile("(.+?)(?:\\s+(\\d+))?").matcher(args.trim());
        spec.matches();
        int count = spec.group(2) == null ? 1 : Integer.parseInt(spec.group(2));
        String text = spec.group(1);
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id))
                .filter(i -> i != Items.AIR)
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
        ItemStack stack = new ItemStack(item, count);
        if (open >= 0) {
            // The stack is saved, its components entry is replaced by the parsed list, and it is
            // parsed back, then set to the requested count.
            CompoundTag tag = (CompoundTag) stack.copyWithCount(1).save(server.registryAccess());
            tag.put("components", components(text.substring(open + 1, text.lastIndexOf(']'))));
            stack = ItemStack.parse(server.registryAccess(), tag)
                    .orElseThrow(() -> new IllegalArgumentException("Invalid components: " + text))
                    .copyWithCount(count);
        }
        String name = stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        server.print("Gave " + count + " [" + name + "] to " + player.getScoreboardName());
    }

    /** {@code custom_name='"Blade"',damage=5} as a components tag; ids without a namespace are minecraft's. */
    private static CompoundTag components(String list) {
        StringBuilder snbt = new StringBuilder("{");
        char quote = 0;
        int depth = 0;
        for (char c : list.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
            // Only an '=' outside quotes and brackets becomes ':', so damage=5 turns into
            // damage:5, while '=' inside a quoted name or nested tag is kept.
            snbt.append(quote == 0 && depth == 0 && c == '=' ? ':' : c);
        }
        CompoundTag parsed;
        try {
            parsed = TagParser.parseTag(snbt.append('}').toString());
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException("Invalid components: " + e.getMessage());
        }
        CompoundTag components = new CompoundTag();
        for (String key : parsed.getAllKeys()) {
            components.put(key.contains(":") ? key : "minecraft:" + key, parsed.get(key));
        }
        return components;
    }

    private static void printMenu(MinecraftServer server, ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        server.print(player.getScoreboardName() + ": " + player.getMenuTitle().getString());
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (!stack.isEmpty()) {
                server.print(i + ": " + stack.getCount() + " x " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                        + " (" + stack.getHoverName().getString() + ")");
            }
        }
    }

    /**
     * Left-clicks "from", then left-clicks "to" (or right-clicks it {@code count} times, one item each),
     * puts any leftover back as a client would, then syncs the menu.
     */
    private static void move(ServerPlayer player, int from, int to, int count) {
        AbstractContainerMenu menu = player.containerMenu;
        if (from < 0 || to < 0 || from >= menu.slots.size() || to >= menu.slots.size()) {
            throw new IllegalArgumentException("Slots go from 0 to " + (menu.slots.size() - 1));
        }
        menu.clicked(from, 0, ClickType.PICKUP, player);
        // A negative count means none was given, so one left click puts down the whole carried
        // stack; otherwise each right click puts down one item.
        for (int i = 0; i < (count < 0 ? 1 : count); i++) {
            menu.clicked(to, count < 0 ? 0 : 1, ClickType.PICKUP, player);
        }
        if (!menu.getCarried().isEmpty()) {
            menu.clicked(from, 0, ClickType.PICKUP, player);
        }
        menu.broadcastChanges();
    }

    /** Right-clicks the block (PlayerInteractEvent.RightClickBlock), then opens its block entity's menu. */
    private static void open(MinecraftServer server, ServerPlayer player, BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos));
        if (server.overworld().getBlockEntity(pos) instanceof MenuProvider provider) {
            player.openMenu(provider);
        } else {
            server.print("Nothing to open at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        }
    }
}
