/*
 * Category picker. Every slot is filled with blank filler, then the categories from
 * categoriesManager are laid out in centred rows. The slot-to-category map built in setupItems is
 * what onClick uses to open a ResultMenu filtered to the clicked category. Slot 49 goes back to
 * SearchMenu.
 */
package xyz.obvodex.marketplace.menu.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.inventory.InventoryClickEvent;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.categories.Category;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.SearchMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;

public class CategoriesMenu extends PaginatedInventory {
    /**
     * Maps an inventory slot to the category drawn there, and is read on click. It is only ever
     * added to.
     */
    Map<Integer, Category> map = new HashMap<>();

    public CategoriesMenu() {

    }

    public void setupItems() {
        for (int i = 0; i < this.getGUISize(); i++) {
            this.inventory.setItem(i, MenuManager.blank);
        }

        List<Category> categories = MarketPlace.getInstance().categoriesManager.categories;

        // Up to four categories share one row centred on slot 22. With more, the first four are
        // centred on 13 and the rest on 31.
        if (categories.size() <= 4) {
            displayInlineItems(map, categories, 22);
        } else {
            displayInlineItems(map, categories.subList(0, 4), 13);
            displayInlineItems(map, categories.subList(4, categories.size()), 31);
        }
        for (Map.Entry<Integer, Category> entry : map.entrySet()) {
            this.inventory.setItem(entry.getKey(), entry.getValue().item);
        }

        // Back button
        this.inventory.setItem(49, CustomItems.getItem("back",
                ConfigManager.getString("menu.marketplace.back")));

    }

    public void onClick(InventoryClickEvent event) {
        // Every click is cancelled, so no item can be taken out of the menu.
        event.setCancelled(true);
        if (event.getSlot() == 49) {
            this.close();
            new SearchMenu().open(player);
            return;
        }

        Category category = map.get(event.getSlot());

        if (category != null) {
            MarketPlaceQuery query = new MarketPlaceQuery().onlyOnSale().inCategory(category);
            // Unless misc.showOwnItems is set, the viewer's own listings are left out of the
            // results.
            if (!ConfigManager.getBoolean("misc.showOwnItems")) {
                query.notSellerUUID(player.getUniqueId());
            }

            new ResultMenu(query,
                    ConfigManager.getString("menu.main.categories") + " " + category.name).open(player);
        }
    }

    private void displayInlineItems(Map<Integer, Category> map, List<Category> items, int center) {
        int total = items.size();
        // An empty list places nothing.
        if (total == 0) return;
        // 3 % total is 0 only for totals of 1 or 3, which use the centre slot. At centre 22, three
        // categories go to 20, 22 and 24. The else branch (2 or 4) leaves the centre empty. Two
        // categories go to 21 and 23; four go to 21 and 23 for the first pair, then 19 and 25 for
        // the last two. Other totals reach the else branch and place only two.
        if (3 % total == 0) {
            map.put(center, items.get(0));
            if (total == 3) {
                map.put(center - 2, items.get(1));
                map.put(center + 2, items.get(2));
            }
        } else {
            map.put(center - 1, items.get(0));
            map.put(center + 1, items.get(1));
            if (total == 4) {
                map.put(center - 3, items.get(2));
                map.put(center + 3, items.get(3));
            }
        }
    }

    public String getTitle() {
        return ConfigManager.getString("menu.categories.title");
    }
}
