// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Items: the items the mod and its tests name, plus common ones.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item GOLD_ORE = block(Blocks.GOLD_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item GOLD_BLOCK = block(Blocks.GOLD_BLOCK);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item ENDER_CHEST = block(Blocks.ENDER_CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item SHULKER_BOX = block(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1));
    /**
     * Items here carry only a stack size and, for tools and armor, a durability. Minecraft's items
     * also carry other components, such as food on apples, bread and baked potatoes.
     */
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = item("gold_nugget", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item ECHO_SHARD = item("echo_shard", new Item.Properties());
    public static final Item HEART_OF_THE_SEA = item("heart_of_the_sea", new Item.Properties());
    public static final Item NAUTILUS_SHELL = item("nautilus_shell", new Item.Properties());
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item APPLE = item("apple", new Item.Properties());
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties());
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", new Item.Properties());
    public static final Item BREAD = item("bread", new Item.Properties());
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", new Item.Properties());
    public static final Item BAKED_POTATO = item("baked_potato", new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", new Item.Properties().durability(59));
    public static final Item STONE_PICKAXE = item("stone_pickaxe", new Item.Properties().durability(131));
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().durability(250));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new Item.Properties().durability(250));
    public static final Item IRON_AXE = item("iron_axe", new Item.Properties().durability(250));
    public static final Item IRON_SHOVEL = item("iron_shovel", new Item.Properties().durability(250));
    public static final Item DIAMOND_SWORD = item("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_AXE = item("diamond_axe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SHOVEL = item("diamond_shovel", new Item.Properties().durability(1561));
    public static final Item NETHERITE_SWORD = item("netherite_sword", new Item.Properties().durability(2031));
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", new Item.Properties().durability(2031));
    public static final Item BOW = item("bow", new Item.Properties().durability(384));
    public static final Item SHIELD = item("shield", new Item.Properties().durability(336));
    public static final Item ELYTRA = item("elytra", new Item.Properties().durability(432));
    public static final Item IRON_HELMET = item("iron_helmet", new Item.Properties().durability(165));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", new Item.Properties().durability(240));
    public static final Item IRON_LEGGINGS = item("iron_leggings", new Item.Properties().durability(225));
    public static final Item IRON_BOOTS = item("iron_boots", new Item.Properties().durability(195));
    public static final Item GOLDEN_HELMET = item("golden_helmet", new Item.Properties().durability(77));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", new Item.Properties().durability(363));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", new Item.Properties().durability(528));
    public static final Item DIAMOND_LEGGINGS = item("diamond_leggings", new Item.Properties().durability(495));
    public static final Item DIAMOND_BOOTS = item("diamond_boots", new Item.Properties().durability(429));
    public static final Item NETHERITE_HELMET = item("netherite_helmet", new Item.Properties().durability(407));
    public static final Item NETHERITE_CHESTPLATE = item("netherite_chestplate", new Item.Properties().durability(592));
    public static final Item NETHERITE_LEGGINGS = item("netherite_leggings", new Item.Properties().durability(555));
    public static final Item NETHERITE_BOOTS = item("netherite_boots", new Item.Properties().durability(481));

    private Items() {
    }

    private static Item block(Block block) {
        return block(block, new Item.Properties());
    }

    private static Item block(Block block, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, properties));
    }

    private static Item item(String path, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + path, new Item(properties));
    }
}
