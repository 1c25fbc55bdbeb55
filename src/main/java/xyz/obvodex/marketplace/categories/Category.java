package xyz.obvodex.marketplace.categories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One category of the categories menu: its material names and the icon shown for it.
 */
public class Category {
    public String name;
    public String description;
    public Material icon;
    public List<String> items = new ArrayList<>();
    public ItemStack item;

    /**
     * The description is split at a literal backslash followed by n, as CustomItems splits lore.
     */
    public void createItem() {
        item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        meta.setLore(Arrays.stream(description.split("\\\\n")).map(s -> ChatColor.translateAlternateColorCodes('&', s)).collect(Collectors.toList()));
        item.setItemMeta(meta);
    }
}
