// Stand-in for the Bukkit API: enchantments (a fixed set of 1.16 names).
package org.bukkit.enchantments;

public enum Enchantment {
    PROTECTION_ENVIRONMENTAL, DAMAGE_ALL, DURABILITY, DIG_SPEED, LOOT_BONUS_BLOCKS, ARROW_INFINITE, MENDING;

    public static Enchantment getByName(String name) {
        for (Enchantment enchantment : values()) {
            if (enchantment.name().equals(name)) return enchantment;
        }
        return null;
    }

    public String getName() {
        return name();
    }
}
