/*
 * Shows the listings matching a search query page by page in slots 0 to 44. A back button sits in
 * slot 47, and when enableOrder allows it, sort buttons sit in slots 50 to 52. open first shows a
 * blank inventory and counts pages off the main thread, then draws the buttons and clears the
 * loading flag on the main thread; clicks are ignored until then. Each page is fetched
 * asynchronously with the current sort column and direction, turned into lore-annotated stacks and
 * placed on the main thread. Clicking a listing opens ConfirmMenu with this menu passed along.
 */
package xyz.obvodex.marketplace.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MarketPlacePagination;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.menu.search.ConfirmMenu;
import xyz.obvodex.marketplace.search.IMPQuery;
import xyz.obvodex.marketplace.util.Helper;

public class ResultMenu extends PaginatedInventory {
    String title;
    /**
     * When this is false, back-button and listing clicks are ignored, while sort clicks and
     * whatever super.onClick handles still run.
     */
    protected boolean interaction = true;
    /**
     * Sort column and direction; they are changed only through clickOrder and are put into the
     * ORDER BY clause of each page fetch.
     */
    private String orderby = "price";
    private String order = "asc";

    public ResultMenu(IMPQuery query, String title) {
        items = new MarketPlacePagination(new ArrayList<>(), 45, query);
        this.title = title;
    }

    /**
     * When this returns false, slots 50 to 52 are neither drawn nor handled.
     */
    public boolean enableOrder() {return true;}

    public void setupItems() {
        super.setupItems();
        inventory.setItem(47, CustomItems.getItem("back", ConfigManager.getString("menu.marketplace.back")));
        if(enableOrder()) {
            ItemStack amountOrderButton = orderButton("item_amount", CustomItems.getItem("amountOrder", ConfigManager.getString("menu.marketplace.order.item_amount.name")));
            inventory.setItem(50, amountOrderButton);
            ItemStack priceOrderButton = orderButton("price", CustomItems.getItem("priceOrder", ConfigManager.getString("menu.marketplace.order.price.name")));
            inventory.setItem(51, priceOrderButton);
            ItemStack timeOrderButton = orderButton("publish_date", CustomItems.getItem("timeOrder", ConfigManager.getString("menu.marketplace.order.publish_date.name")));
            inventory.setItem(52, timeOrderButton);
        }
    }

    private ItemStack orderButton(String key, ItemStack button) {
        // Only the button for the active sort column is marked; the others are returned as given.
        if(!orderby.equals(key))
            return button;

        ItemStack glowed = Helper.glow(button, true);
        // The lore key is built from the column and the direction, e.g. sorting by price ascending
        // reads menu.marketplace.order.price.asc.
        Helper.appendLore(glowed, ChatColor.translateAlternateColorCodes('&', ConfigManager.getString("menu.marketplace.order." + key + "." + order)));

        return glowed;
    }

    public String getTitle() {
        return Helper.truncateString(title, 32);
    }

    public void open(Player player) {
        createInventory(player);

        for(int i = 0; i < getGUISize(); i++)
            inventory.setItem(i, MenuManager.blank);

        player.openInventory(inventory);

        // Page counting runs off the main thread, and the inventory changes go back through
        // Helper.sync because Bukkit inventories are changed on the main thread.
        Helper.async(() -> {
                ((MarketPlacePagination)items).calculatePages();
                Helper.sync(() -> {
                    setupItems();
                    setLoading(false);
                });
        });
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setupItemsInPage() {
        // Convert page elements into display items
        Helper.async(() -> {
            // Builds a clause such as order by `price` asc for the current page.
            List<ItemStack> pageStacks = ((MarketPlacePagination) items).getMarketPage(currentPage, "order by `" + orderby + "` " + order).stream().map(i -> marketizeItem(i)).collect(Collectors.toList());

            // Slots past the page's results are blanked, so listings from the previous page do not
            // linger. The slots are set back on the main thread.
            Helper.sync(() -> {
                for(int i = 0; i <= 44; i++) {
                    if(pageStacks.size() > i) 
                        inventory.setItem(i, pageStacks.get(i));
                    else
                        inventory.setItem(i, MenuManager.blank);
                }
            });

        });
    }

    public ItemStack marketizeItem(MarketItem item) {
        return basicMarketizeItem(item);
    }

    public static ItemStack basicMarketizeItem(MarketItem item) {

        // The buyer tax is computed from the listing price and the configured tax.buyerTax
        // percentage; the total line is the price plus that tax.
        double taxPrice = Helper.percentageCalculator(item.getPrice(), ConfigManager.getDouble("tax.buyerTax"));

        return Helper.appendItemLore(item.getItemStack(),
                ConfigManager.getStringListReplaced("menu.marketplace.item",
                        "{price}:" + Helper.formatPrice(item.getPrice()),
                        "{tax}:" + Helper.formatPrice(taxPrice),
                        "{percent}:" + "+" + Helper.formatPrice(ConfigManager.getDouble("tax.buyerTax")),
                        "{per_item}:" + Helper.formatPrice(item.getPrice()/item.getItemStack().getAmount()),
                        "{total}:" + Helper.formatPrice(item.getPrice() + taxPrice),
                        "{seller}:" + item.getSellerName(),
                        "{published}:" + Helper.timeAgo(item.getPublishTimestamp()),
                        "{expires}:" + Helper.stringTime(item.getExpirationTimestamp())
                )
        );
    }

    /**
     * Returns this so the call can be chained on a new menu.
     */
    public ResultMenu disableInteraction() {
        interaction = false;
        return this;
    }

    public void onClick(InventoryClickEvent event) {
        event.setCancelled(true);
        // Clicks made while the pages are still being counted are dropped.
        if(loading) return;
        super.onClick(event);

        int slot = event.getSlot();
        // The sort buttons are checked before the interaction gate, so they still work in a menu
        // with interaction disabled.
        if(enableOrder()) {
            if(slot == 50) {
                clickOrder("item_amount");
                return;
            }
            if(slot == 51) {
                clickOrder("price");
                return;
            }
            if(slot == 52) {
                clickOrder("publish_date");
                return;
            }
        }

        if(!interaction) return;

        if(slot == 47) {
            close();
            new SearchMenu().open(player);
            return;
        }

        var marketItems = ((MarketPlacePagination) items).marketItems;
        // The slot index doubles as the list index, so clicks on the blank slots after the last
        // result do nothing.
        if(!marketItems.isEmpty() && slot >= 0 && slot < 45 && slot < marketItems.size()) {
            onClickItem(marketItems.get(slot), event);
        }

    }

    public void clickOrder(String orderby) {
        // Clicking the active column flips its direction; picking a new column starts item_amount
        // and publish_date descending and price ascending.
        if(orderby.equals(this.orderby)) {
            if(order == "asc") order = "desc";
            else order = "asc";
        } else {
            this.orderby = orderby;
            if(orderby == "item_amount" || orderby == "publish_date")
                order = "desc";
            else
                order = "asc";
        }
        // Redraws the buttons so the glow and the direction lore follow the new order.
        setupItems();
    }

    public void onClickItem(MarketItem item, InventoryClickEvent event) {
        close();
        new ConfirmMenu(item, this).open(player);
    }
}
