package com.galtaria.inventorybackups.ui;

import com.galtaria.inventorybackups.backup.BackupKind;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.permission.Permissions;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/** Tells the players who may view backups that someone died with items, with buttons to act on it. */
public final class DeathAlerts {
    private DeathAlerts() {
    }

    /** Whether the death loses anything: keepInventory is off and something would drop. */
    public static boolean worthTelling(ServerPlayer player) {
        if (player.serverLevel().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).get()) {
            return false;
        }
        return !player.getInventory().isEmpty()
                || ModSlots.any() && ModSlots.read(player).values().stream().anyMatch(stack -> !stack.isEmpty());
    }

    /** Sends the alert line to every online player holding the view permission. */
    public static void send(ServerPlayer dead, String cause, long time, EntryContext ctx) {
        if (!worthTelling(dead)) {
            return;
        }
        for (ServerPlayer player : dead.server.getPlayerList().getPlayers()) {
            if (Permissions.has(player, Permissions.VIEW)) {
                player.sendSystemMessage(line(dead, cause, time, ctx,
                        Permissions.has(player, Permissions.EDIT), Permissions.has(player, Permissions.RESTORE)));
            }
        }
    }

    /** The alert with view, restore (↻) and teleport buttons; each button is the only clickable part. */
    public static Component line(ServerPlayer dead, String cause, long time, EntryContext ctx,
                                 boolean canTeleport, boolean canRestore) {
        String selector = StringArgumentType.escapeIfRequired(dead.getScoreboardName()) + " " + time;
        MutableComponent line = ChatUI.prefixed(Texts.tr("inventorybackups.death.alert",
                ChatUI.value(dead.getScoreboardName()), cause,
                ctx.dimension().isEmpty() ? "?" : ChatUI.place(ctx.dimension(), ctx.pos())), ChatFormatting.GOLD);
        line.append(" ").append(ChatUI.viewButton(BackupKind.INVENTORY, selector));
        if (canRestore) {
            line.append(" ").append(ChatUI.restoreButton(BackupKind.INVENTORY, selector));
        }
        if (canTeleport && !ctx.dimension().isEmpty()) {
            line.append(" ").append(ChatUI.button("[\u2197]", ChatFormatting.LIGHT_PURPLE,
                    ChatUI.command(BackupKind.INVENTORY, "tp " + selector),
                    Texts.tr("inventorybackups.button.hover.teleport")));
        }
        return line;
    }
}
