/*
 * Builds and runs a select on the catalog table. Each column has an MPQuery condition that starts
 * as ANY. Filter methods set its type and value and return this for chaining, and the last call on
 * a column wins. query collects the active conditions, joins them into a prepared where clause and
 * binds their values in field order, then any custom values. The second constructor supplies its
 * own SQL template in place of the default select.
 */
package xyz.obvodex.marketplace.search;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import xyz.obvodex.marketplace.categories.Category;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;

public class MarketPlaceQuery implements IMPQuery {
    /**
     * Each string is the catalog column name, written in backticks in the SQL.
     */
    private MPQuery<Integer> id = new MPQuery<>("id");
    private MPQuery<String> sellerName = new MPQuery<>("seller_name");
    private MPQuery<String> sellerUUID = new MPQuery<>("seller");


    private MPQuery<String> itemType = new MPQuery<>("item_type");
    private MPQuery<byte[]> nbt = new MPQuery<>("item_bin_nbt");
    private MPQuery<Integer> amount = new MPQuery<>("item_amount");
    private MPQuery<Integer> durability = new MPQuery<>("item_durability");
    private MPQuery<String> buyer = new MPQuery<>("buyer");
    private MPQuery<String> buyerName = new MPQuery<>("buyer_name");
    private MPQuery<String> itemName = new MPQuery<>("item_name");
    private MPQuery<String> itemLore = new MPQuery<>("item_lore");
    private MPQuery<Byte> claimed = new MPQuery<>("claimed");
    private MPQuery<Byte> cancelled = new MPQuery<>("cancelled");
    private MPQuery<java.sql.Timestamp> expires = new MPQuery<>("expire_time");

    private String customQuery;
    private List<Object> customValues = new ArrayList<>();

    public MarketPlaceQuery() {
    }

    public MarketPlaceQuery onlyOnSale() {
        // Combined, this reads as: buyer is null, cancelled = 0, and expire_time > now or null.
        return onlyWaiting().onlyNotCancelled().onlyNotExpired();
    }

    public MarketPlaceQuery onlyExpired() {
        expires.type = QueryType.LESS;
        // The current time is captured when this method is called, not when the query runs.
        expires.value = new java.sql.Timestamp(System.currentTimeMillis());
        return this;
    }

    public MarketPlaceQuery onlyNotExpired() {
        expires.type = QueryType.MAJORORNULL;
        expires.value = new java.sql.Timestamp(System.currentTimeMillis());
        return this;
    }

    /**
     * The template may use %select% and %from%; the values fill its ? placeholders and are bound
     * after any filter values.
     */
    public MarketPlaceQuery(String query, Object... values) {
        this.customQuery = query;
        for (Object value : values) {
            customValues.add(value);
        }
    }

    @Override
    public ResultSet getItems(String suffix) {
        // Returns null if building or running the statement throws.
        return query("*", suffix);
    }

