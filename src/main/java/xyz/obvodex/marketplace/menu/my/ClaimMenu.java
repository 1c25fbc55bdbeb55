/*
 * Lists the viewer's sold listings whose money has not yet been collected, and pays the seller for
 * them either one at a time or all at once. Each item's lore shows the price, the seller tax taken
 * from tax.sellerTax and the net amount. A single claim runs off the main thread while loading is
 * true. It checks the deposit limit and marks the listing through updateClaim, then deposits and
 * logs on the main thread and redraws from page 0. claimAll re-runs the same filter, adds up net
 * amounts until the deposit limit would be exceeded, marks the collected ids claimed with one
 * update and deposits the total.
 */
package xyz.obvodex.marketplace.menu.my;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.logs.MarketPlaceLogger;
import xyz.obvodex.marketplace.menu.MyListingsMenu;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MarketPlacePagination;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

@SuppressWarnings("unused")
public class ClaimMenu extends ResultMenu {

    public ClaimMenu(UUID uuid) {
        super(getUnclaimedListingQuery(uuid), ConfigManager.getString("menu.listings.unclaimed"));
    }

    @Override
    public boolean enableOrder() {
        return false;
    }

    /**
     * Sold, not yet claimed and selling player matching the UUID; claimAll builds the same filter
     * for the viewer.
     */
    private static MarketPlaceQuery getUnclaimedListingQuery(UUID uuid) {
        return new MarketPlaceQuery()
                .onlyBuyed()
                .onlyUnclaimed()
                .likeSellerUUID(uuid);
    }

    @Override
    public ItemStack marketizeItem(MarketItem item) {
        // The net amount shown as {total} is price minus finalTax, and claiming pays that same
        // amount.
        double finalTax = Helper.percentageCalculator(item.getPrice(), ConfigManager.getDouble("tax.sellerTax"));

        return Helper.appendItemLore(item.getItemStack(),
                ConfigManager.getArrayFmt("menu.listings.claims.claimlore")
                        .priceFormat("{price}", item.getPrice())
                        .priceFormat("{tax}", finalTax)
                        .priceFormat("{percent}", ConfigManager.getDouble("tax.sellerTax"))
                        .priceFormat("{total}", item.getPrice() - finalTax)
                        .format("{buyer}", item.getBuyerName())
                        .timeAgoFormat("{bought}", item.getPurchaseTimestamp())
                        .timeAgoFormat("{published}", item.getPublishTimestamp())
                        .format("{reference}", item.getPurchaseReference().getConfigName())
                        .build());
    }

    @Override
    public void setupItems() {
        super.setupItems();

        inventory.setItem(47, CustomItems.getItem("back",
                ConfigManager.getString("menu.marketplace.back")));

        // The bulk-claim button in slot 51 exists only while publish.bulkclaim_enabled is true.
        if (ConfigManager.getBoolean("publish.bulkclaim_enabled")) {
            inventory.setItem(51, CustomItems.getItem("claimAll",
                    ConfigManager.getString("menu.marketplace.claimall")));
        }
    }

    @Override
    public void onClick(InventoryClickEvent e) {
        super.onClick(e);

        // The config is checked again on click, so slot 51 does nothing once bulk claim is turned
        // off, nor while a single claim is still running.
        if (e.getSlot() == 51 && !loading && ConfigManager.getBoolean("publish.bulkclaim_enabled")) {
            claimAll();
        }

        // Slot 47 is the back button to MyListingsMenu.
        if (e.getSlot() == 47) {
            close();
            new MyListingsMenu().open(player);
        }
    }

