/*
 * Read-only list of a player's past purchases or sales, chosen by HistoryType and looked up by
 * UUID or by name. Both constructors set interaction to false and pick the title from the type.
 * The name constructor also keeps playerName, and setInspection makes the back button open
 * InspectMenu for that name instead of MyListingsMenu. In lore, a purchase shows its seller and a
 * sale shows its buyer, each with price, published and purchased times ago, and the purchase
 * reference.
 */
package xyz.obvodex.marketplace.menu.my;

import java.util.UUID;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.InspectMenu;
import xyz.obvodex.marketplace.menu.MyListingsMenu;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

@SuppressWarnings("unused")
public class HistoryMenu extends ResultMenu {

    private HistoryType type;
    /**
     * Changes only the back button target; the name it uses comes from playerName, which only the
     * name constructor sets.
     */
    private boolean inspection = false;
    private String playerName;

    public HistoryMenu(UUID uuid, HistoryType type) {
        // The title key is the lowercased enum name, so PURCHASES reads
        // menu.listings.history.purchases.
        super(getQuery(type, uuid), ConfigManager.getString("menu.listings.history." + type.toString().toLowerCase()));
        interaction = false;
        this.type = type;
    }

    public HistoryMenu(String playerName, HistoryType type) {
        super(getQueryByName(type, playerName),
                ConfigManager.getString("menu.listings.history." + type.toString().toLowerCase()) + " " + playerName);
        this.playerName = playerName;
        interaction = false;
        this.type = type;
    }

    /**
     * Returns this, so it can be chained directly onto the name constructor before opening.
     */
    public HistoryMenu setInspection() {
        inspection = true;
        return this;
    }

    @Override
    public boolean enableOrder() {
        return false;
    }

    private static MarketPlaceQuery getQuery(HistoryType type, UUID uuid) {
        // Sales also need onlyBuyed, since a seller's listings that were never bought are not
        // sales.
        if (type == HistoryType.PURCHASES) {
            // buyed
            return new MarketPlaceQuery()
                    .likeBuyerUUID(uuid);
        } else {
            // sold
            return new MarketPlaceQuery()
                    .likeSellerUUID(uuid)
                    .onlyBuyed();
        }
    }

    private static MarketPlaceQuery getQueryByName(HistoryType type, String name) {
        // Same split as getQuery, matching by buyer or seller name instead of UUID.
        if (type == HistoryType.PURCHASES) {
            // buyed
            return new MarketPlaceQuery()
                    .likeBuyerName(name);
        } else {
            // sold
            return new MarketPlaceQuery()
                    .likeSellerName(name)
                    .onlyBuyed();
        }
    }

    @Override
    public void setupItems() {
        super.setupItems();

        inventory.setItem(47, CustomItems.getItem("back",
                ConfigManager.getString("menu.marketplace.back")));
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        super.onClick(e);

        // Slot 47 returns to InspectMenu when setInspection was called, otherwise to
        // MyListingsMenu.
        if (e.getSlot() == 47) {
            close();
            if (inspection) {
                new InspectMenu(playerName).open(player);
            } else {
                new MyListingsMenu().open(player);
            }
        }
    }

    @Override
    public ItemStack marketizeItem(MarketItem item) {
        var itemStack = item.getItemStack();

        // Each type shows the other side of the trade: purchases name the seller, sales name the
        // buyer.
        if (type == HistoryType.PURCHASES) {
            return Helper.appendItemLore(itemStack,
                    ConfigManager.getArrayFmt("menu.listings.history.purchasesLore")
                            .priceFormat("{price}", item.getPrice())
                            .format("{seller}", item.getSellerName())
                            .timeAgoFormat("{published}", item.getPublishTimestamp())
                            .timeAgoFormat("{purchased}", item.getPurchaseTimestamp())
                            .format("{reference}", item.getPurchaseReference().getConfigName())
                            .build());
        } else {
            return Helper.appendItemLore(itemStack,
                    ConfigManager.getArrayFmt("menu.listings.history.salesLore")
                            .priceFormat("{price}", item.getPrice())
                            .format("{buyer}", item.getBuyerName())
                            .timeAgoFormat("{published}", item.getPublishTimestamp())
                            .timeAgoFormat("{purchased}", item.getPurchaseTimestamp())
                            .format("{reference}", item.getPurchaseReference().getConfigName())
                            .build());
        }
    }

    /**
     * Selects both the query and the lore template, and its lowercased name forms the title key.
     */
    public enum HistoryType {
        PURCHASES, SALES
    }
}
