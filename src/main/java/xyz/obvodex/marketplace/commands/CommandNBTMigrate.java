/*
 * Moves catalog listings from a text SNBT column (item_nbt) to a compressed binary column
 * (item_bin_nbt), plus separate item_name and item_lore columns, over repeated runs of one admin
 * command. The first run only asks for a backup and sets confirm. The second run sets doing and
 * converts every row on an async task. Once done is set, the next run drops item_nbt and turns on
 * DatabaseManager.usingBinaryNBT. The three static flags carry this progress between calls and are
 * shared by every sender, so one sender's confirmation counts for all.
 */
package xyz.obvodex.marketplace.commands;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.util.Serialization;

public class CommandNBTMigrate extends ISubCommand implements AdminCommand {

    /**
     * Set by the first run, so the next run starts the conversion. It is reset to false when
     * counting or converting fails, so a retry asks for confirmation again.
     */
    public static boolean confirm = false;
    /**
     * True while a conversion task is running, so a second start is refused until a failure clears
     * it.
     */
    public static boolean doing = false;
    /**
     * Set after every row converts without error, or when no row holds SNBT, so the next run takes
     * the drop-column branch.
     */
    public static boolean done = false;

    @Override
    public boolean onCommand(String[] args) {
        // Once binary NBT is in use there is nothing left to migrate, so every later run stops
        // here.
        if(DatabaseManager.usingBinaryNBT){
            Helper.sendMessage(sender, "Looks that you are already using BinaryNBT");
            return true;
        }
        if(done) {
            Helper.sendMessage(sender, "Please wait...");

            // For SQLite the table is rebuilt without item_nbt, in place of the single drop column
            // statement sent to other databases.
            if(ConfigManager.getString("database.type").equalsIgnoreCase("sqlite")){
                List<String> columns = new ArrayList<>();
                // A query with limit 0 returns no rows but still carries the column metadata,
                // which gives the current column list.
                try (PreparedStatement stmt = DatabaseManager.getPreparedStatement("select * from " + ConfigManager.getString("database.tables.catalog") + " limit 0")) {
                    ResultSet resultSet = stmt.executeQuery();
                    for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                        columns.add(resultSet.getMetaData().getColumnName(i));
                    }
                    // item_nbt is left out of the copied column list, so the rebuilt table ends up
                    // without it.
                    if (columns.contains("item_nbt")) {
                        columns.remove("item_nbt");
                    }
                    String columnsStr = String.join(",", columns);
                    String catalogTable = ConfigManager.getString("database.tables.catalog");
                    // The copy goes ahead only when createSQLiteCatalog reports success. The three
                    // statements are chained with &&, so a failed copy skips the drop and a failed
                    // drop skips the rename, which leaves the original table in place.
                    if(DatabaseManager.getInstance().createSQLiteCatalog("temporal_catalog")){
                        if(
                                DatabaseManager.getInstance().database.update("insert into `temporal_catalog`(" + columnsStr + ") select " + columnsStr + " from " + catalogTable + ";") &&
                                DatabaseManager.getInstance().database.update("drop table " + catalogTable + ";") &&
                                DatabaseManager.getInstance().database.update("alter table temporal_catalog rename to " + catalogTable + ";")
                        ){
                            // The flag is set before setupLatestItems runs, and it also makes the
                            // first check of this method end every later run.
                            DatabaseManager.usingBinaryNBT = true;
                            MarketPlace.getInstance().setupLatestItems();
                            Helper.sendMessage(sender, "&aDone! you are ready to use MarketPlace again!");
                        }else{
                            Helper.sendMessage(sender, "&cAn error ocurred, please check the console");
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    Helper.sendMessage(sender, "&cAn error ocurred, please check the console");
                }
            }else{
                if(DatabaseManager.getInstance().database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` drop column `item_nbt`")) {
                    DatabaseManager.usingBinaryNBT = true;
                    MarketPlace.getInstance().setupLatestItems();
                    Helper.sendMessage(sender, "&aDone! you are ready to use MarketPlace again!");
                }else{
                    Helper.sendMessage(sender, "&cAn error ocurred, please check the console");
                }
            }
            return true;
        }


        if(!confirm){
            Helper.sendMessage(sender, "Before doing this, make sure you have a backup. If you already have please use the command again to confirm.");
            confirm = true;
            return true;
        }else{
            if(doing){
                Helper.sendMessage(sender, "&cAlready migrating!");
                return true;
            }else{
                doing = true;
                Helper.sendMessage(sender, "Starting the migration, please wait...");
            }
        }

        // Everything from here runs off the calling thread, so onCommand returns at once and the
        // messages arrive as the work goes on.
        Helper.async(() -> {

            // If reading the column list fails, the list stays empty and an add column statement
            // is sent for each of the three columns below.
            List<String> columns = new ArrayList<>();
            try (PreparedStatement stmt = DatabaseManager.getPreparedStatement("select * from " + ConfigManager.getString("database.tables.catalog") + " limit 0")) {
                ResultSet resultSet = stmt.executeQuery();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    columns.add(resultSet.getMetaData().getColumnName(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Creating item_bin_nbt column
            if(!columns.contains("item_bin_nbt")) {
                // The binary column type is blob on SQLite and mediumblob otherwise, and each
                // added column defaults to null. A failed add clears doing but keeps confirm, so
                // the next run starts the task again without a new warning.
                if (!DatabaseManager.getInstance().database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` add column `item_bin_nbt` " + (ConfigManager.getString("database.type").equalsIgnoreCase("sqlite") ? "blob" : "mediumblob") + " default null")) {
                    Helper.sendMessage(sender, "&cError creating item_bin_nbt column");
                    doing = false;
                    return;
                }
            }

            // Name column
            if(!columns.contains("item_name")) {
                if (!DatabaseManager.getInstance().database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` add column `item_name` text default null")) {
                    Helper.sendMessage(sender, "&cError creating item_name column");
                    doing = false;
                    return;
                }
            }

            // Lore column
            if(!columns.contains("item_lore")) {
                if (!DatabaseManager.getInstance().database.update("alter table `" + ConfigManager.getString("database.tables.catalog") + "` add column `item_lore` text default null")) {
                    Helper.sendMessage(sender, "&cError creating item_lore column");
                    doing = false;
                    return;
                }
            }

            boolean failed = false;

            int total = 0;
            // Get rows count
            try (PreparedStatement stmt = DatabaseManager.getPreparedStatement("select count(*) from " + ConfigManager.getString("database.tables.catalog") + " where `item_nbt` is not null")) {
                ResultSet resultSet = stmt.executeQuery();
                resultSet.next();
                // The count is read by its column label count(*). Only rows whose item_nbt is not
                // null are counted, and only those are converted later.
                total = resultSet.getInt("count(*)");
            } catch (Exception e) {
                Helper.sendMessage(sender, "&cAn error occurred while migrating, please check the console (while counting)");
                e.printStackTrace();
                confirm = false;
                doing = false;
                return;
            }
            Helper.sendMessage(sender, "Counted " + total + " rows with nbt data");


            if (total > 0) {
                try {
                    try (PreparedStatement stmt = DatabaseManager.getPreparedStatement("select `id`, `item_nbt`, `item_type`, `item_durability`, `item_amount` from " + ConfigManager.getString("database.tables.catalog") + " where `item_nbt` is not null")) {
                        ResultSet resultSet = stmt.executeQuery();
                        int current = 0;
                        double lastPercent = 0;
                        while (resultSet.next()) {
                            int id = resultSet.getInt("id");
                            String nbt = resultSet.getString("item_nbt");

                            // The item is rebuilt from type, amount, durability and SNBT, so its
                            // meta can be compared with the parsed tag and its name and lore
                            // copied out.
                            Serialization.SerializationItem serializedItem = new Serialization.SerializationItem()
                                    .setType(resultSet.getString("item_type"))
                                    .setAmount(resultSet.getInt("item_amount"))
                                    .setDurability((short) resultSet.getInt("item_durability"))
                                    .setNBT(nbt);


                            // Check if nbt deserialize without any error
                            Object nbtObject = Serialization.SNBTtoCompound(nbt);
                            // A row that fails to parse, compress, match or update sets failed and
                            // breaks out of the loop. Later rows stay unconverted, and rows
                            // already written keep their new values.
                            if (nbtObject == null) {
                                Helper.sendMessage(sender, "&c[Listing " + id + "] Error getting the NBTTagCompound, please check console and report");
                                failed = true;
                                break;
                            }

                            // Check if the nbt compresses without any error
                            byte[] compressed = Serialization.getCompressedNBT(nbtObject);
                            if (compressed == null) {
                                failed = true;
                                Helper.sendMessage(sender, "&c[Listing " + id + "] Error getting the CompressedNBT, please check console and report");
                                break;
                            }


                            ItemStack item = Serialization.deserialization(serializedItem);

                            // With no arguments, the rebuilt item must be isSimilar to a copy
                            // carrying the parsed tag. Passing any argument skips this check.
                            if(args.length == 0){
                                // Making sure item match
                                if (!item.isSimilar(Serialization.setTag(item, nbtObject))) {
                                    failed = true;
                                    Helper.sendMessage(sender, "&c[Listing " + id + "] Items didn't match (this could be just a bug) you either report this issue or use '/mp merge-nbt unsafe' if you don't care.");
                                    break;
                                }
                            }


                            String itemName = null;
                            String itemLore = null;

                            // Name and lore are stored only when the meta has them; otherwise
                            // those columns are set to SQL null. Lore goes through
                            // Serialization.encodeLore into a single text value.
                            if(item.hasItemMeta()){
                                if(item.getItemMeta().hasDisplayName()) itemName = item.getItemMeta().getDisplayName();
                                if(item.getItemMeta().hasLore()) itemLore = Serialization.encodeLore(item.getItemMeta().getLore());
                            }


                            // If a single row update throws, the migration stops as failed, like
                            // the checks above.
                            try (PreparedStatement listingsUpdate = DatabaseManager.getPreparedStatement("update " + ConfigManager.getString("database.tables.catalog") + " set `item_bin_nbt` = ?, `item_name` = ?, `item_lore` = ? where `id` = ?")) {
                                listingsUpdate.setBytes(1, compressed);
                                if(itemName != null) listingsUpdate.setString(2, itemName);
                                else listingsUpdate.setNull(2, Types.VARCHAR);
                                if(itemLore != null) listingsUpdate.setString(3, itemLore);
                                else listingsUpdate.setNull(3, Types.VARCHAR);
                                listingsUpdate.setInt(4, id);
                                listingsUpdate.executeUpdate();
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                                Helper.sendMessage(sender, "&c[Listing " + id + "] Error updating the row, please check console and report");
                                break;
                            }

                            current++;
                            // Progress is printed each time the percent crosses a multiple of 10,
                            // which shows as the remainder mod 10 dropping below the previous one.
                            // With total 4: 25% leaves remainder 5, 50% leaves 0 and prints, 75%
                            // leaves 5, and 100% leaves 0 and prints. Because lastPercent starts
                            // at 0, the first row never prints.
                            double percent = (((double) current / total) * 100);
                            double remainder = percent % 10;
                            if (lastPercent > remainder) {
                                Helper.sendMessage(sender, "Migration at &6" + Math.floor(percent) + "% " + "(" + current + "/" + total + ")");
                            }
                            lastPercent = remainder;

                        }
                        // On failure both flags are cleared, so the whole confirm-and-start cycle
                        // must be repeated. Rows already converted are written again next time,
                        // since the select still picks every row whose item_nbt is not null.
                        if (failed) {
                            doing = false;
                            confirm = false;
                        } else {
                            done = true;
                            Helper.sendMessage(sender, "Migration done but MarketPlace is still closed so you can check everything's correct.");
                            Helper.sendMessage(sender, "To continue, please use '/mp migrate-nbt' again, so we can delete the old SNBT and the MarketPlace opens again.");
                        }

                    }
                } catch (Exception e) {
                    confirm = false;
                    doing = false;
                    Helper.sendMessage(sender, "&cAn error occurred while migrating, please check the console");
                    e.printStackTrace();
                }
            }else{
                // With nothing to convert, the task sets done and calls onCommand again on this
                // same async thread, which goes straight into the drop-column branch.
                Helper.sendMessage(sender, "Well... there are no nbts, just wait a second!");
                done = true;
                onCommand(args);
            }

        });

        return true;
    }

    @Override
    public String getName() {
        return "migrate-nbt";
    }

    @Override
    public String getDescription() {
        return "Migrate from SNBT to NBT";
    }
}
