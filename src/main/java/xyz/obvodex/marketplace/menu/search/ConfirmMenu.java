/*
 * Purchase confirmation screen for a single listing. open records the buyer's balance before
 * drawing, and setupItems uses it in the confirm button's before/after lore, which includes the
 * buyer tax. onClick sends slot 51 back, slot 53 to MarketPlaceAPI.purchaseItem, slot 37 to
 * cancelItemListing, and slot 39 to the seller's InspectMenu. goBack re-registers the previous
 * ResultMenu under a new UUID and reopens it.
 */
package xyz.obvodex.marketplace.menu.search;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.api.MarketPlaceAPI;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.InspectMenu;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.internal.CustomItems;
import xyz.obvodex.marketplace.menu.internal.MenuManager;
import xyz.obvodex.marketplace.menu.internal.PaginatedInventory;
import xyz.obvodex.marketplace.util.Helper;

public class ConfirmMenu extends PaginatedInventory {
    private MarketItem item;
    private double currentMoney;
    /**
     * Starts true and is cleared once a purchase begins, so later clicks are ignored until the
     * menu is left.
     */
    private boolean interaction;
    private ResultMenu back;


    public ConfirmMenu(MarketItem item, ResultMenu back) {
        this.interaction = true;
        this.item = item;
        this.back = back;
    }

    @Override
    public void open(Player player) {
        // The balance is captured before super.open, so the confirm lore shows this snapshot
        // rather than a live balance.
        this.currentMoney = MarketPlace.getInstance().economy.getBalance(player);
        super.open(player);

    }

    public void setupItems() {
        for (int i = 0; i < this.getGUISize(); i++) {
            this.inventory.setItem(i, MenuManager.blank);
        }

        double taxPercent = ConfigManager.getDouble("tax.buyerTax");
        double taxPrice = Helper.percentageCalculator(item.getPrice(), taxPercent);
        // Worked example: with a price of 100 and a buyer tax that comes to 5, total_taxed is 105.
        // A balance of 80 then shows a money-after of -25 with the &c prefix.
        double total_taxed = item.getPrice() + taxPrice;

        ItemStack preview_item = ResultMenu.basicMarketizeItem(item);

        this.inventory.setItem(25, preview_item);

        this.inventory.setItem(51, CustomItems.getItem("confirmCancel",
                ConfigManager.getString("menu.confirm.cancel")));
        // A seller viewing their own listing gets no confirm button, and onClick repeats this
        // check before purchasing.
        if (!item.getSellerUniqueId().equals(player.getUniqueId())) {

            // The button glows only when the balance strictly exceeds the taxed total. An exact
            // match leaves it plain, and only a negative remainder gets the &c prefix.
            this.inventory.setItem(53, Helper.glow(CustomItems.getItem("confirmPurchase",
                    ConfigManager.getString("menu.confirm.confirm.name"),
                    ConfigManager.getStringListReplaced("menu.confirm.confirm.lore",
                            "{money}:" + Helper.formatPrice(currentMoney),
                            "{money-after}:" + ((currentMoney - total_taxed < 0) ? "&c" + Helper.formatPrice(currentMoney - total_taxed) : Helper.formatPrice(currentMoney - total_taxed))
                    )), currentMoney - total_taxed > 0));
        }


        // getMaterialFallback chooses between the two given material names, so the head works
        // across Material naming schemes.
        ItemStack player_preview = createIS(Helper.getMaterialFallback("PLAYER_HEAD", "SKULL_ITEM"), 3, ConfigManager.getStringReplaced("menu.confirm.seller",
                "{seller}:" + item.getSellerName()));

        this.inventory.setItem(19, player_preview);
        if (ConfigManager.getBoolean("misc.fetchHeads")) {

            // The plain head is shown first and the owner is set through Helper.async. On any
            // exception the error is printed and a plain head with the same name is put back in
            // slot 19.
            Helper.async(() -> {
                try {
                    SkullMeta meta = (SkullMeta) player_preview.getItemMeta();

                    meta.setOwner(item.getSellerName());


                    player_preview.setItemMeta(meta);
                    this.inventory.setItem(19, player_preview);

                } catch (Exception e) {

                    System.out.println("Error getting " + item.getSellerName() + "'s head (" + item.getSellerUniqueId().toString() + ")");
                    e.printStackTrace();
                    this.inventory.setItem(19, createIS(Helper.getMaterialFallback("PLAYER_HEAD", "SKULL_ITEM"), 3, ConfigManager.getStringReplaced("menu.confirm.seller",
                            "{seller}:" + item.getSellerName())));
                }
            });


        }
        this.inventory.setItem(22, item.getItemStack());
        // Cancel-listing and view-all-listings buttons appear only with their permissions, and
        // onClick checks each permission again.
        if (player.hasPermission(ConfigManager.getString("inspect.cancel_permission"))) {
            ItemStack cancelListing = createIS(Helper.getMaterialFallback("RED_WOOL", "WOOL"), 14, ConfigManager.getString("inspect.cancel_listing"));
            this.inventory.setItem(37, cancelListing);
        }
        if (player.hasPermission("market.listings")) {
            ItemStack checkAllListings = createIS(Helper.getMaterialFallback("YELLOW_WOOL", "WOOL"), 4, ConfigManager.getMessageFmt("inspect.player").format("{player}", item.getSellerName()).build());
            this.inventory.setItem(39, checkAllListings);
        }

    }

    @Override
    public String getTitle() {
        return ConfigManager.getString("menu.confirm.title");
    }

    public void onClick(InventoryClickEvent event) {
        event.setCancelled(true);
        if (!interaction) return;
        // Slot 51 calls goBack but does not return, so the later slot checks are still evaluated.
        if (event.getSlot() == 51) {
            goBack();
        }
        if (event.getSlot() == 53 && !item.getSellerUniqueId().equals(player.getUniqueId())) {
            // Interaction is turned off before the purchase call, which blocks repeat clicks while
            // it is pending.
            interaction = false;

            // NO_MONEY and NOT_AVAILABLE each get their own message. On success the item is given
            // and a purchase message is sent. goBack runs in every case.
            MarketPlaceAPI.purchaseItem(item, player, new ArrayList<>(), result -> {

                if (!result.isSuccess()) {
                    switch (result.getError()) {
                        case NO_MONEY:
                            Helper.sendMessage(player, ConfigManager.getString("purchase.nomoney"));
                            break;
                        case NOT_AVAILABLE:
                            Helper.sendMessage(player, ConfigManager.getString("purchase.noavailable"));
                            break;
                    }
                } else {
                    Helper.addItem(player, item.getItemStack());
                    Helper.sendMessage(player,
                            ConfigManager.getMessageFmt("purchase.purchase").format("{item}", Helper.itemName(item.getItemStack(), player)).build());
                }
                goBack();

            });

        }

        if (event.getSlot() == 37) {
            if (!player.hasPermission(ConfigManager.getString("inspect.cancel_permission")))
                return;
            // Once the cancellation callback fires, the menu returns to the previous results.
            MarketPlaceAPI.cancelItemListing(item, result -> {
                this.goBack();
            }, player);
        }
        if (event.getSlot() == 39) {
            if (!player.hasPermission("market.listings")) return;
            new InspectMenu(item.getSellerName()).open(player);
        }
    }

    public void goBack() {
        this.close();
        if (back != null) {
            // The result menu gets a fresh UUID and is put into MenuManager.paginatedInventories
            // before it is reopened.
            back.uuid = UUID.randomUUID();
            MenuManager.paginatedInventories.put(back.uuid, back);
            back.open(player);
        }
    }
}
