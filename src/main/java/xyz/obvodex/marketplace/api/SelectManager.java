package xyz.obvodex.marketplace.api;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

/**
 * Builds select and delete statements on the catalog table from SelectOption filters, joined with
 * "and".
 */
public class SelectManager {
    public static int performPurge(List<SelectOption> options) {
        return performPurge(options.toArray(new SelectOption[0]));
    }

    public static List<MarketItem> performSelect(List<SelectOption> options) {
        return performSelect(options.toArray(new SelectOption[0]));
    }

    /**
     * Perform a selection in the items with the parameters given
     * @param options Set of options to search
     * @return A List of parsed "MarketItem" for all the elements with those parameters
     */
    public static List<MarketItem> performSelect(SelectOption... options) {
        List<MarketItem> result = new ArrayList<>();
        try {
            List<String> params = new ArrayList<>();
            List<String> querys = selector(params, options);
            String query;
            // Only the first option is checked for ALL. An empty array throws here and is caught
            // below, which returns an empty list.
            if(options[0].option == SelectOptions.ALL) {
                query = queryString("select * from %table%");
                // The plain select has no placeholders, so any collected values would not bind.
                params.clear();
            }
            else {
                query = queryString("select * from %table% where " + String.join(" and ", querys));
            }
            try (PreparedStatement stmt = DatabaseManager.getPreparedStatement(query)) {
                bindParams(stmt, params);
                ResultSet res = stmt.executeQuery();
                if(res == null) return result;
                while (res.next()) result.add(new MarketItem(res));
            } catch (Exception e) {
                // Query errors are printed, and the items read so far are returned instead of an
                // exception.
                e.printStackTrace();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * This method purges the database filtering by the provided parameters,
     * combined with "and". No "or" available.
     * @param options Set of options to filter by
     * @return The number of removed elements
     */
    public static int performPurge(SelectOption... options) {
        Map<SelectOptions, Object> opts = new HashMap<>();
        // With duplicate options the last value wins.
        for(SelectOption opt : Arrays.asList(options)) opts.put(opt.option, opt.value);

        // ALL anywhere in the options empties the whole table and ignores every other filter.
        // SQLite has no TRUNCATE, so it uses a plain delete.
        if(opts.containsKey(SelectOptions.ALL)) {
            String qString;
            int lines = 0;
            if(ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")) qString = queryString("delete from %table%");
            else qString = queryString("truncate %table%");
            try (PreparedStatement stmt = DatabaseManager.getPreparedStatement(qString)) {
                // TRUNCATE reports no rows, so on MySQL the rows are counted before it runs.
                if (DatabaseManager.getInstance().isMySQL()) lines = new MarketPlaceQuery().getItemSize();
                lines += stmt.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lines;
        } else {
            List<String> params = new ArrayList<>();
            // This call sits outside any try, so a bad TIME value throws out of performPurge.
            List<String> querys = selector(params, options);
            String qString = "delete from %table% where";
            // With no clauses nothing is deleted and 0 is returned, instead of running the bare
            // "where".
            if(!querys.isEmpty()) {
                qString = queryString(qString + " " + String.join(" and ", querys));
                int lines = 0;
                try (PreparedStatement stmt = DatabaseManager.getPreparedStatement(qString)) {
                    bindParams(stmt, params);
                    lines = stmt.executeUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return lines;
            }
        }
        return 0;
    }

    // Builds the where clauses; values for the "?" placeholders are appended to params in order
    private static List<String> selector(List<String> params, SelectOption... options) {
        Map<SelectOptions, Object> opts = new HashMap<>();
        for(SelectOption opt : Arrays.asList(options)) opts.put(opt.option, opt.value);

        List<String> query = new ArrayList<>();
        // HISTORY limits the match to claimed rows.
        if(opts.containsKey(SelectOptions.HISTORY)) query.add("`claimed` = 1");
        // The TIME value must be a String of epoch milliseconds. SQLite stores the timestamps as
        // epoch milliseconds, so it compares with the value itself; MySQL gets a date literal.
        if(opts.containsKey(SelectOptions.TIME)) {
            if(ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")) {
                query.add("`publish_date` < ?");
                params.add(String.valueOf(Long.parseLong((String) opts.get(SelectOptions.TIME))));
            }
            else query.add("`publish_date` < '" + Helper.sqlTimestamp.format(new Date(Long.parseLong((String) opts.get(SelectOptions.TIME)))) + "'");
        }
        if(opts.containsKey(SelectOptions.SELLER)) {
            String seller = (String) opts.get(SelectOptions.SELLER);
            // The value is bound twice, matching either the UUID or the name. Because "like" is
            // used, % and _ in the value act as wildcards.
            query.add("(`seller` like ? or `seller_name` like ?)");
            params.add(seller);
            params.add(seller);
        }
        if(opts.containsKey(SelectOptions.BUYER)) {
            String buyer = (String) opts.get(SelectOptions.BUYER);
            query.add("(`buyer` like ? or `buyer_name` like ?)");
            params.add(buyer);
            params.add(buyer);
        }
        return query;
    }

    private static void bindParams(PreparedStatement stmt, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) stmt.setString(i + 1, params.get(i));
    }

    private static String queryString(String query) {
        return query.replace("%table%", ConfigManager.getString("database.tables.catalog"));
    }

    /**
     * ALL and HISTORY take no value. The others read their value as a String.
     */
    public enum SelectOptions {

        ALL(false),
        HISTORY(false),
        TIME(true),
        SELLER(true),
        BUYER(true);

        protected boolean needArgs;

        SelectOptions(boolean needArgs) {
            this.needArgs = needArgs;
        }
    }
}
