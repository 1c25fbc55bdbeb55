/*
 * Shows a seller's listings that are still on sale and lets the viewer take them off the market.
 * There are two modes: the viewer's own listings, found by UUID, or another seller's listings,
 * found by name while inspecting. A removal runs as a TaskChain under the catalog lock. It checks
 * that the listing is still on sale, removes it, gives the item back, may refund the publish tax,
 * recomputes the pages and redraws from page 0, then unlocks. In inspect mode a plain click goes
 * through MarketPlaceAPI.cancelItemListing instead. The back button in slot 47 returns to
 * MyListingsMenu or InspectMenu, depending on the mode.
 */
package xyz.obvodex.marketplace.menu.my;

import java.util.List;
import java.util.UUID;

import co.aikar.taskchain.TaskChain;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.api.MarketPlaceAPI;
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

public class UnboughtMenu extends ResultMenu {
    /**
     * Null means the viewer is browsing their own listings; otherwise it holds the seller name
     * being inspected. The lore, the click handling and the back-button target all branch on it.
     */
    private String inspecting = null;

    public UnboughtMenu(UUID seller) {
        // Own mode matches listings by the seller's UUID and keeps only those still on sale.
        super(new MarketPlaceQuery().onlyOnSale().likeSellerUUID(seller), ConfigManager.getString("menu.listings.unbought"));
    }

    public UnboughtMenu(String inspect) {
        // Inspect mode matches by seller name, and the inspected name is appended to the menu
        // title.
        super(new MarketPlaceQuery().onlyOnSale().likeSellerName(inspect), ConfigManager.getString("menu.listings.unbought") + " " + inspect);
        this.inspecting = inspect;
    }

    @Override
    public boolean enableOrder() {
        return false;
    }

    @Override
    public ItemStack marketizeItem(MarketItem marketItem) {
        // Own mode keeps the inherited rendering. Inspect mode adds one lore hint per action the
        // viewer may perform, using the same checks that onClickItem applies. action1 appears with
        // the cancel permission (plain click), and action2 appears only when removal is enabled
        // and permitted (shift click).
        if (inspecting == null) {
            return super.marketizeItem(marketItem);
        } else {
            ItemStack is = basicMarketizeItem(marketItem);
            ItemMeta is_meta = is.getItemMeta();
            List<String> lore = is_meta.getLore();
            if (player.hasPermission(ConfigManager.getString("inspect.cancel_permission"))) {
                lore.add(ChatColor.translateAlternateColorCodes('&', ConfigManager.getString("inspect.action1")));
            }
            if (ConfigManager.getBoolean("inspect.remove_enabled") &&
                    player.hasPermission(ConfigManager.getString("inspect.remove_permission"))) {
                lore.add(ChatColor.translateAlternateColorCodes('&', ConfigManager.getString("inspect.action2")));
            }
            is_meta.setLore(lore);
            is.setItemMeta(is_meta);
            return is;
        }
    }

    @Override
    public void setupItems() {
        super.setupItems();
        // Slot 47 is checked in onClick as the back button.
        this.inventory.setItem(47, CustomItems.getItem("back",
                ConfigManager.getString("menu.marketplace.back")));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // The inherited click handling runs first; slot 47 is then handled here on top of it.
        super.onClick(event);
        if (event.getSlot() == 47) {
            // The current menu is closed before the previous one opens, and which one opens
            // depends on whether a seller is being inspected.
            this.close();
            if (inspecting == null) {
                new MyListingsMenu().open(player);
            } else {
                new InspectMenu(inspecting).open(player);
            }

        }
    }

