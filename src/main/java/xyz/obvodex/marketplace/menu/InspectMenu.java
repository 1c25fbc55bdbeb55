/*
 * Shows four buttons for one named player's purchases history, unbought, cancelled and sales
 * history, and opens the matching menu for that name when the viewer clicks one. setupItems fills
 * every slot with the blank item before placing buttons at 19, 21, 23 and 25, which onClick uses
 * as its keys.
 */
package xyz.obvodex.marketplace.menu;

import org.bukkit.event.inventory.InventoryClickEvent;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.menu.my.CancelledMenu;
import xyz.obvodex.marketplace.menu.my.HistoryMenu;
import xyz.obvodex.marketplace.menu.my.UnboughtMenu;

public class InspectMenu extends PaginatedInventory {
    private String playerName;

    public InspectMenu(String playerName) {
        this.playerName = playerName;
    }

    public void setupItems() {
        for (int i = 0; i < getGUISize(); i++) {
            inventory.setItem(i, MenuManager.blank);
        }

        inventory.setItem(19, CustomItems.getItem("purchasesHistory", ConfigManager.getString("menu.listings.history.purchases")));
        inventory.setItem(21, CustomItems.getItem("unbought", ConfigManager.getString("menu.listings.unbought")));
        inventory.setItem(23, CustomItems.getItem("cancelled", ConfigManager.getString("menu.listings.cancelled")));
        inventory.setItem(25, CustomItems.getItem("salesHistory", ConfigManager.getString("menu.listings.history.sales")));
    }

    public void onClick(InventoryClickEvent e) {
        // Every click is cancelled so no item can be taken from this menu.
        e.setCancelled(true);

        int slot = e.getSlot();
        PaginatedInventory inventory = null;

        switch (slot) {
            case 19:
                // Only the two history menus are marked as an inspection.
                inventory = new HistoryMenu(playerName, HistoryMenu.HistoryType.PURCHASES).setInspection();

                break;

            case 21:
                inventory = new UnboughtMenu(playerName);

                break;

            case 23:
                inventory = new CancelledMenu(playerName);

                break;

            case 25:
                inventory = new HistoryMenu(playerName, HistoryMenu.HistoryType.SALES).setInspection();
        }

        // Clicks on any other slot leave inventory null and do nothing; otherwise this menu closes
        // before the new one opens for the same viewer.
        if (inventory != null) {
            close();
            inventory.open(player);
        }
    }

    public String getTitle() {
        return ConfigManager.getMessageFmt("inspect.inspecting").format("{player}", playerName).build();
    }
}
