/*
 * Game test that joins a test player, who is not an operator, and checks each node in
 * Permissions.ALL: it must be registered, carry the inventorybackups. prefix and be denied by
 * default. It then sets Config.PERMISSION_LEVEL to 0 and back to 2 within the same tick, checking
 * that node checks follow the configured level at once. Last, it checks that the server's own
 * command source is granted.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.permission.Permissions;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * Checks the inventorybackups.* nodes and the difference between
 * non-operators, the configured permission level and the console.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class PermissionTests {
	private PermissionTests() {}

	@GameTest(template = "empty")
	public static void nodesFallBackToOperatorLevel(final GameTestHelper helper) {
		final MinecraftServer server = helper.getLevel().getServer();
		final ServerPlayer player = TestPlayers.join(helper);
		try {
			// The defaults: a node grant requires operator rights.
			for (final PermissionNode<Boolean> node : Permissions.ALL) {
				helper.assertTrue(PermissionAPI.getRegisteredNodes().contains(node), "Node not registered: " + node.getNodeName());
				helper.assertTrue(node.getNodeName().startsWith("inventorybackups."), "Unexpected node name " + node.getNodeName());
				helper.assertFalse(Permissions.has(player, node), "Non-operator granted " + node.getNodeName());
			}
			helper.assertFalse(Permissions.hasAny(player.createCommandSourceStack()), "Non-operator can use the commands");

			// Level 0 grants every node.
			Config.PERMISSION_LEVEL.set(0);
			for (final PermissionNode<Boolean> node : Permissions.ALL) {
				helper.assertTrue(Permissions.has(player, node), "Configured level ignored for " + node.getNodeName());
			}

			// Raising the level again takes effect at once.
			Config.PERMISSION_LEVEL.set(2);
			helper.assertFalse(Permissions.has(player, Permissions.RESTORE), "Raised level still granted");

			// The console is always granted.
			helper.assertTrue(Permissions.has(server.createCommandSourceStack(), Permissions.EDIT), "Console denied");
			helper.succeed();
		} finally {
			// Reset here and not only after the last assertion, because a failure while the level
			// is 0 would otherwise leave every node granted to all players for the rest of the
			// run.
			Config.PERMISSION_LEVEL.set(2);
			TestPlayers.leave(helper, player);
		}
	}
}