    @Override
    public void onClickItem(MarketItem marketItem, InventoryClickEvent event) {
        // Inspecting another seller's listings
        if (inspecting != null) {
            switch (event.getClick()) {
                case SHIFT_LEFT:
                case SHIFT_RIGHT:
                    if (!ConfigManager.getBoolean("inspect.remove_enabled") ||
                            !player.hasPermission(ConfigManager.getString("inspect.remove_permission"))) {
                        Helper.sendMessage(player, ConfigManager.getString("commands.nopermission"));
                        break;
                    }

                    // Inventory space is checked before any database work, because the removed
                    // item is handed to the viewer later in the chain.
                    if (!Helper.checkInventorySpace(player)) return;
                    // The seller paid the publish tax, so the refund takes the seller's rate (the
                    // default rate while they are offline) and goes to the seller.
                    Player seller = Bukkit.getPlayer(marketItem.getSellerUniqueId());
                    double tax = seller != null ? Helper.calculatePublishTax(seller) : ConfigManager.getDouble("tax.publish.default");
                    // total is the tax share refunded on cancel. It is checked against the
                    // seller's deposit limit before anything is touched.
                    double total = Helper.percentageCalculator(marketItem.getPrice(), tax);
                    if (!Helper.canDeposit(Bukkit.getOfflinePlayer(marketItem.getSellerUniqueId()), total)) {
                        Helper.sendMessage(player, ConfigManager.getStringColored("misc.moneylimit"));
                        return;
                    }

                    // The shared chain is named after the clicker's UUID, so inspect removals
                    // started by the same player run one after another rather than overlapping.
                    TaskChain<?> chain = MarketPlace.getInstance().taskChainFactory.newSharedChain(event.getWhoClicked().getUniqueId() + ":UNBOUGHT");
                    chain.asyncFirst(() -> {
                        // The catalog lock is taken in the first async step and released in the
                        // execute callback at the end of the chain.
                        DatabaseManager.getInstance().lockCatalog();
                        // If the listing has already been sold or removed, onSale is false and
                        // abortIf stops the chain with the purchase.noavailable message.
                        return marketItem.onSale();
                    })
                            .abortIf(false, Helper.ABORT_MESSAGE, player, ConfigManager.getString("purchase.noavailable"))
                            .asyncFirst(marketItem::remove)
                            .abortIf(false)
                            .sync(() -> {
                                // This runs on the main thread after the removal has succeeded: it
                                // writes the log line if enabled, messages the viewer and gives
                                // the item to the viewer, not the seller.
                                if (ConfigManager.getBoolean("logs.remove_listing")) {
                                    MarketPlaceLogger.writeString(String.format("%s removed listing \"%s\" (ID: %d)", player.getName(), Helper.itemName(marketItem.getItemStack()), marketItem.getId()));
                                }
                                Helper.sendMessage(player, ConfigManager.getMessageFmt("menu.listings.removed").format("{listing}", Helper.itemName(marketItem.getItemStack(), player)));
                                Helper.addItem(player, marketItem.getItemStack());
                                // The refunded amount is the tax part (total).
                                if (ConfigManager.getBoolean("tax.publish.return_on_cancel")) {
                                    // The deposit targets the seller as an OfflinePlayer, so the
                                    // refund lands even when they are offline. Only the message
                                    // needs them online.
                                    MarketPlace.getInstance().economy.depositPlayer(Bukkit.getOfflinePlayer(marketItem.getSellerUniqueId()), total);
                                    if (seller != null) Helper.sendMessage(seller, ConfigManager.getMessageFmt("tax.publish.return_message")
                                            .priceFormat("{amount}", total));
                                }
                            })
                            .async(((MarketPlacePagination) items)::calculatePages)
                            .sync(() -> {
                                // The list has shrunk, so the view resets to the first page of the
                                // recomputed pagination before redrawing.
                                this.currentPage = 0;
                                this.setupItems();
                            })
                            .execute(() -> {
                                DatabaseManager.getInstance().unlockCatalog();
                            });
                    break;
                case RIGHT:
                case LEFT:
                    // A plain click needs only the cancel permission; the cancellation itself
                    // happens inside cancelItemListing.
                    if (!player.hasPermission(ConfigManager.getString("inspect.cancel_permission"))) {
                        Helper.sendMessage(player, ConfigManager.getString("commands.nopermission"));
                        break;
                    }
                    // The result passed to the callback is not inspected. The pages are recomputed
                    // and redrawn either way.
                    MarketPlaceAPI.cancelItemListing(marketItem, result -> {
                        MarketPlace.getInstance().taskChainFactory.newChain()
                                .async(((MarketPlacePagination) items)::calculatePages)
                                .sync(() -> {
                                    this.currentPage = 0;
                                    this.setupItems();
                                }).execute();
                                
                    }, player);
                    break;

            }
        } else {
            // In own mode the tax rate is the viewer's own publish rate, and the refund goes to
            // the viewer.
            if (!Helper.checkInventorySpace(player)) {
                return;
            }
            double tax = Helper.calculatePublishTax(player);
            double total = Helper.percentageCalculator(marketItem.getPrice(), tax);
            if (!Helper.canDeposit(player, total)) {
                Helper.sendMessage(player, ConfigManager.getStringColored("misc.moneylimit"));
                return;
            }

            // This chain uses one global name, so own-listing removals queue behind every other
            // chain with that name.
            TaskChain<?> chain = MarketPlace.getInstance().taskChainFactory.newSharedChain("MARKETPLACE_TRANSACTION");
            chain.asyncFirst(() -> {
                DatabaseManager.getInstance().lockCatalog();
                return marketItem.onSale();
            })
                    .abortIf(false, Helper.ABORT_MESSAGE, player, ConfigManager.getString("purchase.noavailable"))
                    .asyncFirst(marketItem::remove)
                    .abortIf(false)
                    .sync(() -> {
                        if (ConfigManager.getBoolean("logs.remove_listing")) {
                            MarketPlaceLogger.writeString(String.format("%s removed listing \"%s\" (ID: %d)", player.getName(), Helper.itemName(marketItem.getItemStack()), marketItem.getId()));
                        }
                        Helper.sendMessage(player, ConfigManager.getMessageFmt("menu.listings.removed").format("{listing}", Helper.itemName(marketItem.getItemStack(), player)));
                        Helper.addItem(player, marketItem.getItemStack());
                        if (ConfigManager.getBoolean("tax.publish.return_on_cancel")) {
                            MarketPlace.getInstance().economy.depositPlayer(player, total);
                            Helper.sendMessage(player, ConfigManager.getMessageFmt("tax.publish.return_message")
                                    .priceFormat("{amount}", total));
                        }
                    })
                    .async(((MarketPlacePagination) items)::calculatePages)
                    .sync(() -> {
                        this.currentPage = 0;
                        this.setupItems();
                    })
                    .execute(() -> {
                        DatabaseManager.getInstance().unlockCatalog();
                    });
        }


    }
}