    /**
     * Reads the matching rows directly instead of using the paginated items, so it covers every
     * page, not only the one shown.
     */
    @SuppressWarnings("resource")
    public void claimAll() {
        try {
            ResultSet rs = new MarketPlaceQuery()
                    .onlyBuyed()
                    .onlyUnclaimed()
                    .likeSellerUUID(player.getUniqueId())
                    .getItems(null);

            // total is the sum of net amounts collected, amount counts items and ids holds their
            // ids for the update.
            double total = 0;
            int amount = 0;
            List<String> ids = new ArrayList<>();

            while (rs.next()) {
                var item = new MarketItem(rs);
                double finalTax = Helper.percentageCalculator(item.getPrice(),
                        ConfigManager.getDouble("tax.sellerTax"));

                // The limit is tested against the running sum: with net amounts 90 and 45, the
                // second row checks canDeposit(135). The loop stops at the first row that would
                // exceed it, so later rows are left unclaimed even if smaller.
                if (!Helper.canDeposit(player, total + item.getPrice() - finalTax)) {
                    Helper.sendMessage(player, ConfigManager.getStringColored("misc.moneylimit"));
                    break;
                }

                total += item.getPrice() - finalTax;
                amount++;
                ids.add(String.valueOf(item.getId()));
            }
            // The result set's statement is closed here once every row has been read.
            rs.getStatement().close();

            // An empty ids list means amount and total are both still 0, so the player gets the
            // bulk-claim message with zero values and nothing is written.
            if (ids.isEmpty()) {
                Helper.sendMessage(player,
                        ConfigManager.getStringReplaced("publish.bulkclaim",
                                "{amount}:" + amount, "{price}:" + Helper.formatPrice(total)));
                return;
            }

            if (ConfigManager.getBoolean("logs.claim")) {
                MarketPlaceLogger.writeString(player.getName() + " bulk claimed "
                        + amount + " items and got " + Helper.formatPrice(total) + "$");
            }

            // The ids come from item.getId() values, joined into one IN list so all collected rows
            // are marked claimed=1 in a single statement.
            try (PreparedStatement statement = DatabaseManager.getPreparedStatement("update " +
                    ConfigManager.getString("database.tables.catalog") + " set `claimed`=? where `id` in (" +
                    String.join(",", ids) + ")")) {
                statement.setInt(1, 1);
                statement.execute();

                Helper.sendMessage(player,
                        ConfigManager.getStringReplaced("publish.bulkclaim",
                                "{amount}:" + amount, "{price}:" + Helper.formatPrice(total)));
                // The deposit follows a successful execute; if the update throws, the catch prints
                // the trace and no money is paid.
                MarketPlace.getInstance().economy.depositPlayer(player, total);
                ((MarketPlacePagination) items).calculatePages();
                currentPage = 0;
                setupItems();
                setLoading(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClickItem(MarketItem item, InventoryClickEvent e) {
        // loading stays true until every path below clears it, and onClick ignores the bulk-claim
        // slot meanwhile.
        loading = true;
        Helper.async(() -> {
            double finalTax = Helper.percentageCalculator(item.getPrice(),
                    ConfigManager.getDouble("tax.sellerTax"));

            // The net amount is checked before the listing is marked, so a failed limit check
            // leaves it unclaimed.
            if (!Helper.canDeposit(player, item.getPrice() - finalTax)) {
                Helper.sendMessage(player, ConfigManager.getStringColored("misc.moneylimit"));
                setLoading(false);
                return;
            }

            // Only a true result from updateClaim leads to claim and payment; otherwise the item
            // is treated as already taken and purchase.noavailable is sent.
            if (item.updateClaim()) {
                item.claim();

                Helper.sync(() -> {
                    if (ConfigManager.getBoolean("logs.claim")) {
                        MarketPlaceLogger.writeString(player.getName() + " claimed "
                                + Helper.itemName(item.getItemStack()) + " brought by " + item.getBuyerName() +
                                " for $" + item.getPrice() + ", Tax: -$" + finalTax + ", Total: $" +
                                (item.getPrice() - finalTax) + " (ID: " + item.getId() + ")");
                    }

                    MarketPlace.getInstance().economy.depositPlayer(player,
                            item.getPrice() - finalTax);
                    Helper.sendMessage(player,
                            ConfigManager.getStringReplaced("publish.claim", "{price}:" +
                                             (item.getPrice() - finalTax), "{item}:" +
                                            Helper.itemName(item.getItemStack(), player)));
                });

                ((MarketPlacePagination) items).calculatePages();
                // Pages are recalculated on the async thread first; the page reset and redraw then
                // run on the main thread.
                Helper.sync(() -> {
                    currentPage = 0;
                    setupItems();
                    setLoading(false);
                });
            } else {
                Helper.sendMessage(player, ConfigManager.getString("purchase.noavailable"));
                setLoading(false);
            }
        });
    }
}
