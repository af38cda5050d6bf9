package com.galtaria.inventorybackups.command;

import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.PlayerInfo;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Suggests online and stored player names that start with what is typed. */
final class PlayerSuggestions {
    private PlayerSuggestions() {
    }

    static CompletableFuture<Suggestions> players(CommandContext<CommandSourceStack> ctx,
                                                  SuggestionsBuilder builder) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            names.add(player.getScoreboardName());
        }
        BackupStore store = BackupService.store();
        if (store == null) {
            return CompletableFuture.completedFuture(suggest(builder, names, List.of()));
        }
        // The directory is read on the store's thread; a closed store leaves the online names.
        return store.call(store::playerInfos)
                .handle((infos, error) -> suggest(builder, names, infos == null ? List.of() : infos));
    }

    private static Suggestions suggest(SuggestionsBuilder builder, Set<String> names,
                                       Collection<PlayerInfo> stored) {
        stored.forEach(info -> names.add(info.name()));
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (!name.isEmpty() && name.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(StringArgumentType.escapeIfRequired(name));
            }
        }
        return builder.build();
    }
}
