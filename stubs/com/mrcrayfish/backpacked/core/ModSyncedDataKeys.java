// Stand-in for com.mrcrayfish.backpacked.core.ModSyncedDataKeys as compat/BackpackedSlots reaches it: the BACKPACKS key.
package com.mrcrayfish.backpacked.core;

import com.mrcrayfish.framework.api.sync.SyncedDataKey;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ModSyncedDataKeys {
    /** Each player's backpack slots: one. */
    public static final SyncedDataKey<Player, NonNullList<ItemStack>> BACKPACKS =
            new SyncedDataKey<>(() -> NonNullList.withSize(1, ItemStack.EMPTY));

    private ModSyncedDataKeys() {
    }
}
