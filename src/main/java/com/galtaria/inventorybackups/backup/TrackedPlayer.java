package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Capture;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.SlotKeys;
import com.galtaria.inventorybackups.storage.Trigger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Per-player change tracking: container listeners plus a periodic safety-net scan. */
final class TrackedPlayer implements ContainerListener, net.minecraft.world.ContainerListener {
    private ServerPlayer player;
    private final Int2ObjectMap<ItemStack> last = new Int2ObjectOpenHashMap<>();
    private boolean dirty;
    private long firstDirty;
    private long lastDirty;

    /** {@code Inventory.getTimesChanged()} as of the last check; bumps on every inventory change. */
    private int timesChanged;

    /** Tick at which the safety-net scan may next run for this player. */
    private long nextScan;

    /** Open edit sessions for this player; tick saves wait while positive unless overdue. */
    private int editors;

    /** The most recent editor, used for attribution while paused. */
    @Nullable
    private String editor;

    /** The block this player last right-clicked. */
    @Nullable
    private BlockPos clickedBlock;

    /** Game time of that click. */
    private long clickTick;

    /** Deep copy of the live slots made by {@link #freeze}, consumed by {@link #capture}. */
    @Nullable
    private Int2ObjectMap<ItemStack> frozen;

    TrackedPlayer(ServerPlayer player) {
        this.player = player;
        // Staggers the first scan by 0 to 99 ticks per player so scans don't all land on one tick;
        // floorMod keeps the offset non-negative when the hash is negative.
        this.nextScan = player.server.getTickCount() + Math.floorMod(player.getUUID().hashCode(), 100);
        bind();
    }

    ServerPlayer player() {
        return player;
    }

    /** Moves the baseline and listeners to a new player entity. */
    void rebind(ServerPlayer newPlayer) {
        unbind();
        this.player = newPlayer;
        bind();
        // The new entity starts dirty, so it is captured once due even if no change event ever
        // fires.
        markDirty(player.server.getTickCount()); // force a capture of the new entity
    }

    /** Snapshots the change counter and subscribes the listeners. */
    private void bind() {
        // The counter is re-read from the bound entity, so tick only reacts to changes made after
        // binding.
        this.timesChanged = player.getInventory().getTimesChanged();
        player.inventoryMenu.addSlotListener(this);
        player.getEnderChestInventory().addListener(this);
    }

    void unbind() {
        player.inventoryMenu.removeSlotListener(this);
        player.getEnderChestInventory().removeListener(this);
    }

    /** Listens to an opened container menu; the player's own inventory menu is already bound. */
    void watchMenu(AbstractContainerMenu menu) {
        // The inventory menu is bound in bind(), so adding it here would register the listener
        // twice.
        if (menu != player.inventoryMenu) {
            menu.addSlotListener(this);
        }
    }

    /** Records the block a player just right-clicked. */
    void rememberClick(BlockPos pos, long gameTime) {
        this.clickedBlock = pos.immutable();
        this.clickTick = gameTime;
    }

    @Nullable
    BlockPos clickedBlock() {
        return clickedBlock;
    }

    long clickTick() {
        return clickTick;
    }

    /** Opens (or reentrantly re-opens) an edit session authorized by {@code admin}. */
    void startEdit(String admin) {
        this.editors++;
        this.editor = admin;
    }

    /** Closes one edit session and returns the most recent editor's name. */
    @Nullable
    String endEdit() {
        // Clamped at zero so an extra endEdit cannot push the count negative and hold back later
        // tick saves.
        this.editors = Math.max(0, this.editors - 1);
        return editor; // stays set so the caller can attribute the close even at zero
    }

