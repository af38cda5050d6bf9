package com.galtaria.inventorybackups.menu;

import com.galtaria.inventorybackups.backup.ChangeTracker;
import com.galtaria.inventorybackups.backup.OfflinePlayers;
import com.galtaria.inventorybackups.backup.PlayerSlots;
import com.galtaria.inventorybackups.compat.ModSlots;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

// Menu que edita AO VIVO o inventário ou o ender chest de um jogador, online ou offline: abre uma
// sessão de edição no ChangeTracker e salva o alvo a cada movimento.
public final class LivePlayerMenu extends ChestMenu {

    private final ServerPlayer target;
    private final String admin;

    private LivePlayerMenu(MenuType<?> type, int id, Inventory playerInv, Container container, int rows, ServerPlayer target, String admin) {
        super(type, id, playerInv, container, rows);
        this.target = target;
        this.admin = admin;
    }

    public ServerPlayer target() {
        return target;
    }

    public static void open(ServerPlayer viewer, ServerPlayer target, boolean enderChest, Component title) {
        // The ender chest uses 3 rows (27 slots) and the inventory 6 rows (54 slots). The row
        // count and the menu type must always match.
        int rows = enderChest ? 3 : 6;
        MenuType<?> type = enderChest ? MenuType.GENERIC_9x3 : MenuType.GENERIC_9x6;
        viewer.openMenu(new SimpleMenuProvider((id, inv, p) -> {
            // The session opens only when the menu is built. removed() closes it, so each start
            // has exactly one matching end.
            ChangeTracker.startEdit(target, viewer.getScoreboardName());
            Container backing = enderChest ? target.getEnderChestInventory() : target.getInventory();
            // Cada slot do mod ocupa o próximo índice livre depois do inventário real; as que sobram viram barreira (LockedSlot).
            List<String> mod = enderChest ? List.of()
                    : modSlots(target, rows * 9 - backing.getContainerSize());
            // The padded container is exactly rows*9, which is what ChestMenu checks. For example,
            // a 41-slot inventory leaves 54 − 41 = 13 trailing indices for mod slots or barriers.
            return new LivePlayerMenu(type, id, inv,
                    new PaddedContainer(backing, rows * 9, target, mod), rows, target, viewer.getScoreboardName());
        }, title));
    }

    // Chaves em ordem de exibição: usadas primeiro, livres depois, cortadas ao espaço disponível
    private static List<String> modSlots(ServerPlayer target, int available) {
        // Occupied keys come before empty ones, so items stay visible when there are more keys
        // than indices.
        List<String> used = new ArrayList<>();
        List<String> free = new ArrayList<>();
        for (Map.Entry<String, ItemStack> slot : ModSlots.read(target).entrySet()) {
            (slot.getValue().isEmpty() ? free : used).add(slot.getKey());
        }
        used.addAll(free);
        // When there is no space left, this returns an empty list and every trailing index becomes
        // a barrier.
        return used.subList(0, Math.min(available, used.size()));
    }

    @Override
    public void removed(Player player) {
        // The base close runs first, then the target is saved.
        super.removed(player);
        // Flush final, fecha a sessão de edição e libera o jogador offline
        OfflinePlayers.save(target);
        ChangeTracker.endEdit(target, admin);
        // Release comes last because the save and endEdit both still use the loaded target.
        OfflinePlayers.release(target);
    }

