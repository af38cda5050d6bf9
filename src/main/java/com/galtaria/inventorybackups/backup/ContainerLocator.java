package com.galtaria.inventorybackups.backup;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/// Identifies the container behind an opened menu and where it is, so backup entries can
/// attribute changes to it.
public final class ContainerLocator {
    /// Ticks a right-clicked block still counts as the source of an opened menu.
    private static final int CLICK_TICKS = 5;

    private ContainerLocator() {
    }

    public record Location(String id, BlockPos pos) {
    }

    /// Menus of mod screens that show the player's own inventory rather than a container.
    private static final Set<String> INVENTORY_SCREENS = Set.of(
            "curios:curios_container",
            "accessories:original_menu",
            "accessories:experimental_menu",
            "cosmeticarmorreworked:inventorycosarmor",
            "toolbelt:belt_slot_container",
            "backpacked:management");

    public static boolean isInventoryScreen(AbstractContainerMenu menu) {
        // Menus without a registered type map to "unknown", which is not in the set.
        return INVENTORY_SCREENS.contains(menuId(menu));
    }

    public static boolean isPlayerSlot(ServerPlayer player, Slot slot) {
        // Compared by identity: true for slots backed by the player's own inventory or ender
        // chest.
        return slot.container == player.getInventory() || slot.container == player.getEnderChestInventory();
    }

    public static @Nullable Location locate(
            ServerPlayer player, AbstractContainerMenu menu, @Nullable BlockPos clicked, long clickTick) {
        // The first slot not backed by the player decides. The player's own slots would name the
        // player, not the container.
        for (Slot slot : menu.slots) {
            if (isPlayerSlot(player, slot)) {
                continue;
            }
            Container container = slot.container;
            if (container instanceof BlockEntity blockEntity) {
                return new Location(blockId(blockEntity), blockEntity.getBlockPos());
            }
            if (container instanceof Entity entity) {
                // Container entities are named by their entity type and placed at their block
                // position.
                return new Location(
                        BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                        entity.blockPosition());
            }
        }
        // When no slot leads to a block entity or entity, a block the player right-clicked
        // within the last few ticks still identifies the container.
        if (clicked != null && player.serverLevel().getGameTime() - clickTick <= CLICK_TICKS) {
            ResourceLocation block = BuiltInRegistries.BLOCK.getKey(
                    player.serverLevel().getBlockState(clicked).getBlock());
            return new Location(block.toString(), clicked);
        }
        // As a last resort, the menu's type id at the player's position is used, so a location is
        // always returned.
        return new Location(menuId(menu), player.blockPosition());
    }

    private static String blockId(BlockEntity blockEntity) {
        return BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()).toString();
    }

    private static String menuId(AbstractContainerMenu menu) {
        try {
            // A missing registry key also falls back to "unknown".
            ResourceLocation id = BuiltInRegistries.MENU.getKey(menu.getType());
            return id == null ? "unknown" : id.toString();
        } catch (UnsupportedOperationException ignored) {
            // Menus without a menu type throw here.
            return "unknown";
        }
    }
}
