/*
 * Shows the items delivered to the player through WebMarket and gives one to them on click. The
 * list comes from DeliveriesQuery, and each entry's lore shows price, seller and time ago. A click
 * searches the player's delivery ids off the main thread, inside a lock on the class, so only one
 * delivery click is handled at a time across all open menus. When the clicked id is found and
 * there is room, the delivery entry is removed, the pages are recalculated, and on the main thread
 * the item is given and the menu redrawn. If the id is missing, the player is told the item is no
 * longer available.
 */
package xyz.obvodex.marketplace.menu.my;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.MyListingsMenu;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MarketPlacePagination;
import xyz.obvodex.marketplace.search.DeliveriesQuery;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.webmarket.WebMarket;

@SuppressWarnings("unused")
public class DeliveriesMenu extends ResultMenu {

    public DeliveriesMenu(UUID uuid) {
        super(new DeliveriesQuery(uuid), ConfigManager.getString("menu.deliveries.title"));
    }

    @Override
    public boolean enableOrder() {
        return false;
    }

    @Override
    public ItemStack marketizeItem(MarketItem item) {
        return Helper.appendItemLore(item.getItemStack(),
                ConfigManager.getArrayFmt("menu.deliveries.lore")
                        .priceFormat("{price}", item.getPrice())
                        .format("{seller}", item.getSellerName())
                        .format("{published}", Helper.timeAgo(item.getPublishTimestamp()))
                        .format("{purchased}", Helper.timeAgo(item.getPurchaseTimestamp()))
                        .build());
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

        if (e.getSlot() == 47) {
            close();
            new MyListingsMenu().open(player);
        }
    }

    @Override
    public void onClickItem(MarketItem item, InventoryClickEvent e) {
        setLoading(true);

        Helper.async(() -> {
            synchronized (DeliveriesMenu.class) {
                // Delivery ids are stored as strings and parsed to compare with the item's numeric
                // id.
                for (String local_id : (List<String>) WebMarket.getDeliveries(player.getUniqueId())) {
                    int id = Integer.valueOf(local_id);

                    if (item.getId() == id) {
                        // Checked only once the id is known to be a current delivery, and before
                        // anything is removed.
                        if (!Helper.checkInventorySpace(player)) {
                            setLoading(false);
                            return;
                        }

                        try {
                            // The delivery entry is removed before the item is handed over; if
                            // removal throws, the trace is printed and no item is given.
                            WebMarket.removeDelivery(player.getUniqueId(), String.valueOf(id));

                            ((MarketPlacePagination) items).calculatePages();
                            currentPage = 0;
                            Helper.sync(() -> {
                                Helper.sendMessage(player,
                                        ConfigManager.getString("menu.deliveries.claimed"));
                                Helper.addItem(player, item.getItemStack());
                                setupItems();
                                setLoading(false);
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The first match ends the search, so each click handles one delivery at
                        // most.
                        return;
                    }
                }

                // if we reach this point, item doesn't exists anymore
                Helper.sync(() ->
                        Helper.sendMessage(player,
                                ConfigManager.getString("purchase.noavailable")));
                // Reached only when no delivery id matched the clicked item.
                setLoading(false);
            }
        });
    }
}
