package com.galtaria.inventorybackups.backup;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.world.item.ItemStack;

/// Which chest a backup renders into.
///
/// INVENTORY shows the main inventory in the top rows, the hotbar below it, then armor and
/// offhand; extra slots fill the chest from slot 41 on in slot order. ENDER_CHEST shows the
/// ender chest contents.
public enum BackupKind {
    INVENTORY("inventory", 6),
    ENDER_CHEST("enderchest", 3);

    private static final int FIRST_EXTRA_CHEST_SLOT = 41;

    private final String id;
    private final int previewRows;

    BackupKind(String id, int previewRows) {
        this.id = id;
        this.previewRows = previewRows;
    }

    public String id() {
        return id;
    }

    public int previewRows() {
        return previewRows;
    }

    public boolean covers(int slot) {
        return Slots.isEnderChest(slot) == (this == ENDER_CHEST);
    }

    /// Chest slot the item-kind slot renders into, or -1 when it is not part of the backup.
    public int chestSlot(int slot) {
        int i = switch (Slots.section(slot)) {
            // Hotbar slots 0-8 go to the fourth row (slot 0 at 27, slot 8 at 35). Main slots 9-35
            // fill rows one to three from chest slot 0.
            case MAIN -> slot < 9 ? 27 + slot : slot - 9;
            // Armor counts down: a slot of 100 lands at 39 and a slot of 103 at 36.
            case ARMOR -> 139 - slot;
            case OFFHAND -> 40;
            case ENDER_CHEST -> slot - Slots.ENDER_START;
            case CURIOS, MOD, UNKNOWN -> -1;
        };
        // A slot outside this kind, or one mapped past the chest (27 slots for ENDER_CHEST), gives
        // -1.
        return covers(slot) && i < previewRows * 9 ? i : -1;
    }

    public Int2ObjectMap<ItemStack> preview(Int2ObjectMap<ItemStack> items) {
        Int2ObjectMap<ItemStack> chest = new Int2ObjectOpenHashMap<>();
        IntArrayList extras = new IntArrayList();
        items.int2ObjectEntrySet().forEach(slot -> {
            int place = chestSlot(slot.getIntKey());
            if (place >= 0) {
                chest.put(place, slot.getValue());
            } else if (this == INVENTORY && Slots.isExtra(slot.getIntKey())) {
                extras.add(slot.getIntKey());
            }
        });
        // Sorted so extras take chest slots in slot order, not in hash-map order.
        extras.sort(null);
        // Extras past the last chest slot are dropped. Six rows leave slots 41-53, so at most 13
        // extras show.
        for (int i = 0; i < extras.size() && FIRST_EXTRA_CHEST_SLOT + i < previewRows * 9; i++) {
            chest.put(FIRST_EXTRA_CHEST_SLOT + i, items.get(extras.getInt(i)));
        }
        return chest;
    }
}
