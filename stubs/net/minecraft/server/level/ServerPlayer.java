// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: a player on the server, with menus, messages and saves.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerConsole;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A server player without a network: messages go to the server console and any attached client
 * link, and the open menu syncs on each tick.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private int containerCounter;
    private Component menuTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 64, 0), 0, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    protected int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    /** Syncs the open menu and closes it once it is no longer valid. */
    @Override
    public void tick() {
        // Only syncs and validates the menu, where the real player also runs its full entity and
        // game-mode tick.
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        // No open-screen packet is sent, unlike the real class.
        menu.broadcastChanges();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        menu.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        containerMenu = inventoryMenu;
    }

    /** The title the open menu was opened with ("Inventory" for the player's own). */
    public Component getMenuTitle() {
        return containerMenu == inventoryMenu ? Component.literal("Inventory") : menuTitle;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // The console echo is extra; the real class only sends the message to the client.
        server.print("[to " + getScoreboardName() + "] " + ServerConsole.render(message));
        connection.sendMessage(message, actionBar);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, serverLevel(), getPermissionLevel(),
                getScoreboardName(), server, this);
    }

    @Override
    public void die(DamageSource source) {
        boolean alive = !dead;
        super.die(source);
        if (alive && dead) {
            server.print(source.getLocalizedDeathMessage(this).getString());
        }
    }

    /** A dying player's open menu closes first, so the carried stack drops too. */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        super.dropEquipment(drops);
    }

    /** Takes over the ender chest, and with keepInventory the inventory, of the entity this one replaces. */
    public void restoreFrom(ServerPlayer old) {
        for (int i = 0; i < old.getEnderChestInventory().getContainerSize(); i++) {
            getEnderChestInventory().setItem(i, old.getEnderChestInventory().getItem(i));
        }
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, old.getInventory().getItem(i));
            }
            getInventory().selected = old.getInventory().selected;
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
    }
}
