/*
 * Holds one row of the marketplace catalog table as a Java object, filled from a ResultSet by
 * setResultSet and kept in step with the database afterwards. The id read from that row keys every
 * query here: onSale, isSold and updateClaim read the row again and refresh the cached status
 * fields, while buy, claim and remove write to it. onSale and isSold both pass their result rows
 * to updateStatus, which fills the buyer fields. An instance made with the no-argument constructor
 * keeps id 0, so its database calls target id 0.
 */
package xyz.obvodex.marketplace.api;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.util.Serialization;
import xyz.obvodex.marketplace.webmarket.PurchaseReference;

public class MarketItem {

    /**
     * Set only by setResultSet; no setter exists, so the id cannot be changed after loading.
     */
    private int id;
    private double price;
    private boolean claimed, buyed, cancelled;
    /**
     * expires is -1 when the row has no expire_time; buyDate stays 0 until a row with a buy_date
     * is read.
     */
    private long buyDate, publishDate, expires;
    private ItemStack item;
    private UUID seller, buyer;
    private String sellerName, buyerName;

    /**
     * Stays INGAME unless the loaded row has a non-null purchase_reference.
     */
    private PurchaseReference reference = PurchaseReference.INGAME;

    @Override
    public String toString() {
        // Embeds &-prefixed color codes; for an unsold item the buyer name prints as null.
        return "&7ID: &6"+id+"&7, Item: &6"+ Helper.itemName(item)+"&7, Seller: &6"+sellerName + "&7, Buyer: &6"+buyerName;
    }

    public MarketItem() {}

    /**
     * The ResultSet must already be positioned on a row by the caller's next(); read errors are
     * printed, not thrown.
     */
    public MarketItem(ResultSet res) {
        setResultSet(res);
    }

    @NotNull
    public int getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Like the other setters, this changes only the in-memory object and returns it for chaining;
     * nothing is written to the database.
     */
    public MarketItem setPrice(double price) {
        this.price = price;
        return this;
    }

    public UUID getSellerUniqueId() {
        return seller;
    }

    public MarketItem setSellerUniqueId(UUID seller) {
        this.seller = seller;
        return this;
    }

    public String getSellerName() {
        return sellerName;
    }

    public MarketItem setSellerName(String sellerName) {
        this.sellerName = sellerName;
        return this;
    }

    @Nullable
    public UUID getBuyerUniqueId() {
        return buyer;
    }

    public MarketItem setBuyerUniqueId(UUID buyer) {
        this.buyer = buyer;
        return this;
    }

    @Nullable
    public String getBuyerName() {
        return buyerName;
    }

    public MarketItem setBuyerName(String buyerName) {
        this.buyerName = buyerName;
        return this;
    }

    public ItemStack getItemStack() {
        return item;
    }

    public MarketItem setItemStack(ItemStack item) {
        this.item = item;
        return this;
    }

    public long getPublishTimestamp() {
        return publishDate;
    }

    public MarketItem setPublishTimestamp(long time) {
        this.publishDate = time;
        return this;
    }

    @Nullable
    public long getPurchaseTimestamp() {
        return buyDate;
    }

    public MarketItem setPurchaseTimestamp(long time) {
        this.buyDate = time;
        return this;
    }

    @Nullable
    public long getExpirationTimestamp() {
        return expires;
    }

