// Stand-in for the Bukkit API: the one item meta implementation (also serves as skull meta).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Every item's meta is this class, so any meta is a SkullMeta in this stub, while Bukkit gives
 * skull meta only to player heads.
 */
class SimpleItemMeta implements SkullMeta {
    private String displayName;
    private List<String> lore;
    private EnumMap<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private String owner;

    boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && owner == null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new EnumMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored here, so any level is stored, while Bukkit skips an
        // out-of-range level and returns false when the flag is false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = enchants.clone();
            copy.flags = flags.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && Objects.equals(owner, m.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, owner);
    }
}
