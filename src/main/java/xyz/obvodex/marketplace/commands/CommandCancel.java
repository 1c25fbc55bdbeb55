/*
 * Operator-only subcommand. With --all, it marks every open listing as cancelled in one SQL update
 * on the configured catalog table; with no argument, it lists that option.
 */
package xyz.obvodex.marketplace.commands;

import java.sql.PreparedStatement;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Helper;

public class CommandCancel extends ISubCommand {
    @Override
    public boolean onCommand(String[] args) {
        if(!sender.isOp()) {
            Helper.sendMessage(sender, "This command is only for op's");

            return true;
        }

        if(args.length == 0) {
            Helper.sendMessage(sender, "options:");
            Helper.sendMessage(sender, "--all");
        }
        else if(args[0].equalsIgnoreCase("--all")) {
            // Open listings are rows that are not bought, not claimed and not yet cancelled.
            // Try-with-resources closes the statement even when the update throws.
            try(PreparedStatement statement = DatabaseManager.getPreparedStatement(
                    "update `" + ConfigManager.getString("database.tables.catalog") + "` set `cancelled` = 1 where `buy_date` is null and `claimed`=0 and `cancelled`=0")) {
                statement.executeUpdate();
            } catch (Exception e) {
                Helper.sendMessage(sender, "Something gone wrong while handling this command, please check the console");
                e.printStackTrace();
            }
        }

        // An unrecognised option does nothing and still returns true, so no help is printed.
        return true;
    }

    @Override
    public String getName() {
        return "cancel";
    }
}