    @Override
    public int getItemSize() {
        try {
            // Selects count(*) with no suffix and reads the column by that same label.
            ResultSet rs = query("count(*)", null);
            // A failed query returns null, so rs.next() throws and the catch below yields 0.
            if (!rs.next()) return 0;
            int count = rs.getInt("count(*)");
            // The statement is closed once the count has been read.
            rs.getStatement().close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private ResultSet query(String select, String suffix) {
        try {
            // The order of this array sets both the order of conditions in the SQL and the order
            // of bound values below.
            MPQuery<?>[] queries = {id, sellerName, sellerUUID, itemType, nbt, amount, durability, buyer, buyerName, itemName, itemLore, claimed, cancelled, expires};
            List<MPQuery<?>> processQuery = new ArrayList<>();
            for (MPQuery<?> query : queries) {
                // getQuery returns null only for ANY, so only conditions that have been set are
                // kept.
                if (query.getQuery() != null) {
                    processQuery.add(query);
                }
            }
            String query = "select " + select + " from " + ConfigManager.getString("database.tables.catalog");
            if (customQuery != null) {
                // A custom template replaces the default select; %select% gets the column list and
                // %from% the configured catalog table.
                query = this.customQuery.replace("%select%", select).replace("%from%", ConfigManager.getString("database.tables.catalog"));
            }
            if (!processQuery.isEmpty()) {
                // Conditions are joined with "and", e.g. "where `buyer` is null and `cancelled` =
                // ?".
                query += " where " + processQuery.stream().map(MPQuery::getPreparedQuery).collect(Collectors.joining(" and "));
            }
            // The suffix is appended as given, after the where clause.
            if(suffix != null)query += " "+suffix;
            PreparedStatement ps = DatabaseManager.getPreparedStatement(query);

            // Conditions without a placeholder (SQLite IN lists, null values) bind nothing
            int n = 1;
            // The placeholder index advances only for conditions that wrote a ?, keeping the
            // indexes aligned with the SQL.
            for (MPQuery<?> p : processQuery) {
                if (p.type == QueryType.REGEXP &&
                        ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")
                        || p.value == null) {
                    continue;
                }
                ps.setObject(n, p.value);
                n++;
            }
            for (Object v : customValues) {
                ps.setObject(n, v);
                n++;
            }
            return ps.executeQuery();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public MarketPlaceQuery onlyCancelled() {
        this.cancelled.type = QueryType.EQUALS;
        // The claimed and cancelled flags are stored as bytes, 1 for set and 0 for not set.
        this.cancelled.value = (byte) 1;
        return this;
    }

    public MarketPlaceQuery onlyNotCancelled() {
        this.cancelled.type = QueryType.EQUALS;
        this.cancelled.value = (byte) 0;
        return this;
    }

    public MarketPlaceQuery onlyClaimed() {
        this.claimed.type = QueryType.EQUALS;
        this.claimed.value = (byte) 1;
        return this;
    }

    public MarketPlaceQuery onlyUnclaimed() {
        this.claimed.type = QueryType.EQUALS;
        this.claimed.value = (byte) 0;
        return this;
    }

    public MarketPlaceQuery equalsNBT(byte[] nbtbinary) {
        this.nbt.type = QueryType.EQUALS;
        this.nbt.value = nbtbinary;
        return this;
    }

    public MarketPlaceQuery nullNBT() {
        // With no value set this renders "`item_bin_nbt` is null" and binds nothing.
        this.nbt.type = QueryType.IS;
        return this;
    }

    public MarketPlaceQuery onlyBuyed() {
        // IS_NOT with a null value renders "`buyer` is not null", which selects sold listings.
        this.buyer.type = QueryType.IS_NOT;
        return this;
    }

    public MarketPlaceQuery onlyWaiting() {
        this.buyer.type = QueryType.IS;
        return this;
    }

    public MarketPlaceQuery equalsListingID(int id) {
        this.id.type = QueryType.EQUALS;
        this.id.value = id;
        return this;
    }

    public MarketPlaceQuery equalsID(String id) {
        // This filters item_type, not the listing id; equalsListingID filters the id.
        this.itemType.type = QueryType.EQUALS;
        this.itemType.value = id;
        return this;
    }

    public MarketPlaceQuery inCategory(Category category) {
        this.itemType.type = QueryType.REGEXP;
        // A category's items joined with | become a regexp pattern, or an IN list on SQLite, e.g.
        // STONE and DIRT give "STONE|DIRT".
        this.itemType.value = String.join("|", category.items);
        return this;
    }

    public MarketPlaceQuery equalsDurability(int durability) {
        this.durability.type = QueryType.EQUALS;
        this.durability.value = durability;
        return this;
    }

    public MarketPlaceQuery likeItemType(String id) {
        // No % is added here, so any wildcards must be part of the value passed in.
        this.itemType.type = QueryType.LIKE;
        this.itemType.value = id;
        return this;
    }

    public MarketPlaceQuery likeSellerWildcard(String playername) {
        this.sellerName.type = QueryType.LIKE;
        this.sellerName.value = playername;
        return this;
    }

    public MarketPlaceQuery likeSeller(String playername) {
        this.sellerName.type = QueryType.LIKE;
        this.sellerName.value = playername;
        return this;
    }

    public MarketPlaceQuery likeSellerUUID(UUID uuid) {
        // A null UUID leaves the seller filter unchanged.
        if (uuid == null) return this;
        this.sellerUUID.type = QueryType.LIKE;
        this.sellerUUID.value = uuid.toString();
        return this;
    }

    public MarketPlaceQuery likeSellerUUID(String uuid) {
        this.sellerUUID.type = QueryType.LIKE;
        this.sellerUUID.value = uuid;
        return this;
    }

    public MarketPlaceQuery likeSellerName(String player) {
        // A null name leaves the seller-name filter unchanged.
        if (player == null) return this;
        this.sellerName.type = QueryType.LIKE;
        this.sellerName.value = player;
        return this;
    }

    public MarketPlaceQuery notSellerUUID(UUID uuid) {
        // Renders "`seller` != ?", which excludes the player's own listings.
        this.sellerUUID.type = QueryType.NOT_EQUALS;
        this.sellerUUID.value = uuid.toString();
        return this;
    }

    public MarketPlaceQuery likeBuyerUUID(UUID uuid) {
        // buyer is the same condition that onlyWaiting and onlyBuyed set, so whichever of these is
        // called last decides the filter.
        this.buyer.type = QueryType.LIKE;
        this.buyer.value = uuid.toString();
        return this;
    }

    public MarketPlaceQuery likeBuyerName(String player) {
        this.buyerName.type = QueryType.LIKE;
        this.buyerName.value = player;
        return this;
    }

    public MarketPlaceQuery likeItemName(String name) {
        this.itemName.type = QueryType.LIKE;
        this.itemName.value = name;
        return this;
    }

    public MarketPlaceQuery likeItemLore(String name) {
        this.itemLore.type = QueryType.LIKE;
        this.itemLore.value = name;
        return this;
    }
}
