// Stand-in host console verb (no Minecraft counterpart): "modslot", the slots of the stand-in optional mods chosen with -Dstandin.mods.
package net.minecraft.server;

import com.mrcrayfish.backpacked.BackpackHelper;
import com.tiviacz.travelersbackpack.capability.AttachmentUtils;
import com.tiviacz.travelersbackpack.items.TravelersBackpackItem;
import dev.gigaherz.toolbelt.slot.BeltAttachment;
import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import lain.mods.cos.api.CosArmorAPI;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.CuriosApi;

final class ModSlotVerb {
    private record Slot(Supplier<ItemStack> get, Predicate<ItemStack> set) {
    }

    private ModSlotVerb() {
    }

    /** {@code modslot <player> <mod>} lists its slots; {@code modslot <player> <mod> <slot> <item id|air> [count]} fills one. */
    static void run(MinecraftServer server, ServerPlayer player, String[] w) {
        if (!ModList.get().isLoaded(w[2])) {
            throw new IllegalArgumentException("Mod " + w[2] + " is not loaded (choose it with -Dstandin.mods=" + w[2] + ")");
        }
        Map<String, Slot> slots = slots(w[2], player);
        String owner = player.getScoreboardName() + "'s " + w[2] + " slot ";
        if (w.length == 3) {
            slots.forEach((key, slot) -> server.print(owner + key + ": " + describe(slot.get().get())));
            return;
        }
        Slot slot = slots.get(w[3]);
        if (slot == null) {
            throw new IllegalArgumentException(w[2] + " has no slot " + w[3] + "; its slots: " + String.join(", ", slots.keySet()));
        }
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(w[4]))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + w[4]));
        ItemStack stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, w.length > 5 ? Integer.parseInt(w[5]) : 1);
        server.print(slot.set().test(stack) ? owner + w[3] + " now holds " + describe(stack)
                : owner + w[3] + " does not take " + describe(stack));
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "nothing" : stack.getCount() + " x " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** The mod's slots under the keys its compat provider uses, in its order. */
    private static Map<String, Slot> slots(String mod, ServerPlayer player) {
        Map<String, Slot> slots = new LinkedHashMap<>();
        switch (mod) {
            case "curios" -> CuriosApi.getCuriosInventory(player).ifPresent(inventory -> inventory.getCurios().forEach((type, handler) -> {
                handler(slots, type, handler.getStacks());
                if (handler.hasCosmetic()) handler(slots, "cosmetic/" + type, handler.getCosmeticStacks());
            }));
            case "accessories" -> AccessoriesCapability.getOptionally(player).ifPresent(capability ->
                    capability.getContainers().forEach((type, owner) -> {
                        container(slots, type, owner, owner.getAccessories());
                        container(slots, "cosmetic/" + type, owner, owner.getCosmeticAccessories());
                    }));
            case "cosmeticarmorreworked" -> handler(slots, "armor", CosArmorAPI.getCAStacks(player.getUUID()));
            case "travelersbackpack" -> AttachmentUtils.getAttachment(player).ifPresent(backpack ->
                    slots.put("back", new Slot(backpack::getBackpack, stack -> {
                        if (stack.isEmpty()) {
                            backpack.remove();
                        } else if (stack.getItem() instanceof TravelersBackpackItem) {
                            backpack.equipBackpack(stack);
                        } else {
                            return false;
                        }
                        return true;
                    })));
            case "toolbelt" -> {
                BeltAttachment belt = BeltAttachment.get(player);
                slots.put("belt", new Slot(belt::getContents, stack -> {
                    if (!stack.isEmpty() && !belt.canEquip(stack)) return false;
                    belt.setContents(stack);
                    return true;
                }));
            }
            case "backpacked" -> {
                for (int i = 0; i < BackpackHelper.getBackpacks(player).size(); i++) {
                    int index = i;
                    slots.put("back/" + i, new Slot(() -> BackpackHelper.getBackpacks(player).get(index),
                            stack -> BackpackHelper.setBackpackStack(player, stack, index)));
                }
            }
            default -> throw new IllegalArgumentException("No stand-in for mod " + mod);
        }
        return slots;
    }

    private static void handler(Map<String, Slot> slots, String type, ItemStackHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            int index = i;
            slots.put(type + "/" + i, new Slot(() -> handler.getStackInSlot(index), stack -> {
                handler.setStackInSlot(index, stack);
                return true;
            }));
        }
    }

    private static void container(Map<String, Slot> slots, String type, AccessoriesContainer owner, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            int index = i;
            slots.put(type + "/" + i, new Slot(() -> container.getItem(index), stack -> {
                container.setItem(index, stack);
                owner.markChanged();
                return true;
            }));
        }
    }
}
