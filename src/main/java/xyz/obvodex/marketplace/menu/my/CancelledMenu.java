/*
 * Shows a player's listings that were never bought and are either cancelled or past their expiry
 * time, and a click on one takes it off the market and puts the item in the clicker's inventory.
 * The UUID constructor builds the owner's own view. The name constructor builds a view for
 * inspecting another player and sets inspecting, which then decides both the extra lore line and
 * where the back button in slot 47 leads. A click runs a task chain shared per clicker: it locks
 * the catalog, stops if the item was sold, and removes it. Then, on the main thread, it logs,
 * hands the item over, may refund the publish tax, recomputes the pages and redraws from page 0.
 */
package xyz.obvodex.marketplace.menu.my;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.logs.MarketPlaceLogger;
import xyz.obvodex.marketplace.menu.InspectMenu;
import xyz.obvodex.marketplace.menu.MyListingsMenu;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MarketPlacePagination;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

@SuppressWarnings("unused")
public class CancelledMenu extends ResultMenu {

    /**
     * Null in the owner's own view and the inspected player's name otherwise; marketizeItem and
     * onClick both branch on it.
     */
    String inspecting = null;

    public CancelledMenu(UUID uuid) {
        super(getCancelledListingQuery(uuid), ConfigManager.getString("menu.listings.cancelled"));
    }

    public CancelledMenu (String playerName) {
        super(getCancelledListingQueryByName(playerName),
                ConfigManager.getString("menu.listings.cancelled") + " " + playerName);
        this.inspecting = playerName;
    }
    
    @Override
    public boolean enableOrder() {
        return false;
    }
    
    /**
     * A listing counts as expired when its expire_time is earlier than the moment this method is
     * called, because the timestamp parameter is fixed here.
     */
    private static MarketPlaceQuery getCancelledListingQuery(UUID uuid) {
        return new MarketPlaceQuery(
                "select %select% from %from% where `buyer` is null and `seller` like '"
                        + uuid.toString() +
                        "' and (`cancelled` = 1 or `expire_time` < ?)",
                new Timestamp(System.currentTimeMillis())
        );
    }

    /**
     * With '!' as the escape character, a name like a_b becomes a!_b and 50% becomes 50!%, so they
     * are matched literally; String.valueOf turns a null name into the text null.
     */
    private static MarketPlaceQuery getCancelledListingQueryByName(String playerName) {
        // The name is a parameter, with its pattern characters escaped so it matches only itself.
        return new MarketPlaceQuery(
                "select %select% from %from% where `buyer` is null and `seller_name` like ? escape '!'"
                        + " and (`cancelled` = 1 or `expire_time` < ?)",
                String.valueOf(playerName).replace("!", "!!").replace("_", "!_").replace("%", "!%"),
                new Timestamp(System.currentTimeMillis())
        );
    }

    @Override
    public void setupItems() {
        super.setupItems();

        // Set after the base layout, so the back button is back in place every time setupItems
        // redraws a page.
        inventory.setItem(47, CustomItems.getItem("back",
                ConfigManager.getString("menu.marketplace.back")));
    }

