/*
 * Item-type picker. On each open it builds the full list of Material values that a scratch
 * inventory accepts, gives each one info lore, and leaves display and paging to
 * PaginatedInventory. Clicking one in the top 45 slots opens a ResultMenu of on-sale listings of
 * that type. Slot 47 returns to SearchMenu.
 */
package xyz.obvodex.marketplace.menu.search;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.SearchMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

public class IDSearchMenu extends PaginatedInventory {

    public IDSearchMenu() {
        this.loading = false;
    }

    @Override
    public void open(Player player) {
        // The list is replaced on every open, so reopening does not duplicate entries.
        items.setList(new ArrayList<>());
        // A 9-slot scratch inventory acts as a filter. Each material is written to slot 0 and kept
        // only if reading slot 0 back gives non-null. The read-back stack is the one that gets the
        // lore and is stored.
        Inventory inventory = Bukkit.createInventory(null, 9);
        for (Material material : Material.values()) {
            inventory.setItem(0, new ItemStack(material));
            if (inventory.getItem(0) != null) {
                ItemStack item = inventory.getItem(0);
                ItemMeta item_meta = item.getItemMeta();
                item_meta.setLore(ConfigManager.getStringListReplaced("menu.idsearch.info", "{name}:" + Helper.enumStringer(item.getType().toString())));
                item.setItemMeta(item_meta);
                items.add(item);
            }
        }
        super.open(player);
    }

    public void setupItems() {
        super.setupItems();
        this.inventory.setItem(47, CustomItems.getItem("back",
                ConfigManager.getString("menu.marketplace.back")));
    }

    public void onClick(InventoryClickEvent event) {
        super.onClick(event);
        // Only slots 0 to 44 count as picks; empty and AIR slots are ignored.
        if (event.getSlot() < 45 && event.getSlot() > -1) {
            if (event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
                this.close();
                // The search matches the material's enum name exactly. Unless misc.showOwnItems is
                // set, the clicker's own listings are excluded.
                MarketPlaceQuery query = new MarketPlaceQuery().onlyOnSale().equalsID(event.getCurrentItem().getType().toString());
                if (!ConfigManager.getBoolean("misc.showOwnItems")) {
                    query.notSellerUUID(event.getWhoClicked().getUniqueId());
                }
                new ResultMenu(query, ConfigManager.getMessageFmt("menu.marketplace.title")
                        .format("{search}", Helper.enumStringer(event.getCurrentItem().getType().toString()))
                        .build()).open((Player) event.getWhoClicked());
            }
        }
        // Slot 47 is the back button placed in setupItems.
        if (event.getSlot() == 47) {
            this.close();
            new SearchMenu().open(player);
        }
    }

    @Override
    public String getTitle() {
        return ConfigManager.getString("menu.idsearch.title");
    }
}
