/*
 * Starts a data migration chosen by the first argument, globalmarket or sqlite_mysql, matched
 * case-insensitively. No argument or any other name prints the list of migrators. The chosen
 * Migrator runs through Helper.async, and its success flag is reported back through Helper.sync.
 */
package xyz.obvodex.marketplace.commands;

import xyz.obvodex.marketplace.migration.GlobalMarketMigrator;
import xyz.obvodex.marketplace.migration.Migrator;
import xyz.obvodex.marketplace.migration.SQLiteMySQLMigrator;
import xyz.obvodex.marketplace.util.Helper;

public class CommandMigrate extends ISubCommand {
    @Override
    public boolean onCommand(String[] args) {
        if(args.length > 0) {
            Migrator migrator = null;

            switch (args[0].toLowerCase()) {
                case "globalmarket" : {
                    migrator = new GlobalMarketMigrator();
                    break;
                }
                case "sqlite_mysql" : {
                    migrator = new SQLiteMySQLMigrator();
                    break;
                }
                // The default branch leaves migrator null, so nothing starts after the list is
                // shown.
                default: {
                    listMigrators();
                }
            }

            if(migrator != null) {
                sendMessage(sender, "&6Starting migration, please wait");

                // The lambda needs an effectively final variable, and migrator is reassigned in
                // the switch, so it is copied here.
                final Migrator finalMigrator = migrator;
                Helper.async(() -> {
                    boolean finished = finalMigrator.migrate(sender);
                    Helper.sync(() -> sendMessage(sender, finished ? "&6Migration finished successfully" : "&4An error ocurred while migrating, please check the console."));
                });
            }
        }
        else listMigrators();

        return true;
    }

    public void listMigrators() {
        sendMessage(sender, "&4Invalid migrator, use: &7globalmarket, sqlite_mysql");
    }

    @Override
    public String getName() {
        return "migrate";
    }
}
