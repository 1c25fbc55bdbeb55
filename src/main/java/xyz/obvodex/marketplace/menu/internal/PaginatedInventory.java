/*
 * Base for six-row chest menus that show a list of stacks 45 at a time in the top five rows, with
 * back, page indicator and next buttons in slots 45, 49 and 53. Each menu registers itself with
 * MenuManager when constructed; open() builds the inventory, fills it and shows it to the player,
 * and MenuManager feeds clicks back to onClick. Subclasses can override the title, size and click
 * handling. While loading is true, clicks are cancelled and do nothing else.
 */
package xyz.obvodex.marketplace.menu.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.util.Helper;

public abstract class PaginatedInventory {

	public UUID uuid;
	public Player player;

	/**
	 * 45 matches the item slots 0 to 44 that setupItemsInPage fills.
	 */
	public Pagination<ItemStack> items = new Pagination<>(new ArrayList<>(), 45);
	public Inventory inventory;
	protected int currentPage = 0;

	public boolean loading = true;
	private boolean open = true;

	public PaginatedInventory() {
		uuid = UUID.randomUUID();
		MenuManager.paginatedInventories.put(uuid, this);
	}

	public void close() {
		if(player != null && player.isOnline()) {
			open = false;
			MenuManager.paginatedInventories.remove(uuid);
			player.closeInventory();
		}
	}

	public void setupItems() {
		inventory.clear();

		// Every slot starts as the filler pane, so slots whose button is skipped below still show
		// something.
		for(int i=0; i < getGUISize(); i++) {
			inventory.setItem(i, MenuManager.blank);
		}

		setupItemsInPage();

		if(currentPage > 0) {
			inventory.setItem(45, CustomItems.getItem("pageBack", ConfigManager.getString("menu.previouspage")));
		}

		if(currentPage < getPages()) {
			inventory.setItem(53, CustomItems.getItem("pageNext", ConfigManager.getString("menu.nextpage")));
		}

		// Pages are zero-based internally; with 90 items getPages() gives 89 / 45 = 1, so the
		// indicator reads page 1 of 2 on the first page.
		inventory.setItem(49, CustomItems.getItem("page", ConfigManager.getStringReplaced("menu.page.title", "{page}:" + (currentPage + 1), "{pages}:" + (getPages() + 1)), ConfigManager.getStringListReplaced("menu.page.lore", "{items}:" + this.items.size())));
	}

	public void setupItemsInPage() {
		List<ItemStack> itemsInPage = items.getPage(currentPage);

		for(int i = 0; i <= 44; i++) {
			if(itemsInPage.size() > i) {
				inventory.setItem(i, itemsInPage.get(i));
			}else{
				inventory.setItem(i, MenuManager.blank);
			}
		}
	}

	public void createInventory(Player player) {
		// The title is colour-translated first and then cut to 32 characters.
		this.inventory = Bukkit.createInventory(null, getGUISize(), Helper.truncateString(ChatColor.translateAlternateColorCodes('&', getTitle()), 32));
		this.player = player;
	}

	public void open(Player player) {
		// setupItems writes into the inventory created here, so this call has to come first.
		createInventory(player);
		setupItems();
		player.openInventory(inventory);
	}

	public int getPages() {
		return this.items.getPages();
	}

	public int getGUISize() {
		return 9 * 6;
	}

	public String getTitle() {
		return "Menu";
	}

	public List<ItemStack> getItemsInPage(int _page) {
		List<ItemStack> page = new ArrayList<>();
		for(int i = _page * 45; i <= _page * 45 + 44; i++) {
			if(items.size() > i) {
				page.add(items.get(i));
			}
		}

		return page;
	}

	public ItemStack createIS(Material mat, int subid, String displayName, String ... lore) {
		ItemStack is = new ItemStack(mat, 1, (short) subid);

		if(displayName != null || lore.length > 0) {
			ItemMeta im = is.getItemMeta();

			if(displayName != null) {
				im.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
			}

			if(lore.length > 0) {
				im.setLore(Arrays.asList(lore).stream().map(s -> ChatColor.translateAlternateColorCodes('&', s)).collect(Collectors.toList()));
			}

			is.setItemMeta(im);
		}

		return is;
	}

	public void onClick(InventoryClickEvent event) {
		// Cancelled before any other check, so items can never be taken out, even while loading.
		event.setCancelled(true);

		if(loading) return;

		if(event.getSlot() == 45 && currentPage > 0) { // To previous page
			currentPage--;
			inventory.clear();
			setupItems();
		}

		if(event.getSlot() == 53 && currentPage < getPages()) { // To next page
			currentPage++;
			inventory.clear();
			setupItems();
		}

	}

	public void setLoadingDots(ItemStack unselectedDot) {

		// Starts at 24 so the first tick clears slots 24 and 33 and moves to 20; the dots then
		// cycle 20, 22, 24, each drawn in that slot and the one below it.
		AtomicInteger i = new AtomicInteger(24);

		new BukkitRunnable() {

			@Override
			public void run() {

				// After close(), or once the player closed the menu themselves, the task cancels
				// itself, but this tick still draws.
				if(!open || !MenuManager.paginatedInventories.containsKey(uuid)) {
					this.cancel();
				}

				inventory.setItem(i.get(), MenuManager.blank);
				inventory.setItem(i.get() + 9, MenuManager.blank);

				switch(i.get()) {
					case 20:
						i.set(22);
					break;
					case 22:
						i.set(24);
					break;
					case 24:
						i.set(20);
					break;
				}

				inventory.setItem(i.get(), unselectedDot);
				inventory.setItem(i.get() + 9, unselectedDot);
			}
		}.runTaskTimer(MarketPlace.getInstance(), 0, 6);

	}

}
