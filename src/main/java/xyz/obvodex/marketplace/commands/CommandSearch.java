/*
 * Handles the search subcommand for players. With no arguments it opens the general search menu.
 * With one argument it maps a configured keyword to the all-listings view or to the ID or category
 * menus. With two or more it builds an on-sale MarketPlaceQuery filtered by item name, lore or
 * seller and shows it in a ResultMenu. Every keyword and on/off toggle is read from ConfigManager,
 * so matching follows the configured words rather than fixed ones.
 */
package xyz.obvodex.marketplace.commands;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.api.MarketPlaceAPI;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.ResultMenu;
import xyz.obvodex.marketplace.menu.SearchMenu;
import xyz.obvodex.marketplace.menu.search.CategoriesMenu;
import xyz.obvodex.marketplace.menu.search.IDSearchMenu;
import xyz.obvodex.marketplace.search.MarketPlaceQuery;
import xyz.obvodex.marketplace.util.Helper;

public class CommandSearch extends ISubCommand {

    @Override
    public boolean onCommand(String[] args) {
        // Non-player senders are turned away first, since every branch below needs a Player to
        // open a menu for.
        if(!(sender instanceof Player)) {
            Helper.sendMessage(sender, "&cThis command is only for players");
            return true;
        }
        Player player = (Player) sender;

        // The world blacklist is checked before any argument is read, so even the bare command
        // does nothing in a blacklisted world.
        if (Helper.isBlacklisted(player.getWorld())) {
            Helper.sendMessage(sender, ConfigManager.getStringColored("misc.blacklisted_world"));
            return true;
        }

        if(args.length == 0) {
            SearchMenu menu = new SearchMenu();
            menu.open(player);
        } else if (args.length == 1) {
            // Keywords are compared case-insensitively against config values. An unmatched single
            // argument returns false, while a disabled search returns true after sending its
            // message.
            if(args[0].equalsIgnoreCase(ConfigManager.getString("command.search.arguments.all"))) {
                MarketPlaceAPI.openAllListings(player);
            } else if(args[0].equalsIgnoreCase(ConfigManager.getString("command.search.arguments.id"))) {
                if(ConfigManager.getBoolean("searches.id")) {
                    IDSearchMenu menu = new IDSearchMenu();
                    menu.open(player);
                } else {
                    Helper.sendMessage(player, ConfigManager.getString("misc.disabled"));
                    return true;
                }
            } else if(args[0].equalsIgnoreCase(ConfigManager.getString("command.search.arguments.categories"))) {
                if(ConfigManager.getBoolean("searches.categories")) {
                    CategoriesMenu menu = new CategoriesMenu();
                    menu.open(player);
                } else {
                    Helper.sendMessage(player, ConfigManager.getString("misc.disabled"));
                    return true;
                }
            } else {
                return false;
            }
        } else if (args.length >= 2) {
            // Only listings still on sale are searched, and the player's own listings are excluded
            // unless misc.showOwnItems is true.
            MarketPlaceQuery query = new MarketPlaceQuery().onlyOnSale();
            if(!ConfigManager.getBoolean("misc.showOwnItems")){
                query.notSellerUUID(player.getUniqueId());
            }
            if(args[0].equalsIgnoreCase(ConfigManager.getString("command.search.arguments.name"))) {
                if(ConfigManager.getBoolean("searches.name")) {
                    // The term is wrapped in % so it can match anywhere, e.g. 'sword' becomes
                    // '%sword%'. Only args[1] is used and further words are ignored.
                    query.likeItemName("%" + args[1] + "%");
                } else {
                    Helper.sendMessage(player, ConfigManager.getString("misc.disabled"));
                    return true;
                }
            } else if(args[0].equalsIgnoreCase(ConfigManager.getString("command.search.arguments.lore"))) {
                if(ConfigManager.getBoolean("searches.lore")) {
                    query.likeItemLore("%" + args[1] + "%");
                } else {
                    Helper.sendMessage(player, ConfigManager.getString("misc.disabled"));
                    return true;
                }
            } else if(args[0].equalsIgnoreCase(ConfigManager.getString("command.search.arguments.player"))) {
                // Unlike name and lore, the seller term gets no % wrapping and has no enable
                // toggle.
                query.likeSellerName(args[1]);
            } else {
                return false;
            }
            // {search} in the configured title is replaced with the raw search term.
            ResultMenu result = new ResultMenu(query, ConfigManager.getMessageFmt("menu.marketplace.title").format("{search}", args[1]).toString());
            result.open(player);
        }
        return true;
    }

    @Override
    public String getName() {
        return "search";
    }
}
