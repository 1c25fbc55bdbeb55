/*
 * Listens for inventory clicks and closes and routes them to the paginated menus registered in
 * paginatedInventories. A menu matches an event when its player has the same UUID as the event's
 * player and its inventory equals the event's top inventory. Clicks inside a matched menu go to
 * that menu's onClick, other clicks while it is open are cancelled, and closing it drops its
 * registry entry. The static filler panes built here are shared by every menu.
 */
package xyz.obvodex.marketplace.menu.internal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.util.Helper;

public class MenuManager implements Listener {

	/**
	 * Keyed by each menu's random UUID; menus add themselves on construction and are removed on
	 * close.
	 */
	public static final ConcurrentHashMap<UUID, PaginatedInventory> paginatedInventories = new ConcurrentHashMap<>();

	public Inventory mainMenu;


	public static ItemStack blank;
	public static ItemStack blankDark;

	public MenuManager(MarketPlace instance) {
		blank = new ItemStack(Helper.getMaterialFallback("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"), 1, (short) 7);
		ItemMeta blankIm = blank.getItemMeta();
		// The reset display name makes the pane show no visible name when hovered.
		blankIm.setDisplayName(ChatColor.RESET.toString());
		blank.setItemMeta(blankIm);

		blankDark = new ItemStack(Helper.getMaterialFallback("RED_STAINED_GLASS_PANE", "STAINED_GLASS_PANE"), 1, (short) 14);
		ItemMeta blankDarkIm = blankDark.getItemMeta();
		blankDarkIm.setDisplayName(ChatColor.RESET.toString());
		blankDark.setItemMeta(blankIm);
	}

	public void loadMenus() {
		mainMenu = Bukkit.createInventory(null, 9 * 6, ChatColor.translateAlternateColorCodes('&', ConfigManager.getString("menu.main.title")));
		mainMenu.setItem(0, blank);
	}

	@EventHandler
	public void onInventoryClickEvent(InventoryClickEvent event) {
		for(Map.Entry<UUID, PaginatedInventory> entry : paginatedInventories.entrySet()) {
			PaginatedInventory paginatedInventory = entry.getValue();

			if(paginatedInventory != null && paginatedInventory.player != null && event.getWhoClicked().getUniqueId().equals(paginatedInventory.player.getUniqueId()) && event.getInventory().equals(paginatedInventory.inventory)) {
				if(event.getClickedInventory() != null && event.getClickedInventory().equals(paginatedInventory.inventory)) {
					paginatedInventory.onClick(event);
				}else{
					// This covers clicks in the player's own inventory and outside the window, so
					// nothing can be moved into the menu from there.
					event.setCancelled(true);
				}
			}

		}

	}

	@EventHandler
	public void onInventoryCloseEvent(InventoryCloseEvent event) {
		try {
			for(Map.Entry<UUID, PaginatedInventory> entry : paginatedInventories.entrySet()) {
				PaginatedInventory paginatedInventory = entry.getValue();

				if(paginatedInventory != null && paginatedInventory.player != null && event.getPlayer().getUniqueId().equals(paginatedInventory.player.getUniqueId()) && event.getInventory().equals(paginatedInventory.inventory)) {
					// Removing while iterating is allowed on a ConcurrentHashMap view, and the
					// return stops after the first match.
					paginatedInventories.remove(entry.getKey());
					return;
				}

			}
		}catch(Exception exception) {
			exception.printStackTrace();
		}

	}

}
