/*
 * Builds the in-memory category list from the "categories" section of a plugin configuration. It
 * clears any earlier list first, so a reload replaces the categories instead of adding to them.
 * Each child key becomes a Category with a name, a description, an icon and those of its item
 * names that resolve to a Material, and the Category then builds its display item. At most 8
 * categories are kept, and all icon and item names that fail to resolve are collected into one set
 * and reported in a single warning after loading.
 */
package xyz.obvodex.marketplace.categories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.util.XMaterial;

public class CategoriesManager {
    public List<Category> categories = new ArrayList<>();
    public void loadCategories(FileConfiguration configuration) {
        if(!categories.isEmpty()) categories.clear();

        ConfigurationSection categoriesSection = configuration.getConfigurationSection("categories");
        Set<String> failed = new HashSet<>();

        for(String key : categoriesSection.getKeys(false)) {
            // The cap is checked before each key, so the ninth key stops the loop with a single
            // warning. A key dropped for lacking "items" does not count toward the eight.
            if(categories.size() >= 8) {
                MarketPlace.getInstance().getLogger().warning(
                        "Skipping \"" + key + "\", you cannot add more than 8 categories");
                break;
            }

            ConfigurationSection categorySection = categoriesSection.getConfigurationSection(key);

            String categoryName = categorySection.getString("name", "???");
            String description = categorySection.getString("description", "???");
            // The icon name is upper-cased so that a config value such as "diamond" matches the
            // Material constant name.
            String categoryIcon = categorySection.getString("icon", XMaterial.COAL.toString()).toUpperCase();

            if(!categorySection.contains("items")) {
                MarketPlace.getInstance().getLogger().warning(
                        "Can't find \"items\" node in category \"" + key + "\"");
                continue;
            }

            List<String> items = categorySection.getStringList("items");
            Category category = new Category();

            category.name = categoryName;
            category.description = description;
            category.icon = Material.getMaterial(categoryIcon);

            // An unknown icon falls back to coal, and the configured name goes into the failure
            // list.
            if(category.icon == null) {
                category.icon = XMaterial.COAL.parseMaterial();
                failed.add(categoryIcon);
            }

            // Item names are upper-cased for both the lookup and the stored entry, so "stone" is
            // kept as "STONE". Names with no matching Material are left out of the category.
            for(String item : items) {
                if(Material.getMaterial(item.toUpperCase()) == null) {
                    failed.add(item.toUpperCase());
                    continue;
                }

                category.items.add(item.toUpperCase());
            }

            category.createItem();

            categories.add(category);
        }

        if(!categories.isEmpty())
            MarketPlace.getInstance().getLogger().info(
                categories.size() + " categories loaded!");

        if(!failed.isEmpty())
            MarketPlace.getInstance().getLogger().warning(
                String.join(", ", failed) + " cannot be found, probably you are using an older version then don't worry");
    }
}
