package com.galtaria.inventorybackups.permission;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.InventoryBackups;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Permission nodes of the mod. By default each one is granted to players at
 * the configured operator level.
 */
@EventBusSubscriber(modid = "inventorybackups")
public final class Permissions
{
    /** Browse the backups. */
    public static final PermissionNode<Boolean> VIEW = node("view");
    /** Restore items from a backup. */
    public static final PermissionNode<Boolean> RESTORE = node("restore");
    /** Edit an inventory. */
    public static final PermissionNode<Boolean> EDIT = node("edit");
    /** Search the backups. */
    public static final PermissionNode<Boolean> SEARCH = node("search");
    /** Open the backup interface. */
    public static final PermissionNode<Boolean> UI = node("ui");

    /**
     * hasAny walks this list, so a new node counts there only if it is also added here, and it is
     * registered only if it is also added in onGatherNodes.
     */
    public static final List<PermissionNode<Boolean>> ALL = List.of(VIEW, RESTORE, EDIT, SEARCH, UI);

    private Permissions()
    {
    }

    private static PermissionNode<Boolean> node(String name)
    {
        // This is the default when no permission handler overrides the node. A null player is
        // always denied. The operator level is read again on every check, so a changed config
        // applies at once.
        var node = new PermissionNode<>("inventorybackups", name, PermissionTypes.BOOLEAN,
                (player, playerId, context) -> player != null && player.hasPermissions(Config.PERMISSION_LEVEL.get()));
        node.setInformation(Component.translatable("inventorybackups.permission." + name),
                Component.translatable("inventorybackups.permission." + name + ".desc"));
        return node;
    }

    /**
     * Registers the nodes when NeoForge collects them.
     */
    @SubscribeEvent
    public static void onGatherNodes(PermissionGatherEvent.Nodes event)
    {
        event.addNodes(VIEW, RESTORE, EDIT, SEARCH, UI);
    }

    /**
     * @param node the capability to check
     * @return {@code true} when the player may use the capability
     */
    public static boolean has(ServerPlayer player, PermissionNode<Boolean> node)
    {
        // Only runtime failures of the handler fall back. Errors still propagate to the caller.
        try
        {
            return PermissionAPI.getPermission(player, node);
        }
        catch (RuntimeException exception)
        {
            //Falls back to the operator level when the permission handler fails
            InventoryBackups.LOGGER.debug("Permission check for {} failed, using the operator level", node.getNodeName(), exception);
            return player.hasPermissions(Config.PERMISSION_LEVEL.get());
        }
    }

    /**
     * @param source a command source
     * @param node   the capability to check
     * @return {@code true} when the source may use the capability; a source
     *         that is not a player is checked against the configured
     *         operator level
     */
    public static boolean has(CommandSourceStack source, PermissionNode<Boolean> node)
    {
        var player = source.getPlayer();
        // The console and command blocks have no player, so they skip the nodes and are checked
        // against the operator level directly.
        return player != null ? has(player, node) : source.hasPermission(Config.PERMISSION_LEVEL.get());
    }

    /**
     * @param source a command source
     * @return {@code true} when the source has at least one of the nodes
     */
    public static boolean hasAny(CommandSourceStack source)
    {
        // Returns on the first granted node, so the order of ALL only changes how many checks run.
        for (var node : ALL)
        {
            if (has(source, node))
                return true;
        }
        return false;
    }
}
