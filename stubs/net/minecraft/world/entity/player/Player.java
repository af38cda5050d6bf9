// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player: a profile, an inventory, an ender chest and menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        setYRot(yRot);
    }

    @Override
    public EntityType<?> getType() {
        return EntityType.PLAYER;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /** Spawns the stack as an item entity in front of the player and posts ItemTossEvent. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) {
            return null;
        }
        // includeThrower is ignored and a canceled ItemTossEvent still spawns the item; in
        // NeoForge a canceled toss spawns nothing and returns null.
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        entity.setPickUpDelay(40);
        NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this));
        level().addFreshEntity(entity);
        return entity;
    }

    /** Without keepInventory every inventory slot becomes a death drop. */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        // Curse of Vanishing items are dropped too here, while Minecraft destroys them before
        // dropping the rest.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                ItemEntity drop = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
                drop.setPickUpDelay(40);
                drops.add(drop);
            }
        }
        inventory.setChanged();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only these keys are written; Minecraft's player data also holds health, experience,
        // abilities and more.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.put("EnderItems", enderChestInventory.createTag(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        enderChestInventory.fromTag(tag.getList("EnderItems", Tag.TAG_COMPOUND), registryAccess());
    }
}