    // Índices além do inventário real viram slot do mod quando há chave, senão barreira.
    @Override
    protected Slot addSlot(Slot slot) {
        // This runs inside the ChestMenu constructor, before target and admin are assigned, so it
        // may use only the slot and its container.
        if (slot.container instanceof PaddedContainer padded && slot.getContainerSlot() >= padded.realSize()) {
            String key = padded.modSlot(slot.getContainerSlot());
            return key != null
                    ? super.addSlot(new ModSlot(padded, slot.getContainerSlot(), slot.x, slot.y, key))
                    : super.addSlot(new LockedSlot(slot.container, slot.getContainerSlot(), slot.x, slot.y));
        }
        // The viewer's own inventory slots and the real indices pass through unchanged.
        return super.addSlot(slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // Offline: vale enquanto o jogador carregado for válido; online: enquanto ele não sair
        return OfflinePlayers.isOffline(target) ? OfflinePlayers.isValid(target) : !target.isRemoved() && !target.hasDisconnected();
    }

    // Slot do mod editável, com validação via ModSlots.accepts
    private static final class ModSlot extends Slot {
        private final PaddedContainer padded;
        private final String key;

        private ModSlot(PaddedContainer container, int index, int x, int y, String key) {
            super(container, index, x, y);
            this.padded = container;
            this.key = key;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // This only checks the stack. ModSlots.set validates again when the stack is written.
            return ModSlots.accepts(padded.target, key, stack);
        }
    }

    // Container com o tamanho do menu: inventário real nos índices 0..realSize, depois as slots do mod,
    // e vazio no resto.
    private static final class PaddedContainer implements Container {
        private final Container delegate;
        private final int size;
        private final ServerPlayer target;
        private final List<String> modSlots;

        private PaddedContainer(Container delegate, int size, ServerPlayer target, List<String> modSlots) {
            this.delegate = delegate;
            this.size = size;
            this.target = target;
            this.modSlots = modSlots;
        }

        /**
         * Capped at size, so a backing container larger than the grid never gets indices past the
         * menu.
         */
        int realSize() {
            return Math.min(delegate.getContainerSize(), size);
        }

        // Chave do mod para o índice, ou null fora das slots do mod
        String modSlot(int index) {
            // For example, with realSize 41, index 41 gives the first key and index 40 gives null.
            int i = index - realSize();
            return i >= 0 && i < modSlots.size() ? modSlots.get(i) : null;
        }

        @Override
        public int getContainerSize() {
            return size;
        }

        @Override
        public boolean isEmpty() {
            // Mod slots never count toward isEmpty.
            return delegate.isEmpty(); // só o inventário real conta
        }

        @Override
        public ItemStack getItem(int slot) {
            if (slot < realSize()) return delegate.getItem(slot);
            String key = modSlot(slot);
            return key != null ? ModSlots.get(target, key) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            if (slot < realSize()) {
                ItemStack out = delegate.removeItem(slot, count);
                OfflinePlayers.save(target); // Cada movimento ao vivo vai pro disco
                return out;
            }
            String key = modSlot(slot);
            if (key == null) return ItemStack.EMPTY;
            // Splitting a copy means the stored stack changes only through ModSlots.set. For
            // example, 10 stored and count 3 returns 3 and writes back 7.
            ItemStack stack = ModSlots.get(target, key).copy();
            ItemStack out = stack.split(count);
            // set valida de novo; se recusar, nada é retirado
            boolean moved = ModSlots.set(target, key, stack);
            OfflinePlayers.save(target);
            // If set refuses, nothing is returned and the stored stack is unchanged.
            return moved ? out : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            if (slot < realSize()) {
                ItemStack out = delegate.removeItemNoUpdate(slot);
                OfflinePlayers.save(target);
                return out;
            }
            String key = modSlot(slot);
            if (key == null) return ItemStack.EMPTY;
            ItemStack out = ModSlots.get(target, key).copy();
            boolean removed = ModSlots.set(target, key, ItemStack.EMPTY);
            OfflinePlayers.save(target);
            // If clearing is refused, nothing is returned and the item stays in place.
            return removed ? out : ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (slot < realSize()) {
                delegate.setItem(slot, stack);
                OfflinePlayers.save(target);
                return;
            }
            String key = modSlot(slot);
            // A refused empty stack has nothing to give back.
            if (key != null && !ModSlots.set(target, key, stack) && !stack.isEmpty()) {
                // Validação rejeitou: devolve o item ao jogador em vez de perdê-lo
                PlayerSlots.give(target, List.of(stack));
            }
            // The save runs for barrier indices too.
            OfflinePlayers.save(target);
        }

        @Override
        public void setChanged() {
            delegate.setChanged();
            OfflinePlayers.save(target);
        }

        @Override
        public boolean stillValid(Player player) {
            // Always true here, because validity is decided by the menu's stillValid.
            return true;
        }

        @Override
        public void clearContent() {
            // Only the real inventory is cleared. Mod slots keep their items.
            for (int i = 0; i < realSize(); i++) delegate.setItem(i, ItemStack.EMPTY);
        }
    }
}