    @Override
    public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
        long start = System.nanoTime();
        if (slot >= 0 && slot < menu.slots.size()) {
            Container container = menu.getSlot(slot).container;
            // Slots of any other container are ignored; only the player's inventory and ender
            // chest mark the player dirty.
            if (container == player.getInventory()) {
                if (Config.TICK_SAVE_ENABLED.get()) {
                    markDirty(player.server.getTickCount());
                }
            } else if (container == player.getEnderChestInventory()) {
                enderChanged();
            }
        }
        PerfStats.addEvent(System.nanoTime() - start);
    }

    @Override
    public void dataChanged(AbstractContainerMenu menu, int property, int value) {
    }

    @Override
    public void containerChanged(Container container) {
        long start = System.nanoTime();
        enderChanged();
        PerfStats.addEvent(System.nanoTime() - start);
    }

    /** Routes an ender chest notification into the tick-save mark so the contents get captured. */
    private void enderChanged() {
        if (Config.ENDER_CHEST_ENABLED.get() && Config.ENDER_CHEST_TICK_SAVE_ENABLED.get()) {
            markDirty(player.server.getTickCount());
        }
    }

    void markDirty(long now) {
        // firstDirty keeps the oldest pending change so maxDelay counts from it, while lastDirty
        // moves on every change so settle waits for a quiet spell.
        if (!dirty) {
            this.firstDirty = now;
            this.dirty = true;
        }
        this.lastDirty = now;
    }

    /**
     * Returns a capture when pending changes are due: once they have settled or are overdue, and
     * while an edit session is open only when overdue. Also runs the periodic scan when its time
     * has come.
     */
    @Nullable
    Capture tick(long now, long settle, long maxDelay, long scan) {
        // A snapshot from freeze is only used by a capture before the next tick; anything older is
        // dropped here.
        this.frozen = null;

        int changed = player.getInventory().getTimesChanged();
        if (changed != timesChanged) {
            timesChanged = changed;
            if (Config.TICK_SAVE_ENABLED.get()) {
                markDirty(now);
            }
        }

        if (now >= nextScan) {
            nextScan = now + scan;
            // nextScan advances even when the scan is skipped; a dirty player will be captured
            // anyway.
            if (!dirty && scanFindsChanges()) {
                markDirty(now);
            }
        }
        if (!dirty) {
            return null;
        }
        // With firstDirty 100 and maxDelay 200, the changes are overdue from tick 300 on.
        boolean overdue = now - firstDirty >= maxDelay;
        if (editors > 0) {
            // While editing, only overdue changes are saved, as EDIT entries attributed to the
            // latest editor.
            return overdue ? capture(Trigger.EDIT, EntryContext.of(player).withActor(editor), false) : null;
        }
        // With lastDirty 150 and settle 20, a non-overdue capture waits until tick 170.
        if (!overdue && now - lastDirty < settle) {
            return null;
        }
        return capture(Trigger.CHANGE, EntryContext.of(player), false);
    }

    /** Detects changes directly instead of trusting the notification stream. */
    private boolean scanFindsChanges() {
        Inventory inventory = player.getInventory();
        if (Config.TICK_SAVE_ENABLED.get()) {
            // 41 covers 36 main slots, 4 armor slots and the offhand at index 40.
            for (int i = 0; i < 41; i++) {
                if (differs(Slots.fromVanillaIndex(i), inventory.getItem(i))) {
                    return true;
                }
            }
        }
        if (Config.ENDER_CHEST_ENABLED.get() && Config.ENDER_CHEST_TICK_SAVE_ENABLED.get()) {
            PlayerEnderChestContainer ender = player.getEnderChestInventory();
            // Only the first 27 ender chest slots have backup numbers, whatever the container
            // size.
            for (int i = 0; i < Math.min(ender.getContainerSize(), Slots.ENDER_SIZE); i++) {
                if (differs(Slots.ENDER_START + i, ender.getItem(i))) {
                    return true;
                }
            }
        }
        return Config.TICK_SAVE_ENABLED.get() && modSlotsChanged();
    }

    /** True when {@code current} no longer matches the last recorded stack for {@code slot}. */
    private boolean differs(int slot, ItemStack current) {
        ItemStack previous = last.get(slot);
        // A slot missing from the baseline counts as empty.
        return previous == null ? !current.isEmpty() : !ItemStack.matches(previous, current);
    }

    /** Scans mod-provided extra slots for changes against the recorded baseline. */
    private boolean modSlotsChanged() {
        SlotKeys keys = slotKeys();
        if (keys == null || !ModSlots.any()) {
            return false;
        }
        Int2ObjectMap<ItemStack> mods = PlayerSlots.modSlots(player, keys);
        for (Int2ObjectMap.Entry<ItemStack> slot : mods.int2ObjectEntrySet()) {
            if (differs(slot.getIntKey(), slot.getValue())) {
                return true;
            }
        }
        // A mod slot in the baseline that is no longer reported counts as a change.
        for (int slot : last.keySet()) {
            if (Slots.isModSlot(slot) && !mods.containsKey(slot)) {
                return true;
            }
        }
        return false;
    }

    /** Deep-copies the live slots for the next {@link #capture}. */
    void freeze() {
        Int2ObjectMap<ItemStack> copies = new Int2ObjectOpenHashMap<>();
        PlayerSlots.live(player, Config.ENDER_CHEST_ENABLED.get(), slotKeys())
            .int2ObjectEntrySet()
            .forEach(e -> copies.put(e.getIntKey(), e.getValue().copy()));
        this.frozen = copies;
    }

    /**
     * Reads the inventory and diffs it against the per-player baseline, which is updated eagerly.
     */
    Capture capture(Trigger trigger, EntryContext context, boolean full) {
        long start = System.nanoTime();
        this.dirty = false;
        boolean ender = Config.ENDER_CHEST_ENABLED.get();
        // A frozen snapshot already holds copies; live stacks are copied when stored.
        Int2ObjectMap<ItemStack> source = frozen;
        // Live stacks are copied on store so the baseline never shares stacks with the player's
        // inventory.
        boolean copy = source == null;
        if (source == null) {
            source = PlayerSlots.live(player, ender, slotKeys());
        }
        this.frozen = null;
        Int2ObjectMap<ItemStack> changes = new Int2ObjectOpenHashMap<>();

        IntArrayList removed = new IntArrayList();
        for (int slot : last.keySet()) {
            // While ender chest backups are off, recorded ender slots stay in the baseline instead
            // of being recorded as emptied.
            if (!source.containsKey(slot) && (ender || !Slots.isEnderChest(slot))) {
                removed.add(slot);
            }
        }
        // Removals are gathered first because diff removes keys from the baseline, which must not
        // happen while iterating it.
        removed.forEach(slot -> diff(changes, slot, ItemStack.EMPTY, false));
        for (Int2ObjectMap.Entry<ItemStack> entry : source.int2ObjectEntrySet()) {
                diff(changes, entry.getIntKey(), entry.getValue(), copy);
        }
        // A full capture hands over the whole baseline instead of the delta.
        Int2ObjectMap<ItemStack> handed = full ? new Int2ObjectOpenHashMap<>(last) : changes;
        Capture capture = new Capture(player.getUUID(), player.getScoreboardName(),
            System.currentTimeMillis(), trigger, context, full, ender, handed);
        PerfStats.addCapture(System.nanoTime() - start);
        return capture;
    }

    @Nullable
    private static SlotKeys slotKeys() {
        BackupStore store = BackupService.store();
        return store == null ? null : store.slotKeys();
    }

    /** Records a changed slot in the baseline and in the change map. */
    private void diff(Int2ObjectMap<ItemStack> changes, int slot, ItemStack current, boolean copy) {
        ItemStack previous = last.get(slot);
        // Unchanged slots are skipped, and an empty stack matches a slot with no baseline entry.
        if (previous == null ? current.isEmpty() : ItemStack.matches(previous, current)) {
            return;
        }
        if (current.isEmpty()) {
            // Empty slots are dropped from the baseline but still reported as EMPTY so the removal
            // is stored.
            last.remove(slot);
            changes.put(slot, ItemStack.EMPTY);
        } else {
            ItemStack stored = copy ? current.copy() : current;
            last.put(slot, stored);
            changes.put(slot, stored);
        }
    }
}
