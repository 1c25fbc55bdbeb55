// Stand-in for the Bukkit API: item meta (display name, lore, enchantments, flags).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Declares only part of Bukkit's ItemMeta methods, leaving out serialization and enchantment
 * removal among others.
 */
public interface ItemMeta extends Cloneable {
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasDisplayName();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasLore();

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean hasEnchants();

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    ItemMeta clone();
}
