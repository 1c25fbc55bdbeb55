/*
 * On each player join, an async task tells the player how many of their listings were bought but
 * not yet claimed. It then writes the player's current name into rows keyed by their UUID in the
 * catalog table and, when the web market is enabled, into its table too.
 */
package xyz.obvodex.marketplace;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.webmarket.WebMarket;

public class JoinListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Runs off the main thread because the count and both updates are blocking database calls.
        Bukkit.getScheduler().runTaskAsynchronously(MarketPlace.getInstance(), () -> {
            int itemSize = new MarketPlaceQuery()
                    .onlyUnclaimed().onlyBuyed()
                    .likeSellerUUID(event.getPlayer().getUniqueId())
                    .getItemSize();

            if(itemSize > 0) {
                // With three such listings the replacement passed is "{listings}:3".
                Helper.sendMessage(event.getPlayer(), ConfigManager.getStringReplaced("purchase.notificationJoin", "{listings}:"+itemSize));
            }
            // Keeps buyer_name current after a rename; a failure here is only printed, and the web
            // market update still runs.
            try(var statement = DatabaseManager.getPreparedStatement("update `"+ConfigManager.getString("database.tables.catalog")+"` set `buyer_name`=? where `buyer`=?")) {
                statement.setString(1, event.getPlayer().getName());
                statement.setString(2, event.getPlayer().getUniqueId().toString());
                statement.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(WebMarket.isEnabled()) {
                try(var statement = DatabaseManager.getPreparedStatement("update `"+ WebMarket.getTableName()+"` set `name`=? where `uuid`=?")) {
                    statement.setString(1, event.getPlayer().getName());
                    statement.setString(2, event.getPlayer().getUniqueId().toString());
                    statement.executeUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
