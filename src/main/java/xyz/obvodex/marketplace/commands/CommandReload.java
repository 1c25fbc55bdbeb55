/*
 * Reloads the configuration and the parts built from it, then pushes the new config to the web
 * market on an async task when that is enabled.
 */
package xyz.obvodex.marketplace.commands;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.logs.MarketPlaceLogger;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.webmarket.WebMarket;

public class CommandReload extends ISubCommand {

    @Override
    public boolean onCommand(String[] args) {
        // Config is loaded first because the following steps read it, such as the logs.file flag
        // for the new logger.
        MarketPlace.getInstance().configManager.load();
        MarketPlace.getInstance().commandMain.setAliases();
        new MarketPlaceLogger(MarketPlace.getInstance().getDataFolder().getAbsolutePath() + "/marketplace.log", ConfigManager.getBoolean("logs.file"));
        MarketPlace.getInstance().categoriesManager.loadCategories(MarketPlace.getInstance().getConfig());
        MarketPlace.getInstance().customItems.load();
        Helper.sendMessage(sender, "MarketPlace Reloaded");
        if(WebMarket.isEnabled()){
            // The web push runs off the calling thread, so the reload reply is sent before the
            // push finishes.
            Helper.async(() -> {
                DatabaseManager.getInstance().pushWebConfig();
                Helper.sendMessage(sender, "Config changes sent to web market!");
            });
        }
        return true;
    }

    @Override
    public String getName() {
        return "reload";
    }
}
