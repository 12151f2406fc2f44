// Stand-in for the Bukkit API: the materials that the plug-in, its configs, the console and the tests use, with their
// vanilla stack sizes and whether they can be placed as blocks.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(64, false),
    // Blocks
    STONE(64, true), COBBLESTONE(64, true), DIRT(64, true), OAK_PLANKS(64, true), CHEST(64, true),
    CRAFTING_TABLE(64, true), HOPPER(64, true), PISTON(64, true), DROPPER(64, true),
    BLACK_STAINED_GLASS_PANE(64, true), GRAY_STAINED_GLASS_PANE(64, true), BARRIER(64, true),
    COAL_BLOCK(64, true), RAW_IRON_BLOCK(64, true), IRON_BLOCK(64, true), RAW_COPPER_BLOCK(64, true),
    COPPER_BLOCK(64, true), RAW_GOLD_BLOCK(64, true), GOLD_BLOCK(64, true), DIAMOND_BLOCK(64, true),
    NETHERITE_BLOCK(64, true), REDSTONE_BLOCK(64, true), LAPIS_BLOCK(64, true), EMERALD_BLOCK(64, true),
    // Items
    COAL(64, false), RAW_IRON(64, false), IRON_INGOT(64, false), RAW_COPPER(64, false), COPPER_INGOT(64, false),
    RAW_GOLD(64, false), GOLD_INGOT(64, false), DIAMOND(64, false), NETHERITE_INGOT(64, false), REDSTONE(64, false),
    LAPIS_LAZULI(64, false), EMERALD(64, false), LEATHER(64, false), STRING(64, false), PAPER(64, false),
    STICK(64, false), ARROW(64, false), NETHER_STAR(64, false), ENDER_EYE(64, false), ENDER_PEARL(16, false),
    DIAMOND_SWORD(1, false), NETHERITE_UPGRADE_SMITHING_TEMPLATE(64, false),
    // Food
    APPLE(64, false), BREAD(64, false), CARROT(64, false), GOLDEN_CARROT(64, false), BAKED_POTATO(64, false),
    COOKED_BEEF(64, false), COOKED_PORKCHOP(64, false), COOKED_CHICKEN(64, false), COOKED_MUTTON(64, false),
    COOKED_COD(64, false), COOKED_SALMON(64, false);

    private final int maxStackSize;
    private final boolean block;

    Material(int maxStackSize, boolean block) {
        this.maxStackSize = maxStackSize;
        this.block = block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** "iron_ingot", "IRON_INGOT" and "minecraft:iron_ingot" all name IRON_INGOT; anything else gives null. */
    public static Material matchMaterial(String name) {
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
