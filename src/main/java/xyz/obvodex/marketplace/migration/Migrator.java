/*
 * Subclasses implement migrate, find their input through getFile and pass what they collect to
 * save. save switches off auto-commit on the shared DatabaseManager connection, then binds each
 * item to one reused fourteen-column insert into the catalog table named in config. It commits
 * after every item, and auto-commit is switched back on in all cases.
 */
package xyz.obvodex.marketplace.migration;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.bukkit.command.CommandSender;

import lombok.SneakyThrows;
import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Serialization;

/**
 * Base class for migrators; locates the migration database file and saves
 * migrated items into the catalog.
 */
public abstract class Migrator {
  /**
   * getFile appends this name to the plugin data folder path; a subclass can override it to read a
   * different file.
   */
  public String getFileName() {
    return "migrate.db";
  }

  @SneakyThrows
  public File getFile() {
    String dbFile = MarketPlace.getInstance().getDataFolder().getAbsolutePath() + "/" + getFileName();
    File file = new File(dbFile);

    if (!file.exists()) {
      throw new FileNotFoundException("Can't found " + dbFile);
    }

    return file;
  }

  /**
   * Method to save a set of MarketItems into the database during migration.
   * 
   * @param items                 List of MarketItems
   */
  @SneakyThrows
  public void save(List<MarketItem> items) {
    // Parameters 1 to 14 follow the column list order. Every index is bound on each iteration,
    // some of them to NULL, so no value carries over from the previous item even though 13 and 14
    // are set before 7.
    try (PreparedStatement statement = DatabaseManager.getPreparedStatement(
        "insert into " + ConfigManager.getString("database.tables.catalog")
            + " (`seller`, `seller_name`, `item_type`, `item_amount`, `item_durability`, `item_bin_nbt`, `price`, `publish_date`, `buyer`, `buyer_name`, `buy_date`, `cancelled`, `item_name`, `item_lore`) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      DatabaseManager.getConnection().setAutoCommit(false);

      for (MarketItem marketItem : items) {
        statement.setString(1, marketItem.getSellerUniqueId().toString());
        statement.setString(2, marketItem.getSellerName());
        statement.setString(3, marketItem.getItemStack().getType().toString());
        statement.setInt(4, marketItem.getItemStack().getAmount());
        statement.setInt(5, marketItem.getItemStack().getDurability());

        // When the compressed NBT comes back null, the blob column is stored as NULL instead.
        byte[] itemBytes = Serialization.getItemCompressedNBT(marketItem.getItemStack());
        if (itemBytes == null) {
          statement.setNull(6, Types.BLOB);
        } else {
          statement.setBytes(6, itemBytes);
        }

        if (marketItem.getItemStack().hasItemMeta() && marketItem.getItemStack().getItemMeta().hasDisplayName()) {
          statement.setString(13, marketItem.getItemStack().getItemMeta().getDisplayName());
        } else {
          statement.setNull(13, Types.VARCHAR);
        }

        if (marketItem.getItemStack().hasItemMeta() && marketItem.getItemStack().getItemMeta().hasLore()) {
          // The lore list is packed into one string by Serialization.encodeLore so it fits a
          // single VARCHAR column.
          statement.setString(14, Serialization.encodeLore(marketItem.getItemStack().getItemMeta().getLore()));
        } else {
          statement.setNull(14, Types.VARCHAR);
        }

        statement.setDouble(7, marketItem.getPrice());
        statement.setTimestamp(8, new Timestamp(marketItem.getPublishTimestamp()));

        if (marketItem.getBuyerUniqueId() != null) {
          statement.setString(9, marketItem.getBuyerUniqueId().toString());
        } else {
          statement.setNull(9, Types.VARCHAR);
        }

        if (marketItem.getBuyerName() != null) {
          statement.setString(10, marketItem.getBuyerName());
        } else {
          statement.setNull(10, Types.VARCHAR);
        }

        // A purchase timestamp of 0 is stored as NULL rather than as the epoch instant.
        if (marketItem.getPurchaseTimestamp() != 0) {
          statement.setTimestamp(11, new Timestamp(marketItem.getPurchaseTimestamp()));
        } else {
          statement.setNull(11, Types.TIMESTAMP);
        }

        statement.setBoolean(12, marketItem.isCancelled());

        statement.executeUpdate();
        // The commit happens per item, so every row inserted before a failure stays saved; the
        // rollback below only discards the failing item's uncommitted insert.
        DatabaseManager.getConnection().commit();
      }
    } catch (Exception e) {
      if (DatabaseManager.getConnection() != null) {
        try {
          System.out.println("Transaction failed, rollbacking!");
          DatabaseManager.getConnection().rollback();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      e.printStackTrace();
      // The caller reports the migration as failed.
      throw e;
    } finally {
      // Set auto commit to true again
      DatabaseManager.getConnection().setAutoCommit(true);
    }
  }

  /**
   * Runs one migration and reports progress to sender; the boolean tells the caller whether it
   * succeeded.
   */
  public abstract boolean migrate(CommandSender sender);
}
