/*
 * Builds the menu's item templates from the "menu.items" configuration and hands out copies of
 * them by key. load() walks every key under the default section, lets the live config override
 * each field, and stores the result in a map. The static getItem overloads reach that map through
 * the plugin instance, so they work only after it has been constructed. The "background" entry
 * also becomes the shared filler pane in MenuManager.
 */
package xyz.obvodex.marketplace.menu.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;

public class CustomItems {
	/**
	 * Keyed by the item's name under menu.items, for example "pageNext"; filled by load().
	 */
	private Map<String, ItemStack> items = new HashMap<>();

	public CustomItems() {
		load();
	}

	public static ItemStack getItem(String itemConfigName) {
		// Returns the stored stack itself, not a copy, so changes to it show up in every later
		// lookup.
		return MarketPlace.getInstance().customItems.items.get(itemConfigName);
	}

	public static ItemStack getItem(String itemConfigName, String displayName) {
		// Cloning keeps the cached template unchanged when the name is set below.
		ItemStack is = MarketPlace.getInstance().customItems.items.get(itemConfigName).clone();
		ItemMeta im = is.getItemMeta();

		if(im == null) {
			return is;
		}

		im.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));

		is.setItemMeta(im);

		return is;
	}

	public static ItemStack getItem(String itemConfigName , String displayName, List<String> lore) {
		ItemStack is = MarketPlace.getInstance().customItems.items.get(itemConfigName).clone();
		ItemMeta im = is.getItemMeta();

		if(im == null) {
			return is;
		}

		im.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
		// Each lore line gets its '&' colour codes translated on its own.
		im.setLore(lore.stream().map(s -> ChatColor.translateAlternateColorCodes('&', s)).collect(Collectors.toList()));

		is.setItemMeta(im);

		return is;
	}

	public void load() {
		ConfigurationSection defaults = ConfigManager.defaultSection.getConfigurationSection("menu.items");

		// Only keys present in the defaults are read, so an item defined solely in the user config
		// is ignored.
		for(String itemName : defaults.getKeys(false)) {
			ConfigurationSection currentDefaultItem = defaults.getConfigurationSection(itemName);
			ConfigurationSection currentConfigItem = ConfigManager.getSection("menu.items." + itemName);
			if(currentConfigItem == null) { // There is no such item in the config
				currentConfigItem = currentDefaultItem;
			}

			String materialName = currentConfigItem.getString("item").toUpperCase();
			Material material = Material.getMaterial(materialName);
			if(material == null) { // Cannot found material
				MarketPlace.getInstance().getLogger().warning("Cannot found item \"" + materialName + "\" for menu item \"" + itemName + "\", using default one");
				// Falls back to the default's material name, so a wrong material in the config
				// still yields a usable item.
				material = Material.getMaterial(currentDefaultItem.getString("item").toUpperCase());
			}

			ItemStack is = new ItemStack(material);
			// Air has no item meta, so an air item is stored without subid, name or lore.
			if(material != Material.AIR) {

				if(currentConfigItem.contains("subid")) {
					is.setDurability((short) currentConfigItem.getInt("subid"));
				}else if(currentDefaultItem.contains("subid")) {
					is.setDurability((short) currentDefaultItem.getInt("subid"));
				}
				ItemMeta im = is.getItemMeta();
				if(currentConfigItem.contains("name")) {
					im.setDisplayName(ChatColor.translateAlternateColorCodes('&', currentConfigItem.getString("name")));
				} else if(currentDefaultItem.contains("name")) {
					im.setDisplayName(ChatColor.translateAlternateColorCodes('&',currentDefaultItem.getString("name")));
				}

				if(currentConfigItem.contains("lore")) {
					// The regex matches a literal backslash followed by n, so a one-line lore
					// string with \n markers becomes several lore lines.
					im.setLore(Arrays.asList(currentConfigItem.getString("lore").split("\\\\n")).stream().map(s -> ChatColor.translateAlternateColorCodes('&', s)).collect(Collectors.toList()));
				}else if(currentDefaultItem.contains("lore")) {
					im.setLore(Arrays.asList(currentDefaultItem.getString("lore").split("\\\\n")).stream().map(s -> ChatColor.translateAlternateColorCodes('&', s)).collect(Collectors.toList()));
				}

				is.setItemMeta(im);
			}
			items.put(itemName, is);
		}
		// Overwrites the pane that MenuManager's constructor stored, so the configured background
		// applies only when this runs after that constructor.
		MenuManager.blank = items.get("background");
	}
}
