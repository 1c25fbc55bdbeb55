// Stand-in for the Bukkit API: the 1.16 material names this plugin and XMaterial use.
package org.bukkit;

/**
 * Only a subset of Bukkit's materials is listed, so any other name is unknown to valueOf and
 * getMaterial.
 */
public enum Material {
    AIR(true), STONE(true), COBBLESTONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), GLASS(true),
    OAK_LOG(true), OAK_PLANKS(true), BOOKSHELF(true), BARRIER(true), TNT(true), DRAGON_EGG(true),
    CHEST(true), TRAPPED_CHEST(true), CRAFTING_TABLE(true), FURNACE(true), PLAYER_HEAD(true),
    RED_WOOL(true), YELLOW_WOOL(true), DIAMOND_BLOCK(true), GOLD_BLOCK(true), IRON_BLOCK(true),
    GRAY_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true), LIME_STAINED_GLASS_PANE(true),
    GREEN_STAINED_GLASS_PANE(true),
    ACACIA_BUTTON(true), BIRCH_BUTTON(true), CRIMSON_BUTTON(true), DARK_OAK_BUTTON(true), JUNGLE_BUTTON(true),
    OAK_BUTTON(true), POLISHED_BLACKSTONE_BUTTON(true), SPRUCE_BUTTON(true), STONE_BUTTON(true),
    WARPED_BUTTON(true),
    ACACIA_PRESSURE_PLATE(true), BIRCH_PRESSURE_PLATE(true), CRIMSON_PRESSURE_PLATE(true),
    DARK_OAK_PRESSURE_PLATE(true), JUNGLE_PRESSURE_PLATE(true), OAK_PRESSURE_PLATE(true),
    POLISHED_BLACKSTONE_PRESSURE_PLATE(true), SPRUCE_PRESSURE_PLATE(true), STONE_PRESSURE_PLATE(true),
    WARPED_PRESSURE_PLATE(true), HEAVY_WEIGHTED_PRESSURE_PLATE(true), LIGHT_WEIGHTED_PRESSURE_PLATE(true),
    ACACIA_TRAPDOOR(true), BIRCH_TRAPDOOR(true), CRIMSON_TRAPDOOR(true), DARK_OAK_TRAPDOOR(true),
    IRON_TRAPDOOR(true), JUNGLE_TRAPDOOR(true), SPRUCE_TRAPDOOR(true), WARPED_TRAPDOOR(true),
    COMPARATOR(true), DAYLIGHT_DETECTOR(true), DISPENSER(true), DROPPER(true), HOPPER(true), LEVER(true),
    NOTE_BLOCK(true), OBSERVER(true), PISTON(true), STICKY_PISTON(true), REDSTONE_BLOCK(true),
    REDSTONE_LAMP(true), REDSTONE_TORCH(true), REPEATER(true), TARGET(true), TRIPWIRE_HOOK(true),
    APPLE, GOLDEN_APPLE, BREAD, ARROW, SPECTRAL_ARROW, TIPPED_ARROW, BOOK, CLOCK, COMPASS, COAL, FEATHER,
    LEAD, NAME_TAG, REDSTONE, STICK, PAPER, DIAMOND, EMERALD, GOLD_INGOT, GOLD_NUGGET, IRON_INGOT,
    ENDER_PEARL(16), EGG(16), SNOWBALL(16), BUCKET(16),
    BOW(1), CROSSBOW(1), TRIDENT(1), SHIELD(1), FISHING_ROD(1), FLINT_AND_STEEL(1), SHEARS(1),
    ENCHANTED_BOOK(1), TOTEM_OF_UNDYING(1), MINECART(1), TURTLE_HELMET(1),
    WOODEN_AXE(1), WOODEN_HOE(1), WOODEN_PICKAXE(1), WOODEN_SHOVEL(1), WOODEN_SWORD(1),
    STONE_AXE(1), STONE_HOE(1), STONE_PICKAXE(1), STONE_SHOVEL(1), STONE_SWORD(1),
    IRON_AXE(1), IRON_HOE(1), IRON_PICKAXE(1), IRON_SHOVEL(1), IRON_SWORD(1),
    GOLDEN_AXE(1), GOLDEN_HOE(1), GOLDEN_PICKAXE(1), GOLDEN_SHOVEL(1), GOLDEN_SWORD(1),
    DIAMOND_AXE(1), DIAMOND_HOE(1), DIAMOND_PICKAXE(1), DIAMOND_SHOVEL(1), DIAMOND_SWORD(1),
    NETHERITE_AXE(1), NETHERITE_HOE(1), NETHERITE_PICKAXE(1), NETHERITE_SHOVEL(1), NETHERITE_SWORD(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1),
    CHAINMAIL_HELMET(1), CHAINMAIL_CHESTPLATE(1), CHAINMAIL_LEGGINGS(1), CHAINMAIL_BOOTS(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    GOLDEN_HELMET(1), GOLDEN_CHESTPLATE(1), GOLDEN_LEGGINGS(1), GOLDEN_BOOTS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1), NETHERITE_CHESTPLATE(1), NETHERITE_LEGGINGS(1), NETHERITE_BOOTS(1);

    /**
     * Bukkit's Material also reports solidity, durability and more; this stub keeps only the block
     * flag and the stack size.
     */
    private final boolean block;
    private final int maxStackSize;

    Material() {
        this(false, 64);
    }

    Material(int maxStackSize) {
        this(false, maxStackSize);
    }

    Material(boolean block) {
        this(block, 64);
    }

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