    public PurchaseReference getPurchaseReference() {
        return reference;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * These flags are overwritten by the next setResultSet or updateStatus call.
     */
    public void setPurchasedCache(boolean bool) {
        this.buyed = bool;
    }

    public void setCancelledCache(boolean bool) {
        this.cancelled = bool;
    }

    /**
     * Columns are read in order; if one read throws, the fields set before it keep their new
     * values and the rest keep their old ones.
     */
    public void setResultSet(ResultSet res) {
        try {
            id = res.getInt("id");
            price = res.getDouble("price");
            publishDate = res.getTimestamp("publish_date").getTime();
            seller = UUID.fromString(res.getString("seller"));
            sellerName = res.getString("seller_name");
            String itemType = res.getString("item_type");
            // Passes the stored type name and its LEGACY_-prefixed form, for example WOOL and
            // LEGACY_WOOL, to Helper.getMaterialFallback; durability is narrowed to a short.
            item = new ItemStack(Helper.getMaterialFallback(itemType, "LEGACY_"+itemType), res.getInt("item_amount"), (short) res.getInt("item_durability"));
            byte[] binNbt = res.getBytes("item_bin_nbt");
            // When NBT bytes are stored, they are decompressed and applied onto the base stack,
            // replacing item with the tagged copy.
            if(binNbt != null) {
                Object nbt = Serialization.decompressCompound(binNbt);
                item = Serialization.setTag(item, nbt);
            }
            // Only the integer 1 counts as true; any other value is false.
            claimed = (res.getInt("claimed") == 1);
            cancelled = (res.getInt("cancelled") == 1);
            Timestamp expire = res.getTimestamp("expire_time");
            if (expire != null)
                expires = expire.getTime();
            else
                expires = -1;
            String ref = res.getString("purchase_reference");
            // An unknown name makes valueOf throw, which the outer catch absorbs, so updateStatus
            // is skipped and the buyer fields are not loaded.
            if(ref != null)
                reference = PurchaseReference.valueOf(ref.toUpperCase());
            updateStatus(res);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the buy_date, buyer and buyer_name columns; a null buy_date marks the item unsold, and
     * then the previously cached buyer and buyDate are left untouched.
     */
    public void updateStatus(ResultSet res) throws SQLException {
        Timestamp date = res.getTimestamp("buy_date");
        buyed = date != null;
        if(buyed) {
            buyDate = date.getTime();
            buyer = UUID.fromString(res.getString("buyer"));
            buyerName = res.getString("buyer_name");
        }
    }

    /**
     * Checks and update it sale status
     * @return true if it is still on sale, false otherwise
     */
    public synchronized boolean onSale() {
        // The check runs in order: a cancelled or expired row returns false before updateStatus,
        // so the buyer cache is not refreshed in those cases. For example, an expire_time of 10:00
        // checked at 10:01 gives false.
        try (PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("select `buy_date`, `buyer`, `buyer_name`, `cancelled`, `expire_time` from " + ConfigManager.getString("database.tables.catalog") + " where `id`=" + id)) {
            ResultSet res = preparedStatement.executeQuery();
            if(res.next()) {
                Timestamp expire = res.getTimestamp("expire_time");
                if(res.getInt("cancelled") == 1 || (expire != null && expire.getTime() < System.currentTimeMillis())) return false;
                updateStatus(res);
                return !buyed;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing row or a failed query also counts as not on sale.
        return false;
    }

    /**
     * Checks if the item is sold or not
     * @return true if it is sold, or false if not
     */
    public synchronized boolean isSold() {
        try (PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("select `buy_date`, `buyer`, `buyer_name` from " + ConfigManager.getString("database.tables.catalog") + " where `id`=" + id)) {
            ResultSet res = preparedStatement.executeQuery();
            if(res.next()) {
                updateStatus(res);
                return buyed;
            }
            else {
                // A row that is no longer in the catalog, for example after remove, is reported as
                // sold.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed query returns false, the opposite of the missing-row case.
        return false;
    }

    /**
     * Refreshes the claimed status from the remote database.
     * @return true if it hasn't been claimed, false otherwise
     */
    public boolean updateClaim() {
        // Returns true only when the row exists and claimed is not 1; a missing row or an error
        // gives false.
        try (PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("select `claimed` from "+ConfigManager.getString("database.tables.catalog")+" where `id`=" + id)) {
            ResultSet res = preparedStatement.executeQuery();
            if(res.next()) {
                claimed = (res.getInt("claimed") == 1);
                return !claimed;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates the remote database to make sure the item has been sold to this player.
     * @param player the buyer player instance
     * @return if the process has been successfully completed or not
     */
    public boolean buy(Player player) {
        // Only a row without a buy_date is updated, so of two buyers the first one gets true and
        // the other false, as does a missing id. The cached buyer fields are not updated.
        try (PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("update "+ConfigManager.getString("database.tables.catalog")+" set `buyer`=?, `buyer_name`=?, `buy_date`=?, `purchase_reference`=? where `id`=? and `buy_date` is null")) {
            preparedStatement.setString(1, player.getUniqueId().toString());
            preparedStatement.setString(2, player.getName());
            // The current time becomes buy_date, which is what updateStatus later reads to treat
            // the item as sold.
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            // Always INGAME here; the cached reference field is not changed.
            preparedStatement.setString(4, PurchaseReference.INGAME.name());
            preparedStatement.setInt(5, id);
            // An affected-row count of 1 means this call matched the unsold row.
            return preparedStatement.executeUpdate() == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates the claim-status on the remote database
     */
    public void claim() {
        // Sets claimed to 1 whatever the purchase state is; the cached claimed field is not
        // updated, and errors are only printed.
        try (PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("update "+ConfigManager.getString("database.tables.catalog")+" set `claimed`=? where `id`=?")) {
            preparedStatement.setInt(1, 1);
            preparedStatement.setInt(2, id);
            preparedStatement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this specific item from the database catalog.
     * @return whether the process has been completed or not
     */
    public boolean remove() {
        try(PreparedStatement statement = DatabaseManager.getPreparedStatement("delete from "+ConfigManager.getString("database.tables.catalog")+" where `id`=?")) {
            statement.setInt(1, id);
            // Returns true even when no row matched the id, because the affected-row count is not
            // checked.
            statement.execute();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
