/*
 * Converts the rows of a SQLite file into MarketItem objects and passes them to the base class
 * save in one batch. migrate opens the file from getFile and reads three tables in turn: listings,
 * sold history and mail. For each row it resolves the item id and the player names through two
 * per-run caches, so a repeated id or name is looked up only once. Each cached stack is cloned
 * before the row's amount is applied, so the cached copy keeps its stored amount. The connection
 * is closed on both the success and the failure path.
 */
package xyz.obvodex.marketplace.migration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import lombok.SneakyThrows;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.database.internal.SQLite;
import xyz.obvodex.marketplace.util.Helper;

public class GlobalMarketMigrator extends Migrator {
  @SneakyThrows
  public ItemStack getItemStack(SQLite db, int id, HashMap<Integer, ItemStack> itemStackCache) {
    if (itemStackCache.containsKey(id)) {
      return itemStackCache.get(id);
    } else {
      try (PreparedStatement preparedStatement = db.getPreparedStatement("select * from `items` where `id`=" + id)) {
        ResultSet results = preparedStatement.executeQuery();

        if (results.next()) {
          String yamlString = results.getString("item");
          YamlConfiguration temp = new YamlConfiguration();
          temp.loadFromString(yamlString);

          ItemStack item = temp.getItemStack("item");
          itemStackCache.put(id, item);

          return item;
        } else {
          throw new Exception("Can't found an item in the database with id " + id);
        }
      } catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Memoizes Bukkit's offline-player lookup by name, so a seller or buyer who appears in several
   * rows is resolved once. All three passes of migrate share this one map.
   */
  public UUID getUUIDFromName(String name, HashMap<String, UUID> uuidCache) {
    if (uuidCache.containsKey(name)) {
      return uuidCache.get(name);
    } else {
      UUID uuid = Bukkit.getOfflinePlayer(name).getUniqueId();
      uuidCache.put(name, uuid);

      return uuid;
    }
  }

  /**
   * Returns true after all three passes and the save complete. If any step throws it returns
   * false, and the stack trace goes to the console rather than to the sender.
   */
  @Override
  public boolean migrate(CommandSender sender) {
    SQLite sqlite = null;
    try {
      sqlite = new SQLite(getFile());
      sqlite.openConnection();

      List<MarketItem> marketItems = new ArrayList<>();
      HashMap<String, UUID> uuidCache = new HashMap<>();
      HashMap<Integer, ItemStack> itemStackCache = new HashMap<>();

      if (sender != null) {
        Helper.sendMessage(sender, "&aReading listings...");
      }
      // Listings pass: each row becomes an active entry carrying its price, publish time, seller
      // and the row's amount.
      ResultSet listingsQuery = sqlite.query("select * from `listings`");
      if (listingsQuery != null) {
        // Get query size
        int querySize = sqlite.query("select count(*) from `listings`").getInt("count(*)");
        Helper.sendMessage(sender, "We have " + querySize + " elements!");

        int i = 0;

        while (listingsQuery.next()) {
          i++;
          // Sends progress at about every tenth of the rows. With 250 rows the step is
          // floor(250/10)=25, so lines go out at i=25, 50 … 250, and the last shows
          // ceil(250/250*100)=100%. With fewer than ten rows the step is 0.0, i % 0.0 is NaN, and
          // no progress line is sent.
          if ((i % Math.floor(querySize / 10)) == 0) {
            Helper.sendMessage(sender, i + "/" + querySize + " (" + (Math.ceil(((double) i / (double) querySize) * 100)) + "%)");
          }

          ItemStack item = getItemStack(sqlite, listingsQuery.getInt("item"), itemStackCache);

          MarketItem marketItem = new MarketItem();
          marketItem.setPrice(listingsQuery.getDouble("price"));
          marketItem.setPublishTimestamp(listingsQuery.getLong("time"));

          // The clone keeps setAmount from changing the stack held in itemStackCache, which later
          // rows with the same item id reuse.
          ItemStack clonedItem = item.clone();
          clonedItem.setAmount(listingsQuery.getInt("amount"));

          marketItem.setItemStack(clonedItem);

          String sellerName = listingsQuery.getString("seller");
          marketItem.setSellerUniqueId(getUUIDFromName(sellerName, uuidCache));
          marketItem.setSellerName(sellerName);

          marketItems.add(marketItem);
        }
      }

      if (sender != null) {
        Helper.sendMessage(sender, "&aReading history...");
      }
      // History pass: only listing_sold rows are read. The single time column fills both the
      // publish and purchase timestamps, player is taken as the seller and who as the buyer.
      ResultSet sellQuery = sqlite.query("select * from `history` where `action`=\"listing_sold\"");
      if (sellQuery != null) {
        // Get query size
        int querySize = sqlite.query("select count(*) from `history` where `action`=\"listing_sold\"").getInt("count(*)");
        Helper.sendMessage(sender, "We have " + querySize + " elements!");

        int i = 0;

        while (sellQuery.next()) {
          i++;
          if ((i % Math.floor(querySize / 10)) == 0) {
            Helper.sendMessage(sender, i + "/" + querySize + " (" + (Math.ceil(((double) i / (double) querySize) * 100)) + "%)");
          }

          ItemStack item = getItemStack(sqlite, sellQuery.getInt("item"), itemStackCache);

          MarketItem marketItem = new MarketItem();
          marketItem.setPrice(sellQuery.getDouble("price"));

          ItemStack clonedItem = item.clone();
          clonedItem.setAmount(sellQuery.getInt("amount"));

          marketItem.setItemStack(clonedItem);

          marketItem.setPublishTimestamp(sellQuery.getLong("time"));
          marketItem.setPurchaseTimestamp(marketItem.getPublishTimestamp());

          marketItem.setSellerName(sellQuery.getString("player"));
          marketItem.setSellerUniqueId(getUUIDFromName(marketItem.getSellerName(), uuidCache));

          marketItem.setBuyerName(sellQuery.getString("who"));
          marketItem.setBuyerUniqueId(getUUIDFromName(marketItem.getBuyerName(), uuidCache));

          marketItem.setPurchasedCache(true);

          marketItems.add(marketItem);
        }
      }

      if (sender != null) {
        Helper.sendMessage(sender, "&aReading mail...");
      }
      // Mail pass: each row becomes a cancelled entry with price 0 for its owner. Because no time
      // column is read, it is stamped with the current time.
      ResultSet mailQuery = sqlite.query("select * from `mail`");
      if (mailQuery != null) {
        // Get query size
        int querySize = sqlite.query("select count(*) from `mail`").getInt("count(*)");
        Helper.sendMessage(sender, "We have " + querySize + " elements!");

        int i = 0;

        while (mailQuery.next()) {
          i++;
          if ((i % Math.floor(querySize / 10)) == 0) {
            Helper.sendMessage(sender, i + "/" + querySize + " (" + (Math.ceil(((double) i / (double) querySize) * 100)) + "%)");
          }

          ItemStack item = getItemStack(sqlite, mailQuery.getInt("item"), itemStackCache);

          MarketItem marketItem = new MarketItem();

          ItemStack clonedItem = item.clone();
          clonedItem.setAmount(mailQuery.getInt("amount"));

          marketItem.setItemStack(clonedItem);

          marketItem.setSellerName(mailQuery.getString("owner"));
          marketItem.setSellerUniqueId(getUUIDFromName(marketItem.getSellerName(), uuidCache));

          marketItem.setPublishTimestamp(System.currentTimeMillis());

          marketItem.setPrice(0);
          marketItem.setCancelledCache(true);

          marketItems.add(marketItem);
        }
      }

      if (sender != null) {
        Helper.sendMessage(sender, "&aSaving " + marketItems.size() + " entries, please don't shutdown the server...");
      }

      // An empty result skips save, so no insert is prepared, but the migration still counts as
      // successful.
      if (!marketItems.isEmpty()) {
        save(marketItems);
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();

      return false;
    } finally {
      // Closing the connection also closes the result sets read from it.
      try {
        if (sqlite != null) sqlite.closeConnection();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
