// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack: who runs a command, with what rights, and where its messages go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final Consumer<Component> output;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, int permissionLevel, String textName,
            MinecraftServer server, @Nullable ServerPlayer player) {
        this.output = output;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.player = player;
    }

    /** This source, its messages sent to {@code source}. */
    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source::sendSystemMessage, level, permissionLevel, textName, server, player);
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw ERROR_NOT_PLAYER.create();
        }
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public String getTextName() {
        return textName;
    }

    /**
     * Always passes the message on; the game's sendSuccess skips silent sources or those not
     * accepting success, and with broadcastToAdmins also relays it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    /**
     * Sent unstyled, where the game's version colors the failure red.
     */
    public void sendFailure(Component message) {
        output.accept(message);
    }

    public void sendSystemMessage(Component message) {
        output.accept(message);
    }
}
