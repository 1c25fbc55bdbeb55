package xyz.obvodex.marketplace.api;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import lombok.SneakyThrows;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.limits.NotSupportedInThisMethodException;
import xyz.obvodex.marketplace.limits.PermissionLimits;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

/**
 * Slot limits come from online player permissions or from a database table, chosen per call by the
 * "limits.mode" setting.
 */
public class LimitsManager {

    /**
     * Gets the maximum amount of slots of a player
     * @param nameOrUuid name or uuid of the player
     * @return the player's maximum amount of slots
     * @throws NotSupportedInThisMethodException if the player is not online and permissions limits system is used
     */
    @SneakyThrows
    public static int getPlayerSlots(String nameOrUuid) throws NotSupportedInThisMethodException {
        if(ConfigManager.getString("limits.mode").equalsIgnoreCase("permissions")) {
            Player player;
            // A string that splits into five dash-separated parts is read as a UUID; anything else
            // is looked up as an online player name.
            if(nameOrUuid.split("-").length == 5)
                player = Bukkit.getPlayer(UUID.fromString(nameOrUuid));
            else
                player = Bukkit.getPlayer(nameOrUuid);
            if (player == null)
                throw new NotSupportedInThisMethodException("Permissions-based limits don't support offline players!");
            return PermissionLimits.getPlayerSlots(player);
        }
        else {
            // Both placeholders get the same argument, so it matches either the uuid or the name
            // column, and only the first row returned is used.
            try (PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("select `limit` from `" + ConfigManager.getString("database.tables.limit") + "` where `uuid` = ? or `name`=?;")) {
                preparedStatement.setString(1, nameOrUuid);
                preparedStatement.setString(2, nameOrUuid);
                ResultSet res = preparedStatement.executeQuery();
                if(res.next())
                    return res.getInt("limit");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when no row matches or the query throws, so a database failure yields the
            // configured default instead of an error.
            return ConfigManager.getInt("limits.default");
        }
    }

    /**
     * Modifies the number of slots of a player
     * @param player the player instance
     * @param slots the new number of slots for a player
     * @throws NotSupportedInThisMethodException if permissions-based limits system is used
     */
    @SneakyThrows
    public static void setPlayerSlots(Player player, int slots) throws NotSupportedInThisMethodException {
        if(ConfigManager.getString("limits.mode").equalsIgnoreCase("permissions"))
            throw new NotSupportedInThisMethodException("You can't modify permissions on permissions-based system");
        // Upsert keyed on the table's unique key, in MySQL's or SQLite's syntax: an existing row gets
        // both its name and limit overwritten, which keeps the stored name in step with the
        // player's current one.
        try(PreparedStatement preparedStatement = DatabaseManager.getPreparedStatement("insert into `" + ConfigManager.getString("database.tables.limit") + "` (`uuid`, `name`, `limit`) values (?, ?, ?) " + (DatabaseManager.getInstance().isMySQL() ? "on duplicate key update" : "on conflict(`uuid`) do update set") + " `name` = ?, `limit` = ?")) {
            preparedStatement.setString(1, player.getUniqueId().toString());
            preparedStatement.setString(2, player.getName());
            preparedStatement.setInt(3, slots);
            preparedStatement.setString(4, player.getName());
            preparedStatement.setInt(5, slots);
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            // The caller must not report a limit that was not saved.
            throw e;
        }
    }

    /**
     * Returns the number of listings a player has on sale
     * @param nameOrUuid name or uuid of a player
     * @return the number of listings on sale
     */
    public static int getListings(String nameOrUuid) {
        MarketPlaceQuery marketPlaceQuery = new MarketPlaceQuery().onlyOnSale();
        // The UUID check here goes through Helper.isAnUUID, not the dash count used in
        // getPlayerSlots.
        if(Helper.isAnUUID(nameOrUuid))
            marketPlaceQuery.likeSellerUUID(UUID.fromString(nameOrUuid));
        else
            marketPlaceQuery.likeSellerName(nameOrUuid);
        return marketPlaceQuery.getItemSize();
    }

}
