/*
 * Hub menu for the viewing player's own listings: it places buttons for purchase and sales
 * history, unbought, cancelled, unclaimed items, a switch to SearchMenu and, when the web market
 * has deliveries, a deliveries button, then opens the chosen menu on click. The unclaimed button
 * is placed first in its plain form and replaced later by an asynchronous check.
 */
package xyz.obvodex.marketplace.menu;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.json.simple.JSONArray;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.menu.my.CancelledMenu;
import xyz.obvodex.marketplace.menu.my.ClaimMenu;
import xyz.obvodex.marketplace.menu.my.DeliveriesMenu;
import xyz.obvodex.marketplace.menu.my.HistoryMenu;
import xyz.obvodex.marketplace.menu.my.UnboughtMenu;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.webmarket.WebMarket;

public class MyListingsMenu extends PaginatedInventory {
    /**
     * Set by setupItems only when deliveries exist, so clicks on slot 33 open DeliveriesMenu only
     * when its button was placed.
     */
    private boolean deliveries = false;

    public void setupItems() {
        // Blank items fill every slot first so the buttons placed after them overwrite only their
        // own slots.
        for (int i = 0; i < getGUISize(); i++)
            inventory.setItem(i, MenuManager.blank);
        inventory.setItem(10, CustomItems.getItem("purchasesHistory", ConfigManager.getString("menu.listings.history.purchases")));
        inventory.setItem(12, CustomItems.getItem("unbought", ConfigManager.getString("menu.listings.unbought")));
        inventory.setItem(14, CustomItems.getItem("cancelled", ConfigManager.getString("menu.listings.cancelled")));
        inventory.setItem(16, CustomItems.getItem("salesHistory", ConfigManager.getString("menu.listings.history.sales")));
        inventory.setItem(45, CustomItems.getItem("changemenu", ConfigManager.getString("menu.listings.gotosearch")));
        if (WebMarket.isEnabled()) {
            JSONArray result = WebMarket.getDeliveries(player.getUniqueId());
            // The number of deliveries goes into the {amount} text; with zero, slot 33 keeps the
            // blank item.
            if (result.size() > 0) {
                deliveries = true;
                inventory.setItem(33, CustomItems.getItem("deliveries", ConfigManager
                        .getStringReplaced("menu.listings.deliveries", "{amount}:" + result.size())));
            }
        }
        inventory.setItem(31, CustomItems.getItem("claimNormal", ConfigManager.getString("menu.listings.unclaimed")));
        // The query for this seller's sold but unclaimed items runs off the main thread, and only
        // its result is handed back with runTask, because Bukkit inventories are changed on the
        // main thread.
        Bukkit.getScheduler().runTaskAsynchronously(MarketPlace.getInstance(), () -> {
            if ((new MarketPlaceQuery()).onlyUnclaimed().onlyBuyed().likeSellerUUID(this.player.getUniqueId()).getItemSize() > 0)
                Bukkit.getScheduler().runTask(MarketPlace.getInstance(), () -> this.inventory.setItem(31, CustomItems.getItem("claimNotification", ConfigManager.getString("menu.listings.unclaimed"))));
        });
    }

    public String getTitle() { return ConfigManager.getString("menu.my.title"); }

    public void onClick(InventoryClickEvent e) {
        e.setCancelled(true);
        int slot = e.getSlot();
        PaginatedInventory inventory = null;
        // Each slot number is tested separately; as they all differ, at most one menu is chosen.
        if (slot == 31)
            inventory = new ClaimMenu(this.player.getUniqueId());
        if (slot == 33 && this.deliveries)
            inventory = new DeliveriesMenu(this.player.getUniqueId());
        if (slot == 10)
            inventory = new HistoryMenu(this.player.getUniqueId(), HistoryMenu.HistoryType.PURCHASES);
        if (slot == 16)
            inventory = new HistoryMenu(this.player.getUniqueId(), HistoryMenu.HistoryType.SALES);
        if (e.getSlot() == 12)
            inventory = new UnboughtMenu(this.player.getUniqueId());
        if (slot == 14)
            inventory = new CancelledMenu(this.player.getUniqueId());
        if (slot == 45)
            inventory = new SearchMenu();
        if (inventory != null) {
            close();
            inventory.open(this.player);
        }
    }
}
