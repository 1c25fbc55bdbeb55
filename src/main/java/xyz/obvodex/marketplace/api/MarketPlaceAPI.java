/*
 * Provides static entry points for listing, buying, cancelling and browsing marketplace items,
 * each reporting back through a callback with a result object. Listing runs publish's checks in
 * order (enabled flag, world, item, price range, type, name and lore blacklists, tax withdrawal,
 * slot limits), then fires a publish event, then counts identical listings and inserts the catalog
 * row on an async task, and returns to the main thread for the latest-items list, the shout and
 * the callback. Buying checks the balance, then runs a shared task chain that locks the catalog,
 * fires a purchase event and charges on the main thread, buys the row async and unlocks the
 * catalog when the chain ends. Any rejected step flips the result's success flag and records an
 * error type, and the callback receives that result.
 */
package xyz.obvodex.marketplace.api;

import co.aikar.taskchain.TaskChain;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.events.MarketPlacePublishEvent;
import xyz.obvodex.marketplace.api.events.MarketPlacePurchaseEvent;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.logs.MarketPlaceLogger;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.util.Serialization;
import xyz.obvodex.marketplace.util.fmt.IFormat;
import xyz.obvodex.marketplace.util.fmt.MessageFmt;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class MarketPlaceAPI {
    private MarketPlaceAPI() {}

    /**
     * Flags a caller passes to purchaseItem to skip the seller message, the webhook or the
     * purchase log line.
     */
    public static enum PurchaseOptions {
        NO_SELLER_NOTIFICATION,
        NO_DISCORD_WEBHOOK,
        NO_LOGS
    }

    /**
     * Flags for publish and publishItem; BYPASS_* flags skip a check, TAX_AS_ERROR stops before
     * charging so the caller can ask for confirmation, and the last two suppress the shout and the
     * latest-items entry.
     */
    public static enum PublishOptions {
        BYPASS_TAXES,
        BYPASS_LIMITS,
        BYPASS_IDENTICAL,
        BYPASS_WORLD_BLACKLIST,
        TAX_AS_ERROR,
        NO_DISCORD_WEBHOOK,
        NO_SHOUT,
        NOT_LATEST
    }

    /**
     * Starts out successful; only a subclass's invokeError sets success to false, so a result
     * nobody rejected reads as success.
     */
    public static abstract class MarketPlaceResult {
        protected boolean success = true;
        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Carries the outcome of purchaseItem; the item stack is set only on a completed purchase, so
     * it stays null when an error is recorded.
     */
    public static class PurchaseResult extends MarketPlaceResult {
        private ErrorType error;
        private ItemStack item;

        public ErrorType getError() {
            return error;
        }

        private void setItem(ItemStack item) {
            this.item = item;
        }

        public ItemStack getItemStack() {
            return item;
        }

        /**
         * Marks the purchase as failed; it is called at most once per result, since each caller
         * passes the result on right after.
         */
        private void invokeError(ErrorType error) {
            this.success = false;
            this.error = error;
        }

        public static enum ErrorType {
            NOT_AVAILABLE,
            DENIED_BY_EVENT,
            NO_MONEY
        }
    }

    /**
     * Carries the outcome of a publish attempt, including the tax that was computed (zero when
     * taxes were bypassed or the percent is not positive) and the slot count when the limit was
     * hit.
     */
    public static class PublishResult extends MarketPlaceResult {
        private ErrorType error;
        private EconomyResponse economyResponse;
        private double taxPercent;
        private double taxPrice;
        private int limits;

        public ErrorType getError() {
            return error;
        }

        public double getTaxPercent() {
            return taxPercent;
        }

        public double getTaxPrice() {
            return taxPrice;
        }

        public int getLimits() {
            return limits;
        }

        private void setLimits(int limits) {
            this.limits = limits;
        }

        /**
         * Set only when the tax withdrawal returns a non-success response, so callers can show the
         * economy's own reason with ECONOMY_ERROR.
         */
        public void setEconomyResponse(EconomyResponse economyResponse) {
            this.economyResponse = economyResponse;
        }

        public EconomyResponse getEconomyResponse() {
            return economyResponse;
        }

        private void setTaxInfo(double taxPercent, double taxPrice) {
            this.taxPercent = taxPercent;
            this.taxPrice = taxPrice;
        }

        /**
         * Records the failure without clearing tax info, so a TAX_CONFIRMATION result still tells
         * the caller what the tax would be.
         */
        private void invokeError(ErrorType error) {
            this.success = false;
            this.error = error;
        }

        public static enum ErrorType {
            PUBLISH_DISABLED,
            INVALID_ITEM,
            BLACKLISTED_ID_ITEM,
            BLACKLISTED_NAME_ITEM,
            BLACKLISTED_LORE_ITEM,
            BLACKLISTED_WORLD,
            PRICE_OUT_OF_BOUND,
            TAX_CONFIRMATION,
            NO_MONEY,
            LIMITS_REACHED,
            ECONOMY_ERROR,
            TOO_MUCH_IDENTICAL,
            DENIED_BY_EVENT,
            INTERNAL_ERROR
        }
    }

    /**
     * Returns the tax amount that publishing at this price would cost the player, using the same
     * two helpers publish uses, without touching the balance.
     */
    public static double getPublishingTax(Player player, double price) {
        return Helper.percentageCalculator(price, Helper.calculatePublishTax(player));
    }

    /**
     * Checks are ordered from cheap config and item checks to those that move money, and each
     * returns at the first failure. Only the tax step withdraws money, so any check placed after
     * it must call refundTax before returning an error, as the limits check does.
     */
    @SuppressWarnings("unused")
    private static PublishResult publish(Player player, ItemStack itemStack, double price, List<PublishOptions> options) {
        PublishResult result = new PublishResult();
        // A global switch; when off, nothing else is checked.
        if (!ConfigManager.getBoolean("allowPublish")) {
            result.invokeError(PublishResult.ErrorType.PUBLISH_DISABLED);
            return result;
        }
        // The world check runs before the item is validated, so a null item in a blacklisted world
        // reports BLACKLISTED_WORLD, not INVALID_ITEM.
        if (!options.contains(PublishOptions.BYPASS_WORLD_BLACKLIST) && Helper.isBlacklisted(player.getWorld())) {
            result.invokeError(PublishResult.ErrorType.BLACKLISTED_WORLD);
            return result;
        }
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            result.invokeError(PublishResult.ErrorType.INVALID_ITEM);
            return result;
        }
        // Bounds are inclusive and read as integers: with min 10 and max 1000, a price of 10 or
        // 1000 passes, while 9.99 or 1000.01 is rejected.
        if (price < ConfigManager.getInt("publish.price.min") || price > ConfigManager.getInt("publish.price.max")) {
            result.invokeError(PublishResult.ErrorType.PRICE_OUT_OF_BOUND);
            return result;
        }
        // Matches the material name against each configured entry ignoring case, so an entry
        // written in lower case still matches the enum name.
        if (ConfigManager.getBoolean("blacklist.enabled")) {
            for (String blackItem : ConfigManager.getStringList("blacklist.items")) {
                if (itemStack.getType().toString().equalsIgnoreCase(blackItem)) {
                    result.invokeError(PublishResult.ErrorType.BLACKLISTED_ID_ITEM);
                    return result;
                }
            }
        }
        if (itemStack.hasItemMeta()) {
            if (ConfigManager.getBoolean("blacklist.name_enabled") && itemStack.getItemMeta().hasDisplayName()) {
                for (String blackName : ConfigManager.getStringList("blacklist.names")) {
                    // Both sides are lower-cased and the blacklist entry has its & color codes
                    // translated, so an entry matches anywhere inside the display name, including
                    // its color codes.
                    if (itemStack.getItemMeta().getDisplayName().toLowerCase().contains(ChatColor.translateAlternateColorCodes('&', blackName.toLowerCase()))) {
                        result.invokeError(PublishResult.ErrorType.BLACKLISTED_NAME_ITEM);
                        return result;
                    }
                }
            }
            // Every blacklisted lore entry is tested against every lore line; one substring hit in
            // any line rejects the item.
            if (ConfigManager.getBoolean("blacklist.lore_enabled") && itemStack.getItemMeta().hasLore()) {
                for (String blackLore : ConfigManager.getStringList("blacklist.lores")) {
                    for (String payloadLore : itemStack.getItemMeta().getLore()) {
                        if (payloadLore.toLowerCase().contains(ChatColor.translateAlternateColorCodes('&', blackLore.toLowerCase()))) {
                            result.invokeError(PublishResult.ErrorType.BLACKLISTED_LORE_ITEM);
                            return result;
                        }
                    }
                }
            }
        }
        // Tax is only computed and charged when the percent is above zero; otherwise taxPercent
        // and taxPrice stay at zero and refundTax later does nothing.
        if (!options.contains(PublishOptions.BYPASS_TAXES)) {
            double taxPercent = Helper.calculatePublishTax(player);
            if (taxPercent > 0) {
                double taxPrice = Helper.percentageCalculator(price, taxPercent);
                // Tax info is stored before the balance check so NO_MONEY and TAX_CONFIRMATION
                // results both report the amount.
                result.setTaxInfo(taxPercent, taxPrice);
                if (!MarketPlace.getInstance().economy.has(player, taxPrice)) {
                    result.invokeError(PublishResult.ErrorType.NO_MONEY);
                    return result;
                }
                // Reached only when the player can afford the tax, so a confirmation prompt is
                // never shown for a tax the player cannot pay; nothing has been withdrawn at this
                // point.
                if (options.contains(PublishOptions.TAX_AS_ERROR)) {
                    result.invokeError(PublishResult.ErrorType.TAX_CONFIRMATION);
                    return result;
                }
                // From here on the tax has been taken, which is why later rejections refund it.
                EconomyResponse response = MarketPlace.getInstance().economy.withdrawPlayer(player, taxPrice);
                if (response.type != EconomyResponse.ResponseType.SUCCESS) {
                    result.setEconomyResponse(response);
                    result.invokeError(PublishResult.ErrorType.ECONOMY_ERROR);
                    return result;
                }
            }
        }
        // A slot count of -1 means no limit. Otherwise free slots are the count minus current
        // listings: with 5 slots and 5 listings the difference is 0 and publishing is refused,
        // while with 4 listings it is 1 and allowed.
        if (!options.contains(PublishOptions.BYPASS_LIMITS)) {
            try {
                int limits = LimitsManager.getPlayerSlots(player.getUniqueId().toString());
                if (limits != -1 && limits - LimitsManager.getListings(player.getUniqueId().toString()) <= 0) {
                    result.setLimits(limits);
                    // The tax was already withdrawn above, so it is returned before reporting the
                    // limit.
                    refundTax(player, result);
                    result.invokeError(PublishResult.ErrorType.LIMITS_REACHED);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.invokeError(PublishResult.ErrorType.INTERNAL_ERROR);
                return result;
            }
        }
        // A successful result here means every check passed and any tax has been taken, but
        // nothing has been inserted yet; publishItem does that.
        return result;
    }

    /**
     * Gives back the publishing tax that publish() withdrew, when a later check refuses the listing.
     */
    private static void refundTax(Player player, PublishResult result) {
        if (result.taxPrice > 0) MarketPlace.getInstance().economy.depositPlayer(player, result.taxPrice);
    }

    /**
     * Runs publish() on the calling thread, then fires the event there, then checks identical
     * listings and inserts the row on an async task. A denying event or the identical limit gives
     * back the tax that publish() withdrew.
     */
    public static void publishItem(Player player, ItemStack itemStack, double price, List<PublishOptions> options, Consumer<PublishResult> consumer) {
        // The checks above run on the calling thread, since they read the player and call the
        // economy directly.
        PublishResult result = publish(player, itemStack, price, options);
        try {
            if (!result.isSuccess()) {
                consumer.accept(result);
                return;
            }
            // The event gets the tax figures from the result, which are zero when the tax step was
            // skipped.
            MarketPlacePublishEvent event = new MarketPlacePublishEvent(player, itemStack, price, result.taxPercent, result.taxPrice, options);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                refundTax(player, result);
                result.invokeError(PublishResult.ErrorType.DENIED_BY_EVENT);
                consumer.accept(result);
                return;
            }
            // The identical count and the insert hit the database, so they run off the main
            // thread; the callback is moved back to the main thread for the success and
            // insert-failure paths.
            Helper.async(() -> {
                int identicalLimit = ConfigManager.getInt("publish.identical_limit");
                // A limit of -1 disables this check. The query counts the seller's on-sale
                // listings with the same type, durability and NBT; with a limit of 3 and 3 matches
                // the listing is refused.
                if (!options.contains(PublishOptions.BYPASS_IDENTICAL) && identicalLimit != -1) {
                    byte[] serializedItem = Serialization.getItemCompressedNBT(itemStack);
                    MarketPlaceQuery identicalQuery = new MarketPlaceQuery()
                            .onlyOnSale()
                            .likeSellerUUID(player.getUniqueId())
                            .likeItemType(itemStack.getType().toString())
                            .equalsDurability(itemStack.getDurability());

                    // Items without NBT serialize to null, which must be matched with an explicit
                    // null condition because SQL equality never matches null.
                    if (serializedItem == null) identicalQuery.nullNBT();
                    else identicalQuery.equalsNBT(serializedItem);

                    // This failure path calls the consumer directly on the async task rather than
                    // through Helper.sync.
                    if (identicalQuery.getItemSize() >= identicalLimit) {
                        refundTax(player, result);
                        result.invokeError(PublishResult.ErrorType.TOO_MUCH_IDENTICAL);
                        consumer.accept(result);
                        return;
                    }
                }
                // The statement has eleven placeholders; the binds below are not in column order,
                // but each index from 1 to 11 is set exactly once.
                try (PreparedStatement stmt = DatabaseManager.getPreparedStatement("insert into " + ConfigManager.getString("database.tables.catalog") + " (`seller`, `seller_name`, `item_type`, `item_amount`, `item_durability`, `item_bin_nbt`, `price`, `publish_date`, `expire_time`, `item_name`, `item_lore`) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                    stmt.setString(1, player.getUniqueId().toString());
                    stmt.setString(2, player.getName());
                    stmt.setString(3, itemStack.getType().toString());
                    stmt.setInt(4, itemStack.getAmount());
                    stmt.setInt(5, itemStack.getDurability());
                    byte[] nbt = Serialization.getItemCompressedNBT(itemStack);
                    // A null NBT is stored as a SQL null so that nullNBT() queries, like the
                    // identical check above, can find it.
                    if (nbt == null) stmt.setNull(6, Types.BLOB);
                    else stmt.setBytes(6, nbt);
                    if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) stmt.setString(10, itemStack.getItemMeta().getDisplayName());
                    else stmt.setNull(10, Types.VARCHAR);
                    if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasLore()) stmt.setString(11, Serialization.encodeLore(itemStack.getItemMeta().getLore()));
                    else stmt.setNull(11, Types.VARCHAR);
                    stmt.setDouble(7, price);
                    stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                    long expireTime = Helper.getExpireDate(player);
                    // A player expiry of -1 stores no expiry time; otherwise the expiry is now
                    // plus that many milliseconds, so 86400000 gives a listing that expires one
                    // day after publishing.
                    if (expireTime == -1) stmt.setNull(9, Types.VARCHAR);
                    else stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis() + expireTime));
                    stmt.executeUpdate();

                    // The row is in the database by now, so the log line, the webhook and the
                    // main-thread work below only run after a successful insert.
                    if (ConfigManager.getBoolean("logs.publish")) MarketPlaceLogger.writeString(player.getName() + " published " + Helper.itemName(itemStack) + " for $" + Helper.formatPrice(price));
                    // Worked out once because both the webhook and the shout choose their message
                    // by whether the item has a display name.
                    boolean hasCustomName = itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName();
                    if (!options.contains(PublishOptions.NO_DISCORD_WEBHOOK)) {
                        IFormat msg = new MessageFmt().format("{player}", player.getName())
                                .format("{item}", ChatColor.stripColor(Helper.itemName(itemStack, null, false)))
                                .format("{price}", Helper.formatPrice(price));
                        if (hasCustomName) msg.format("{name}", ChatColor.stripColor(itemStack.getItemMeta().getDisplayName()));
                        Helper.sendWebhook("publish", msg);
                    }
                    // Menus, the latest list and player messages belong on the main thread, so
                    // this block and the consumer call run there.
                    Helper.sync(() -> {
                        // Builds the entry from the values in hand instead of reading the inserted
                        // row back, so it carries no database id.
                        if (!options.contains(PublishOptions.NOT_LATEST)) {
                            MarketItem newItem = new MarketItem();
                            newItem.setSellerUniqueId(player.getUniqueId());
                            newItem.setSellerName(player.getName());
                            newItem.setItemStack(itemStack);
                            newItem.setPrice(price);
                            newItem.setPublishTimestamp(System.currentTimeMillis());
                            MarketPlace.getInstance().addItemToLatest(newItem);
                        }

                        // The shout is sent when the player holds either the literal permission or
                        // the one named in config; each online player gets the message with the
                        // item name resolved for that player.
                        if (!options.contains(PublishOptions.NO_SHOUT) && (player.hasPermission("shout.permission") || player.hasPermission(ConfigManager.getString("shout.permission")))) {
                            for (Player otherPlayer : Bukkit.getOnlinePlayers()) {
                                Helper.sendMessage(otherPlayer, ConfigManager.getMessageFmt(hasCustomName ? "shout.message_custom_name" : "shout.message")
                                        .format("{player}", player.getName())
                                        .format("{item}", Helper.itemName(itemStack, otherPlayer, false))
                                        .format("{name}", Helper.itemName(itemStack, otherPlayer)));
                            }
                        }
                        consumer.accept(result);
                    });
                } catch (Exception e) {
                    // The insert failed after any tax was taken; the error is reported on the main
                    // thread without calling refundTax.
                    result.invokeError(PublishResult.ErrorType.INTERNAL_ERROR);
                    e.printStackTrace();
                    Helper.sync(() -> consumer.accept(result));
                }
            });
        } catch (Exception e) {
            // Catches failures on the calling thread, such as from the event call or from
            // scheduling the async task.
            result.invokeError(PublishResult.ErrorType.INTERNAL_ERROR);
            consumer.accept(result);
            e.printStackTrace();
        }
    }

    /**
     * Players in a blacklisted world get a message instead of the menu.
     */
    public static void openAllListings(Player player) {
        if(Helper.isBlacklisted(player.getWorld())) {
            Helper.sendMessage(player, ConfigManager.getStringColored("misc.blacklisted_world")); return;
        }
        MarketPlaceQuery query = new MarketPlaceQuery().onlyOnSale();
        // Unless the config allows it, the viewer's own listings are excluded from the browse
        // menu.
        if(!ConfigManager.getBoolean("misc.showOwnItems")) query.notSellerUUID(player.getUniqueId());
        new ResultMenu(query, ConfigManager.getString("menu.main.allsearch")).open(player);
    }

    /**
     * Marks the listing cancelled in the catalog table; transactionSource is the player who
     * triggered it and may be null, in which case no messages, broadcast or log are produced.
     */
    public static void cancelItemListing(MarketItem item, Consumer<Boolean> consumer, Player transactionSource) {
        TaskChain<?> taskChain;
        // A named shared chain runs its tasks one after another, so one player's cancellations
        // happen in order; without a source player each call gets its own chain.
        if (transactionSource == null) taskChain = MarketPlace.getInstance().taskChainFactory.newChain();
        else taskChain = MarketPlace.getInstance().taskChainFactory.newSharedChain(transactionSource.getUniqueId()+":CANCELLING");
        taskChain
                .asyncFirst(() -> {
                    // Returns false on any database error, which skips the messages but still
                    // reaches the consumer.
                    try (PreparedStatement statement = DatabaseManager.getPreparedStatement("update `" + ConfigManager.getString("database.tables.catalog") + "` set `cancelled` = 1 where `id`=" + item.getId() + "")) {
                        statement.executeUpdate();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                })
                .syncLast(cancelled -> {
                    // Messages, broadcast and the admin-cancel log only happen when the update
                    // succeeded and a player started it.
                    if (cancelled && transactionSource != null) {
                        Helper.sendMessage(transactionSource, "&cItem " + Helper.itemName(item.getItemStack()) + " cancelled");
                        if (ConfigManager.getBoolean("inspect.broadcast")) Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', ConfigManager.getString("messages.header") + ConfigManager.getMessageFmt("inspect.broadcast_message").format("{canceller}", transactionSource.getName()).format("{player}", item.getSellerName()).format("{item}", Helper.itemName(item.getItemStack())).build()));
                        if (ConfigManager.getBoolean("logs.admin_cancel"))
                            MarketPlaceLogger.writeString(String.format("%s cancelled a %s listing \"%s\" (ID: %d)", transactionSource.getName(), item.getSellerName(), Helper.itemName(item.getItemStack()), item.getId()));
                    }
                    // The consumer is optional; when given it receives true only if the update ran
                    // without an exception.
                    if (consumer != null) consumer.accept(cancelled);
                })
                .execute();
    }

    /**
     * The buyer tax is added on top of the listed price. Affordability is checked up front against
     * that total, and the charge itself is taken in the chain before the row is bought.
     */
    public static void purchaseItem(MarketItem item, Player purchaser, List<PurchaseOptions> options, Consumer<PurchaseResult> consumer) {
        // The early balance check only avoids starting the chain for a buyer who is clearly short;
        // the real charge happens later in the chain.
        PurchaseResult result = new PurchaseResult();
        double taxPercent = ConfigManager.getDouble("tax.buyerTax");
        // The buyer pays price plus tax: for a listing at 100 with a tax amount of 5, finalPrice
        // is 105 and the buyer must hold at least 105.
        double taxPrice = Helper.percentageCalculator(item.getPrice(), taxPercent);
        double finalPrice = item.getPrice() + taxPrice;
        if (!MarketPlace.getInstance().economy.has(purchaser, finalPrice)) {
            result.invokeError(PurchaseResult.ErrorType.NO_MONEY);
            consumer.accept(result);
            return;
        }
        // Every purchase shares one chain name, so purchases run one at a time in the order they
        // were queued.
        TaskChain<Object> taskChain = MarketPlace.getInstance().taskChainFactory.newSharedChain("MARKETPLACE_TRANSACTION");
        taskChain
                .asyncFirst(() -> {
                    // The catalog lock is taken before reading the sale status and released only
                    // in the execute callback, so availability, charge and buy all happen while it
                    // is held.
                    DatabaseManager.getInstance().lockCatalog();
                    return item.onSale();
                })
                .sync(status -> {
                    MarketPlacePurchaseEvent event = new MarketPlacePurchaseEvent(item, taxPercent, taxPrice);
                    Bukkit.getPluginManager().callEvent(event);

                    // The event is checked before availability, so a cancelled event reports
                    // DENIED_BY_EVENT even for an item no longer on sale.
                    if (event.isCancelled()) {
                        result.invokeError(PurchaseResult.ErrorType.DENIED_BY_EVENT);
                        consumer.accept(result);
                        return false;
                    }
                    if (!status) {
                        result.invokeError(PurchaseResult.ErrorType.NOT_AVAILABLE);
                        consumer.accept(result);
                        return false;
                    }
                    // The buyer is charged the price plus the buyer tax before the row is bought;
                    // a charge that fails stops the purchase.
                    if (MarketPlace.getInstance().economy.withdrawPlayer(purchaser, finalPrice).type != EconomyResponse.ResponseType.SUCCESS) {
                        result.invokeError(PurchaseResult.ErrorType.NO_MONEY);
                        consumer.accept(result);
                        return false;
                    }
                    // Returning false from any branch above makes abortIf stop the chain, so the
                    // async buy never runs after a rejection.
                    return true;
                })
                .abortIf(false)
                .asyncFirst(() -> item.buy(purchaser))
                .syncLast(status -> {
                    if (!status) {
                        // The row was not bought, so the charge is given back.
                        MarketPlace.getInstance().economy.depositPlayer(purchaser, finalPrice);
                        result.invokeError(PurchaseResult.ErrorType.NOT_AVAILABLE);
                        consumer.accept(result);
                        return;
                    }
                    // The seller is notified only when online and not suppressed by the options.
                    Player onlineSeller = Bukkit.getPlayer(item.getSellerUniqueId());
                    if (onlineSeller != null && !options.contains(PurchaseOptions.NO_SELLER_NOTIFICATION))
                        Helper.sendMessage(onlineSeller, ConfigManager.getMessageFmt("purchase.notification")
                                .format("{item}", Helper.itemName(item.getItemStack(), onlineSeller))
                                .format("{buyer}", purchaser.getName())
                                .build());

                    // The log records the listed price, the tax and the total charged; the total
                    // is price plus tax as computed before the chain started.
                    if (ConfigManager.getBoolean("logs.purchase") && !options.contains(PurchaseOptions.NO_LOGS))
                        MarketPlaceLogger.writeString(purchaser.getName() + " purchased " + item.getSellerName() + " " + Helper.itemName(item.getItemStack()) + " for $" + Helper.formatPrice(item.getPrice()) + ", Tax: +$" + taxPrice + ", Total: $" + finalPrice + " (ID: " + item.getId() + ")");
                    if (!options.contains(PurchaseOptions.NO_DISCORD_WEBHOOK)) {
                        IFormat message = new MessageFmt()
                                .format("{buyer}", purchaser.getName())
                                .format("{item}", ChatColor.stripColor(Helper.itemName(item.getItemStack(), null, false)))
                                .format("{price}", Helper.formatPrice(item.getPrice()))
                                .format("{seller}", item.getSellerName());
                        if (item.getItemStack().hasItemMeta() && item.getItemStack().getItemMeta().hasDisplayName())
                            message.format("{name}", ChatColor.stripColor(item.getItemStack().getItemMeta().getDisplayName()));
                        Helper.sendWebhook("purchase", message);
                    }
                    // The stack is attached only on this success path, so a failed result always
                    // has a null item.
                    result.setItem(item.getItemStack());
                    consumer.accept(result);
                })
                .execute(() -> {
                    // Runs when the chain finishes, including after abortIf stops it, so the
                    // catalog lock taken in the first task is released on those paths too.
                    DatabaseManager.getInstance().unlockCatalog();
                });
    }
}
