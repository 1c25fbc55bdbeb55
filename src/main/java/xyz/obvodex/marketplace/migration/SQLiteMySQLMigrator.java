/*
 * Exports the current catalog table as a MySQL script named migration.sql in the data folder, and
 * only when the configured database type is sqlite. The script wraps four parts in one
 * transaction: DatabaseManager's MySQL create statement, a charset conversion, one multi-row
 * INSERT and an auto-increment reset. Column names and types are taken from the result set
 * metadata, and each value is written as a literal chosen by its JDBC type.
 */
package xyz.obvodex.marketplace.migration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Helper;

public class SQLiteMySQLMigrator extends Migrator {
  @Override
  public boolean migrate(CommandSender sender) {
    // Any other database type gets a message to the sender and a false result, and no file is
    // written.
    if (ConfigManager.getString("database.type").equals("sqlite")) {
      File migrationFile = new File(MarketPlace.getInstance().getDataFolder(), "migration.sql");

      try (PreparedStatement statement = DatabaseManager.getPreparedStatement(
          "select * from " + ConfigManager.getString("database.tables.catalog"))) {
        ResultSet results = statement.executeQuery();

        if (!migrationFile.exists()) {
          migrationFile.createNewFile();
        }

        // FileOutputStream truncates an existing file, so each run replaces the previous script.
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(migrationFile),
            Charset.forName("UTF-8").newEncoder());
        writer.write("SET AUTOCOMMIT = 0;\n");
        writer.write("START TRANSACTION;\n");
        writer.write(DatabaseManager.getInstance().getMySQLCatalogStatement() + ";\n");

        // Column names are read once from the metadata and reused for the INSERT header.
        List<String> columnNames = new ArrayList<>();
        ResultSetMetaData metaData = results.getMetaData();

        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columnNames.add(metaData.getColumnName(i));
        }

        writer.write("ALTER TABLE `" + ConfigManager.getString("database.tables.catalog")
            + "` CONVERT TO CHARACTER SET utf8 COLLATE utf8_general_ci;\n");

        // Every row lands in one multi-row VALUES list; the flag puts the INSERT before the first
        // row and a comma before every other, so an empty catalog writes no INSERT.
        boolean firstRow = true;
        // highestId tracks the largest id so the final ALTER can continue numbering; an empty
        // catalog leaves it at 0.
        int highestId = 0;

        while (results.next()) {
          if (!firstRow) {
            writer.write(",\n");
          } else {
            writer.write("INSERT INTO `" + ConfigManager.getString("database.tables.catalog") + "` ("
                + columnNames.stream().map(column -> "`" + column + "`").collect(Collectors.joining(", ")) + ") VALUES\n");
          }

          firstRow = false;

          writer.write("(");

          int columns = metaData.getColumnCount();

          // Get highest catalog ID
          highestId = Math.max(results.getInt("id"), highestId);

          for (int i = 1; i <= columns; ++i) {
            String columnName = metaData.getColumnName(i);

            Object obj = results.getObject(columnName);
            if (obj == null) {
              writer.write("NULL");
            } else if (columnName.equals("item_bin_nbt")) {
              // item_bin_nbt is handled before the type switch, so it is always written as a hex
              // literal whatever type the metadata reports.
              writer.write("0x" + Helper.bytesToHex(results.getBytes(columnName)));
            } else {
              switch (metaData.getColumnType(i)) {
                // The escaping turns O'Neil into 'O''Neil' and a\b into 'a\\b'.
                case Types.VARCHAR:{
                  // Escape backslashes and quotes so the value stays inside the SQL string literal
                  writer.write("'" + results.getString(columnName).replace("\\", "\\\\").replace("'", "''") + "'");
                  break;
                }
                case Types.TIMESTAMP:{
                  // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form, which is written as a
                  // quoted literal.
                  writer.write("'" + results.getTimestamp(columnName).toString() + "'");
                  break;
                }
                case Types.BLOB: {
                  writer.write("0x" + Helper.bytesToHex(results.getBytes(columnName)));
                  break;
                }
                // Numbers and other values are written unquoted through toString.
                default:{
                  writer.write(obj.toString());
                }
              }
            }

            if (i < columns) {
              writer.write(", ");
            }
          }

          writer.write(")");
        }

        // The terminating semicolon is written only when an INSERT was actually opened.
        if (!firstRow) {
          writer.write(";\n");
        }

        // Restores id as an auto-increment column that starts after the exported rows; for
        // example, a highest id of 57 gives auto_increment=58.
        writer.write("ALTER TABLE `" + ConfigManager.getString("database.tables.catalog")
            + "` MODIFY `id` int(11) not null auto_increment, auto_increment=" + (highestId + 1) + ";\n");
        writer.write("COMMIT;");
        writer.close();
      } catch (Exception e) {
        e.printStackTrace();
        Helper.sendMessage(sender, "&cAn error ocurred, please check console for error logs");
      }

      // Returns true whenever the type check passed, including after an error, which is reported
      // only through the message to the sender.
      return true;
    } else {
      Helper.sendMessage(sender, "&cDatabase type needs to be set to SQLite");
      return false;
    }
  }
}
