/*
 * Serves as the main search hub. It draws a button for each search type enabled in config, plus
 * fixed buttons for all listings in slot 31 and for the player's own listings in slot 45. Clicks
 * on the fixed slots open those views. Clicks on a type button are looked up in slots and sent
 * either to a chat-driven search or to a sub-menu.
 */
package xyz.obvodex.marketplace.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketPlaceAPI;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.menu.search.CategoriesMenu;
import xyz.obvodex.marketplace.menu.search.IDSearchMenu;
import xyz.obvodex.marketplace.search.ChatSearcher;
import xyz.obvodex.marketplace.util.Helper;

public class SearchMenu extends PaginatedInventory {

    /**
     * Maps an inventory slot to a search type name; it is filled in setupItems and read in
     * onClick, whose type checks must use the same names.
     */
    Map<Integer, String> slots = new HashMap<>();

    @Override
    public void setupItems() {
        for(int i = 0; i < getGUISize(); i++)
            inventory.setItem(i, MenuManager.blank);

        // buttons and types are filled in step, so the same index gives a button and its type.
        List<ItemStack> buttons = new ArrayList<>();
        List<String> types = new ArrayList<>();

        if(ConfigManager.getBoolean("searches.name")) {
            buttons.add(CustomItems.getItem("searchName", ConfigManager.getString("menu.main.namesearch")));
            types.add("name");
        }

        if(ConfigManager.getBoolean("searches.id")) {
            buttons.add(CustomItems.getItem("searchID", ConfigManager.getString("menu.main.idsearch")));
            types.add("id");
        }

        if(ConfigManager.getBoolean("searches.lore")) {
            buttons.add(CustomItems.getItem("searchLore", ConfigManager.getString("menu.main.loresearch")));
            types.add("lore");
        }

        if(ConfigManager.getBoolean("searches.categories")) {
            buttons.add(CustomItems.getItem("searchCategories", ConfigManager.getString("menu.main.categories")));
            types.add("categories");
        }

        if(!buttons.isEmpty()) {
            // Helper.orderItemsLine gives one position per button, and each position is offset by
            // 9, e.g. position 2 becomes slot 11.
            int[] positions = Helper.orderItemsLine(buttons.size());

            for(int i=0; i < positions.length; i++) {
                inventory.setItem(positions[i] + 9, buttons.get(i));
                slots.put(positions[i] + 9, types.get(i));
            }
        }

        inventory.setItem(31, CustomItems.getItem("searchAll", ConfigManager.getString("menu.main.allsearch")));

        inventory.setItem(45, CustomItems
            .getItem("changemenu", ConfigManager.getString("menu.marketplace.gotomy"))
        );
    }

    public String getTitle() {
        // The configured title is cut to 32 characters.
        return Helper.truncateString(ConfigManager.getString("menu.main.title"), 32);
    }

    public void onClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getSlot();

        // Fixed slots 45 and 31 are checked before the type map, so they take precedence over any
        // entry there.
        if(slot == 45) {
            close();
            new MyListingsMenu().open(player);
        } else if(slot == 31) {
            close();
            MarketPlaceAPI.openAllListings(player);
        } else if(slots.containsKey(slot)) {

            String type = slots.get(slot);
            if(type.equals("name")) {
                close();
                // Name and lore searches close the menu and take the search text through
                // ChatSearcher; id and categories open their own menus instead.
                ChatSearcher.startSearch(player, ChatSearcher.SearchTask.SearchType.NAME);
            } else if(type.equals("lore")) {
                close();
                ChatSearcher.startSearch(player, ChatSearcher.SearchTask.SearchType.LORE);
            } else if(type.equals("id")) {
                close();
                new IDSearchMenu().open(player);
            } else if(type.equals("categories")) {
                close();
                new CategoriesMenu().open(player);
            }
        }
    }
}
