// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks: the blocks behind the items in Items.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block DIRT = register("dirt");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block SAND = register("sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block GLASS = register("glass");
    public static final Block GOLD_BLOCK = register("gold_block");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block TNT = register("tnt");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block TORCH = register("torch");
    public static final Block CHEST = register("chest");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block DIAMOND_BLOCK = register("diamond_block");
    public static final Block CRAFTING_TABLE = register("crafting_table");
    public static final Block FURNACE = register("furnace");
    public static final Block ENDER_CHEST = register("ender_chest");
    public static final Block SHULKER_BOX = register("shulker_box");
    public static final Block BARREL = register("barrel");

    private Blocks() {
    }

    private static Block register(String path) {
        // Every block here is a plain Block with a single state, unlike Minecraft, where blocks
        // such as CHEST, TNT and FURNACE are their own Block subclasses built from block
        // properties.
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + path, new Block());
    }
}
