package com.galtaria.inventorybackups.backup;

/** Maps and classifies the slot numbers used in backups. */
public final class Slots {
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_START = 100;
    public static final int ARMOR_SIZE = 4;
    /**
     * The offhand is the only negative number with a section; every other negative number
     * classifies as UNKNOWN.
     */
    public static final int OFFHAND = -106;
    public static final int CURIOS_START = 1000;
    public static final int CURIOS_END = 2000;
    /**
     * CURIOS_END equals ENDER_START, and every range is half-open, so 2000 is the first ender
     * chest slot and never a Curios slot.
     */
    public static final int ENDER_START = 2000;
    public static final int ENDER_SIZE = 27;
    public static final int MOD_START = 3000;
    /** One past the last mod extra-slot number. */
    public static final int MOD_END = 1_000_000;

    private Slots() {
    }

    /** What a {@link #section}-classified slot number refers to. */
    public enum Section { MAIN, ARMOR, OFFHAND, CURIOS, ENDER_CHEST, MOD, UNKNOWN }

    /** Classifies a backup slot number; negative values outside the offhand are unknown. */
    public static Section section(int slot) {
        if (slot >= 0 && slot < MAIN_SIZE) {
            return Section.MAIN;
        } else if (slot >= ARMOR_START && slot < ARMOR_START + ARMOR_SIZE) {
            return Section.ARMOR;
        } else if (slot == OFFHAND) {
            return Section.OFFHAND;
        } else if (slot >= CURIOS_START && slot < CURIOS_END) {
            return Section.CURIOS;
        } else if (slot >= ENDER_START && slot < ENDER_START + ENDER_SIZE) {
            return Section.ENDER_CHEST;
        } else if (slot >= MOD_START && slot < MOD_END) {
            return Section.MOD;
        } else {
            return Section.UNKNOWN;
        }
    }

    /** True for a backup slot number belonging to the ender chest range. */
    public static boolean isEnderChest(int slot) {
        return section(slot) == Section.ENDER_CHEST;
    }

    /** True for a backup slot number belonging to the Curios range. */
    public static boolean isCurio(int slot) {
        return section(slot) == Section.CURIOS;
    }

    /** True for a backup slot number belonging to a mod's extra-slot range. */
    public static boolean isModSlot(int slot) {
        return section(slot) == Section.MOD;
    }

    /** True for slots that only exist on a mod install: other mods' extras and Curios. */
    public static boolean isExtra(int slot) {
        Section section = section(slot);
        return section == Section.MOD || section == Section.CURIOS;
    }

    /**
     * The vanilla inventory index for a backup slot number, or -1 when the section is not part
     * of the vanilla inventory.
     */
    public static int vanillaIndex(int slot) {
        switch (section(slot)) {
            case MAIN:
                return slot;
            case ARMOR:
                // Armor follows the 36 main slots, so backup slot 102 maps to index 36 + 2 = 38.
                return MAIN_SIZE + (slot - ARMOR_START);
            case OFFHAND:
                // The offhand sits right after the armor, at index 40.
                return MAIN_SIZE + ARMOR_SIZE;
            default:
                return -1;
        }
    }

    /** Maps a vanilla inventory index to its backup slot number. */
    public static int fromVanillaIndex(int index) {
        // Expects indices 0 to 40; there is no lower bound check, and every index from 40 up maps
        // to the offhand.
        if (index < MAIN_SIZE) {
            return index;
        } else if (index < MAIN_SIZE + ARMOR_SIZE) {
            return ARMOR_START + (index - MAIN_SIZE);
        } else {
            return OFFHAND;
        }
    }
}