    @Override
    public ItemStack marketizeItem(MarketItem item) {
        // The owner's view keeps the base rendering; the inspect view starts from
        // basicMarketizeItem and adds the inspect.action3 line only when removal is enabled and
        // the viewer holds the configured permission.
        if (inspecting == null) {
            return super.marketizeItem(item);
        }

        var is = basicMarketizeItem(item);

        if (ConfigManager.getBoolean("inspect.remove_enabled")
                && player.hasPermission(ConfigManager.getString("inspect.remove_permission"))) {
            ItemMeta meta = is.getItemMeta();
            List<String> lore = meta.getLore();
            lore.add(ChatColor.translateAlternateColorCodes('&',
                    ConfigManager.getString("inspect.action3")));
            meta.setLore(lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        super.onClick(e);

        // The base handler runs first; slot 47 then leads back to MyListingsMenu for the owner or
        // to InspectMenu for the inspected name.
        if (e.getSlot() == 47) {
            close();
            if (inspecting == null) {
                new MyListingsMenu().open(player);
            } else {
                new InspectMenu(inspecting).open(player);
            }
        }
    }

    @Override
    public void onClickItem(MarketItem item, InventoryClickEvent e) {
        // The removed item goes into the clicker's inventory, so nothing happens without free
        // space.
        if (!Helper.checkInventorySpace(player))
            return;

        // The refund goes to the seller who paid the publish tax, at the rate calculatePublishTax
        // gives for them at click time (the default rate while they are offline).
        Player seller = Bukkit.getPlayer(item.getSellerUniqueId());
        // An online seller gets the rate Helper.calculatePublishTax gives for them; an offline one
        // gets tax.publish.default; finalTax is that rate applied to the price.
        double itemTax = seller != null ? Helper.calculatePublishTax(seller) : ConfigManager.getDouble("tax.publish.default");
        double finalTax = Helper.percentageCalculator(item.getPrice(),
                itemTax);

        // Checked against the seller's account before anything changes, and whether or not
        // return_on_cancel_expired is on, so a refund that could not be deposited blocks the
        // removal.
        if (!Helper.canDeposit(Bukkit.getOfflinePlayer(item.getSellerUniqueId()), finalTax)) {
            Helper.sendMessage(player, ConfigManager.getStringColored("misc.moneylimit"));
            return;
        }

        // Chains with the same name (clicker UUID plus CANCEL_LISTINGS) run one after another, so
        // quick repeat clicks by one player do not overlap.
        var taskChain = MarketPlace.getInstance().taskChainFactory
                .newSharedChain(e.getWhoClicked().getUniqueId() + ":" + "CANCEL_LISTINGS");

        // The catalog is locked before the sold check so that the check and the removal happen
        // under the same lock; a sold item aborts with purchase.noavailable, and a false result
        // from remove also aborts.
        taskChain.asyncFirst(() -> {
                    DatabaseManager.getInstance().lockCatalog();
                    return item.isSold();
                })
                .abortIf(true, Helper.ABORT_MESSAGE,
                        player, ConfigManager.getString("purchase.noavailable"))
                .asyncFirst(item::remove)
                .abortIf(false)
                .sync(() -> {
                    if (ConfigManager.getBoolean("logs.remove_listing")) {
                        MarketPlaceLogger.writeString(player.getName() + " remove cancelled listing "
                                + Helper.itemName(item.getItemStack()) + " (ID: " + item.getId() + ")");
                    }

                    Helper.sendMessage(player,
                            ConfigManager.getMessageFmt("menu.listings.removed")
                                    .format("{listing}", Helper.itemName(item.getItemStack(), player)).build());

                    // The item goes to the player viewing the menu, who in the inspect view is the
                    // inspector, not the seller.
                    Helper.addItem(player, item.getItemStack());

                    // The refund is deposited to the seller's offline account; the message is sent
                    // only if the seller was online when the click was made.
                    if (ConfigManager.getBoolean("tax.publish.return_on_cancel_expired")) {
                        MarketPlace.getInstance().economy.depositPlayer(Bukkit.getOfflinePlayer(item.getSellerUniqueId()), finalTax);
                        if (seller != null) Helper.sendMessage(seller,
                                ConfigManager.getMessageFmt("tax.publish.return_message")
                                        .format("{amount}", Helper.formatPrice(finalTax)));
                    }
                })
                .async(((MarketPlacePagination) items)::calculatePages)
                .sync(() -> {
                    // Runs after calculatePages has finished on the async step, so the redraw sees
                    // the new page count.
                    currentPage = 0;
                    setupItems();
                })
                .execute(() -> DatabaseManager.getInstance().unlockCatalog());
    }
}
