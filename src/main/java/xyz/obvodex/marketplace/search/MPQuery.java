/*
 * Holds one column condition: the column name in query, an operator type and a value. getQuery
 * writes the value inline as a quoted literal, while getPreparedQuery writes a ? placeholder that
 * MarketPlaceQuery.query binds in the same order. ANY returns null, which leaves the column out of
 * the where clause.
 */
package xyz.obvodex.marketplace.search;

import java.util.Arrays;
import java.util.stream.Collectors;

import xyz.obvodex.marketplace.configuration.ConfigManager;

class MPQuery<T> {

    public MPQuery(QueryType type, T value) {
        this.type = type;
        this.value = value;
    }

    public MPQuery(String query) {
        this.query = query;
    }

    /**
     * Defaults to ANY, so a condition built with only a column name adds nothing until a filter
     * sets it.
     */
    public QueryType type = QueryType.ANY;
    public T value = null;
    public String query;

    public String getQuery() {
        if (type == QueryType.ANY) {
            return null;
        }

        if (type == QueryType.MAJORORNULL) {
            // For expire_time this gives "(`expire_time` > ? or `expire_time` is null)", so
            // listings with no expiry also pass.
            return "(`" + query + "` > ? or `" + query + "` is null)";
        }
        if (type == QueryType.IN) {

        }
        // On SQLite the "|"-separated alternatives are matched with an IN list
        if (type == QueryType.REGEXP && ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")) {
            // "STONE|DIRT" becomes "`item_type` in('STONE', 'DIRT')", a condition with no
            // placeholder.
            String[] array = value.toString().split("\\|");
            String joinedString = Arrays.asList(array).stream().map(s -> ("'" + s + "'")).collect(Collectors.joining(", "));
            return "`" + query + "` in(" + joinedString + ")";
        }
        return "`" + query + "` " + type.string + " " + (value == null ? "null" : "'" + value + "'");
    }

    public String getPreparedQuery() {
        if (type == QueryType.ANY) {
            return null;
        }

        if (type == QueryType.MAJORORNULL) {
            return "(`" + query + "` > ? or `" + query + "` is null)";
        }
        if (type == QueryType.REGEXP && ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")) {
            String[] array = value.toString().split("\\|");
            String joinedString = Arrays.asList(array).stream().map(s -> ("'" + s + "'")).collect(Collectors.joining(", "));
            return "`" + query + "` in(" + joinedString + ")";
        }
        // A null value gives, e.g., "`buyer` is null" with no placeholder, which is why query
        // skips binding null values.
        return "`" + query + "` " + type.string + " " + (value == null ? "null" : "?");
    }

}
