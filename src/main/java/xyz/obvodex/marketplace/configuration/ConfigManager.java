/*
 * Supplies the plugin's configuration defaults and the static accessors the rest of the plugin
 * uses to read its live config. The constructor stores the plugin in a static field that every
 * config-reading static method uses, so an instance must exist before any of them is called.
 * defaultConfig then rebuilds one shared list of default nodes, including per-release category
 * item lists, and mirrors it into an in-memory section. load reloads the config file, writes in
 * any missing defaults, saves and reloads again. The read helpers return raw values, '&'
 * colour-translated text, or text with "from:to" replacements applied in sequence.
 */
package xyz.obvodex.marketplace.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.util.XMaterial;
import xyz.obvodex.marketplace.util.fmt.ArrayMessageFmt;
import xyz.obvodex.marketplace.util.fmt.MessageFmt;

public class ConfigManager {
    /**
     * Assigned only by the constructor. getString, getStringColored, getSection, the numeric and
     * boolean getters, check and getStringListColored all dereference it, and most other helpers
     * reach it through them, so calling any of these before a ConfigManager exists throws
     * NullPointerException.
     */
    private static MarketPlace pl;
    /**
     * Shared by all instances and handed out directly by getDefaultNodes. defaultConfig clears and
     * refills this same list object instead of replacing it, so a reference obtained earlier sees
     * the new contents after the next rebuild.
     */
    private static List<DefaultNode> defaultNodes = new ArrayList<>();
    /**
     * Null until defaultConfig has run once. Each defaultConfig call replaces it with a fresh
     * MemoryConfiguration, so a reference kept from an earlier call goes stale rather than being
     * updated.
     */
    public static ConfigurationSection defaultSection;
    /**
     * Because the field is static, constructing a second ConfigManager points every config-reading
     * static method at the newly passed plugin.
     */
    public ConfigManager(MarketPlace pl){
        ConfigManager.pl = pl;
    }

    /**
     * Returns a new list of XMaterial names for the redstone category, in insertion order. Each
     * gated block is added only when MarketPlace.mcRelease reaches its threshold. Counting the
     * adds: 23 names below 8, 24 from 8, 25 from 11, 40 from 13 and 49 from 16. A release of 12
     * therefore gets the 23 base names plus IRON_TRAPDOOR and OBSERVER, and none of the
     * wood-variant or 16-gated entries.
     */
    public List<String> getRedstoneCategory() {
        List<String> list = new ArrayList<>();
        list.add(XMaterial.REDSTONE.toString());
        list.add(XMaterial.REDSTONE_BLOCK.toString());
        list.add(XMaterial.TRAPPED_CHEST.toString());
        list.add(XMaterial.REPEATER.toString());
        list.add(XMaterial.COMPARATOR.toString());
        list.add(XMaterial.REDSTONE_TORCH.toString());
        list.add(XMaterial.DISPENSER.toString());
        list.add(XMaterial.DROPPER.toString());
        list.add(XMaterial.HOPPER.toString());
        list.add(XMaterial.LEVER.toString());
        list.add(XMaterial.REDSTONE_LAMP.toString());
        list.add(XMaterial.TRIPWIRE_HOOK.toString());
        list.add(XMaterial.NOTE_BLOCK.toString());
        list.add(XMaterial.STICKY_PISTON.toString());
        list.add(XMaterial.PISTON.toString());
        list.add(XMaterial.TNT.toString());
        list.add(XMaterial.DAYLIGHT_DETECTOR.toString());
        list.add(XMaterial.STONE_BUTTON.toString());
        // Sits between STONE_BUTTON and the pressure plates, so on releases of 8 or more the
        // trapdoor keeps that position in the written list.
        if(MarketPlace.mcRelease>=8) {
            list.add(XMaterial.IRON_TRAPDOOR.toString());
        }
        list.add(XMaterial.STONE_PRESSURE_PLATE.toString());
        list.add(XMaterial.LIGHT_WEIGHTED_PRESSURE_PLATE.toString());
        list.add(XMaterial.HEAVY_WEIGHTED_PRESSURE_PLATE.toString());
        list.add(XMaterial.OAK_BUTTON.toString());
        list.add(XMaterial.OAK_PRESSURE_PLATE.toString());
        if(MarketPlace.mcRelease>=11) {
            list.add(XMaterial.OBSERVER.toString());
        }
        // This block adds fifteen names in one step: five pressure plates, five buttons and five
        // trapdoors.
        if(MarketPlace.mcRelease>=13) {
            list.add(XMaterial.BIRCH_PRESSURE_PLATE.toString());
            list.add(XMaterial.SPRUCE_PRESSURE_PLATE.toString());
            list.add(XMaterial.JUNGLE_PRESSURE_PLATE.toString());
            list.add(XMaterial.ACACIA_PRESSURE_PLATE.toString());
            list.add(XMaterial.DARK_OAK_PRESSURE_PLATE.toString());
            list.add(XMaterial.BIRCH_BUTTON.toString());
            list.add(XMaterial.SPRUCE_BUTTON.toString());
            list.add(XMaterial.JUNGLE_BUTTON.toString());
            list.add(XMaterial.ACACIA_BUTTON.toString());
            list.add(XMaterial.DARK_OAK_BUTTON.toString());
            list.add(XMaterial.BIRCH_TRAPDOOR.toString());
            list.add(XMaterial.SPRUCE_TRAPDOOR.toString());
            list.add(XMaterial.JUNGLE_TRAPDOOR.toString());
            list.add(XMaterial.ACACIA_TRAPDOOR.toString());
            list.add(XMaterial.DARK_OAK_TRAPDOOR.toString());
        }
        // Nine names are added here, including TARGET.
        if(MarketPlace.mcRelease>=16) {
            list.add(XMaterial.CRIMSON_PRESSURE_PLATE.toString());
            list.add(XMaterial.WARPED_PRESSURE_PLATE.toString());
            list.add(XMaterial.POLISHED_BLACKSTONE_PRESSURE_PLATE.toString());
            list.add(XMaterial.CRIMSON_BUTTON.toString());
            list.add(XMaterial.WARPED_BUTTON.toString());
            list.add(XMaterial.POLISHED_BLACKSTONE_BUTTON.toString());
            list.add(XMaterial.CRIMSON_TRAPDOOR.toString());
            list.add(XMaterial.WARPED_TRAPDOOR.toString());
            list.add(XMaterial.TARGET.toString());
        }
        // Each call builds a new ArrayList, so a caller may modify the result without changing
        // later results.
        return list;
    }

    /**
     * Returns a new list of weapon names: seven base entries, three more from release 9, then one
     * each from 11, 13, 14 and 16, for at most 14. For example, release 12 yields 7 + 3 + 1 = 11
     * names.
     */
    public List<String> getWeaponsCategory() {
        List<String> list = new ArrayList<>();
        list.add(XMaterial.BOW.toString());
        list.add(XMaterial.ARROW.toString());
        list.add(XMaterial.WOODEN_SWORD.toString());
        list.add(XMaterial.STONE_SWORD.toString());
        list.add(XMaterial.IRON_SWORD.toString());
        list.add(XMaterial.DIAMOND_SWORD.toString());
        list.add(XMaterial.GOLDEN_SWORD.toString());
        if(MarketPlace.mcRelease>=9) {
            list.add(XMaterial.SPECTRAL_ARROW.toString());
            list.add(XMaterial.TIPPED_ARROW.toString());
            list.add(XMaterial.SHIELD.toString());
        }
        if(MarketPlace.mcRelease>=11) {
            list.add(XMaterial.TOTEM_OF_UNDYING.toString());
        }
        if(MarketPlace.mcRelease>=13) {
            list.add(XMaterial.TRIDENT.toString());
        }
        if(MarketPlace.mcRelease>=14) {
            list.add(XMaterial.CROSSBOW.toString());
        }
        if(MarketPlace.mcRelease>=16) {
            list.add(XMaterial.NETHERITE_SWORD.toString());
        }
        return list;
    }

    /**
     * Returns a new list of the twenty leather, iron, chainmail, golden and diamond armour pieces.
     * TURTLE_HELMET is added from release 13 and four netherite pieces from 16, so the list holds
     * 20, 21 or 25 names.
     */
    public List<String> getEquipmentCategory() {
        List<String> list = new ArrayList<>();
        list.add(XMaterial.LEATHER_HELMET.toString());
        list.add(XMaterial.LEATHER_CHESTPLATE.toString());
        list.add(XMaterial.LEATHER_LEGGINGS.toString());
        list.add(XMaterial.LEATHER_BOOTS.toString());
        list.add(XMaterial.IRON_HELMET.toString());
        list.add(XMaterial.IRON_CHESTPLATE.toString());
        list.add(XMaterial.IRON_LEGGINGS.toString());
        list.add(XMaterial.IRON_BOOTS.toString());
        list.add(XMaterial.CHAINMAIL_HELMET.toString());
        list.add(XMaterial.CHAINMAIL_CHESTPLATE.toString());
        list.add(XMaterial.CHAINMAIL_LEGGINGS.toString());
        list.add(XMaterial.CHAINMAIL_BOOTS.toString());
        list.add(XMaterial.GOLDEN_HELMET.toString());
        list.add(XMaterial.GOLDEN_CHESTPLATE.toString());
        list.add(XMaterial.GOLDEN_LEGGINGS.toString());
        list.add(XMaterial.GOLDEN_BOOTS.toString());
        list.add(XMaterial.DIAMOND_HELMET.toString());
        list.add(XMaterial.DIAMOND_CHESTPLATE.toString());
        list.add(XMaterial.DIAMOND_LEGGINGS.toString());
        list.add(XMaterial.DIAMOND_BOOTS.toString());
        if(MarketPlace.mcRelease>=13) {
            list.add(XMaterial.TURTLE_HELMET.toString());
        }
        if(MarketPlace.mcRelease>=16) {
            list.add(XMaterial.NETHERITE_HELMET.toString());
            list.add(XMaterial.NETHERITE_CHESTPLATE.toString());
            list.add(XMaterial.NETHERITE_LEGGINGS.toString());
            list.add(XMaterial.NETHERITE_BOOTS.toString());
        }
        return list;
    }

    /**
     * Returns a new list of twenty-six base tool names in a fixed material order. Four netherite
     * tools are added when the release is 16 or higher, giving 30.
     */
    public List<String> getToolsCategory() {
        List<String> list = new ArrayList<>();
        list.add(XMaterial.FLINT_AND_STEEL.toString());
        list.add(XMaterial.COMPASS.toString());
        list.add(XMaterial.CLOCK.toString());
        list.add(XMaterial.FISHING_ROD.toString());
        list.add(XMaterial.SHEARS.toString());
        list.add(XMaterial.LEAD.toString());
        list.add(XMaterial.WOODEN_SHOVEL.toString());
        list.add(XMaterial.WOODEN_PICKAXE.toString());
        list.add(XMaterial.WOODEN_AXE.toString());
        list.add(XMaterial.WOODEN_HOE.toString());
        list.add(XMaterial.STONE_SHOVEL.toString());
        list.add(XMaterial.STONE_PICKAXE.toString());
        list.add(XMaterial.STONE_AXE.toString());
        list.add(XMaterial.STONE_HOE.toString());
        list.add(XMaterial.IRON_SHOVEL.toString());
        list.add(XMaterial.IRON_PICKAXE.toString());
        list.add(XMaterial.IRON_AXE.toString());
        list.add(XMaterial.IRON_HOE.toString());
        list.add(XMaterial.GOLDEN_SHOVEL.toString());
        list.add(XMaterial.GOLDEN_PICKAXE.toString());
        list.add(XMaterial.GOLDEN_AXE.toString());
        list.add(XMaterial.GOLDEN_HOE.toString());
        list.add(XMaterial.DIAMOND_SHOVEL.toString());
        list.add(XMaterial.DIAMOND_PICKAXE.toString());
        list.add(XMaterial.DIAMOND_AXE.toString());
        list.add(XMaterial.DIAMOND_HOE.toString());
        if(MarketPlace.mcRelease>=16) {
            list.add(XMaterial.NETHERITE_SHOVEL.toString());
            list.add(XMaterial.NETHERITE_PICKAXE.toString());
            list.add(XMaterial.NETHERITE_AXE.toString());
            list.add(XMaterial.NETHERITE_HOE.toString());
        }
        return list;
    }

    /**
     * Rebuilds the full default table in a fixed order and then copies it into defaultSection. It
     * reads pl.getConfig() to choose the searches.categories default, so it needs the constructor
     * to have run. load fills only from this list, so until defaultConfig has been called load has
     * nothing to fill in.
     */
    public void defaultConfig() {
        // Without clearing first, a second call would append every node again. load would then
        // iterate the duplicates, and the section loop at the end would set each key twice.
        defaultNodes.clear();
        // With a String in third position, the first constructor is chosen: the boxed Boolean is
        // the value and the string becomes the node's comment.
        defaultNodes.add(new DefaultNode("allowPublish", true, "Disallow players from publish items"));
        defaultNodes.add(new DefaultNode("commands.skiphelp", false, "If true /marketplace command will skip help message and instead open make the same function as /marketplace search"));
        // Braced tokens such as {name} are stored verbatim. They are meant for later plain-text
        // replacement, for example getStringReplaced(path, "{name}:publish").
        defaultNodes.add(new DefaultNode("commands.help", "&a/market &c{name} &3{arguments} &6(&7{help}&6)", "Commands help format"));
        defaultNodes.add(new DefaultNode("commands.show-default-aliases", true, "If true, help command will display the default subcommands"));
        // With only a key and a value, the node's comment array is empty rather than null.
        defaultNodes.add(new DefaultNode("commands.autoCompleteEnabled", true));
        defaultNodes.add(new DefaultNode("commands.deepAutoCompleteEnabled", true));
        // Array values are passed through to the config as String[] objects. After load saves and
        // reloads, they are read back from the file in its own list form.
        defaultNodes.add(new DefaultNode("command.aliases", new String[]{"mp"}, "You have to restart the server to apply the changes"));

        defaultNodes.add(new DefaultNode("command.marketall.autoComplete", "marketall"));
        defaultNodes.add(new DefaultNode("command.marketall.aliases", new String[]{"marketall"}));
        defaultNodes.add(new DefaultNode("command.marketall.permission", "none"));
        defaultNodes.add(new DefaultNode("commands.nopermission", "&cYou don't have permission to use this command"));

        defaultNodes.add(new DefaultNode("command.my.autoComplete", "my"));
        defaultNodes.add(new DefaultNode("command.my.aliases", new String[]{"self"}));
        defaultNodes.add(new DefaultNode("command.my.description", "Check your sold, unsold, history etc"));
        defaultNodes.add(new DefaultNode("command.my.argumentsHelp", ""));

        defaultNodes.add(new DefaultNode("command.listings.autoComplete", "listings"));
        defaultNodes.add(new DefaultNode("command.listings.aliases", new String[]{"inspect"}));
        defaultNodes.add(new DefaultNode("command.listings.description", "Open the menu of unbrought items of any player (You can remove listings)"));
        defaultNodes.add(new DefaultNode("command.listings.argumentsHelp", "<player_name|player_uuid>"));

        defaultNodes.add(new DefaultNode("command.publish.autoComplete", "publish"));
        defaultNodes.add(new DefaultNode("command.publish.aliases", new String[]{"sell"}));
        defaultNodes.add(new DefaultNode("command.publish.description", "Publish a item in the marketplace"));
        defaultNodes.add(new DefaultNode("command.publish.argumentsHelp", "<price>"));

        defaultNodes.add(new DefaultNode("command.purge.autoComplete", "purge"));
        defaultNodes.add(new DefaultNode("command.purge.aliases", new String[]{"purge"}));
        defaultNodes.add(new DefaultNode("command.purge.description", "Before use this command make sure you read this: http://plugin-docs.example/en/latest/commands/purge.html"));
        defaultNodes.add(new DefaultNode("command.purge.argumentsHelp", "<argument-name> [argument-value]"));

        defaultNodes.add(new DefaultNode("command.search.autoComplete", "search"));
        defaultNodes.add(new DefaultNode("command.search.aliases", new String[]{"search"}));
        defaultNodes.add(new DefaultNode("command.search.description", "Open the search menu"));
        defaultNodes.add(new DefaultNode("command.search.argumentsHelp", "[all|id|categories|name|lore|player] [name|lore|player-name]"));
        defaultNodes.add(new DefaultNode("command.search.arguments.all", "all"));
        defaultNodes.add(new DefaultNode("command.search.arguments.id", "id"));
        defaultNodes.add(new DefaultNode("command.search.arguments.categories", "categories"));
        defaultNodes.add(new DefaultNode("command.search.arguments.name", "name"));
        defaultNodes.add(new DefaultNode("command.search.arguments.lore", "lore"));
        defaultNodes.add(new DefaultNode("command.search.arguments.player", "player"));

        defaultNodes.add(new DefaultNode("command.select.autoComplete", "select"));
        defaultNodes.add(new DefaultNode("command.select.aliases", new String[]{"select"}));
        defaultNodes.add(new DefaultNode("command.select.description", "Same args as purge, but it show the info instead on remove: http://plugin-docs.example/en/latest/commands/purge.html"));
        defaultNodes.add(new DefaultNode("command.select.argumentsHelp", "<argument-name> [argument-value]..."));

        defaultNodes.add(new DefaultNode("command.limits.autoComplete", "limits"));
        defaultNodes.add(new DefaultNode("command.limits.aliases", new String[]{"limits"}));
        defaultNodes.add(new DefaultNode("command.limits.description", "Manage player limits"));
        defaultNodes.add(new DefaultNode("command.limits.argumentsHelp", "[set|get|increment|decrement] [player] [slots]"));

        defaultNodes.add(new DefaultNode("command.reload.autoComplete", "reload"));
        defaultNodes.add(new DefaultNode("command.reload.aliases", new String[]{"reload"}));
        defaultNodes.add(new DefaultNode("command.reload.description", "Reload configuration"));
        defaultNodes.add(new DefaultNode("command.reload.argumentsHelp", ""));

        defaultNodes.add(new DefaultNode("command.help.autoComplete", "help"));
        defaultNodes.add(new DefaultNode("command.help.aliases", new String[]{"help"}));
        defaultNodes.add(new DefaultNode("command.help.description", "Display this menu or help for a specific command"));
        defaultNodes.add(new DefaultNode("command.help.argumentsHelp", "[command]"));

        defaultNodes.add(new DefaultNode("command.migrate.autoComplete", "migrate"));
        defaultNodes.add(new DefaultNode("command.migrate.aliases", new String[]{"mig"}));
        defaultNodes.add(new DefaultNode("command.migrate.description", "Migrate from other plugins"));
        defaultNodes.add(new DefaultNode("command.migrate.argumentsHelp", "<database-type>"));

        defaultNodes.add(new DefaultNode("command.setpin.autoComplete", "setpin"));
        defaultNodes.add(new DefaultNode("command.setpin.aliases", new String[]{"webpin"}));
        defaultNodes.add(new DefaultNode("command.setpin.description", "Set the pin for login through the web client"));
        defaultNodes.add(new DefaultNode("command.setpin.argumentsHelp", "<new-pin>"));

        defaultNodes.add(new DefaultNode("command.cancel.autoComplete", "cancel"));
        defaultNodes.add(new DefaultNode("command.cancel.aliases", new String[]{"borrow"}));
        defaultNodes.add(new DefaultNode("command.cancel.description", "Cancel all the listings (this is an experimental/migration command)"));
        defaultNodes.add(new DefaultNode("command.cancel.argumentsHelp", "--all"));

        defaultNodes.add(new DefaultNode("command.wallet.autoComplete", "wallet"));
        defaultNodes.add(new DefaultNode("command.wallet.aliases", new String[]{"webmoney"}));
        defaultNodes.add(new DefaultNode("command.wallet.description", "Adds money to your web account, this allows you yo purchase items through the web system"));
        defaultNodes.add(new DefaultNode("command.wallet.argumentsHelp", "<deposit|withdraw|check> [player|amount] [amount]"));
        defaultNodes.add(new DefaultNode("command.wallet.arguments.deposit", "deposit"));
        defaultNodes.add(new DefaultNode("command.wallet.arguments.withdraw", "withdraw"));
        defaultNodes.add(new DefaultNode("command.wallet.arguments.check", "check"));

        // These keys are nested under database.mysql because set treats each '.' in a key as a
        // section separator.
        defaultNodes.add(new DefaultNode("database.mysql.hostname", "localhost", "Database hostname"));
        defaultNodes.add(new DefaultNode("database.mysql.username", "root", "Database username"));
        defaultNodes.add(new DefaultNode("database.mysql.password", "123", "Database password"));
        // The port is kept as a String value rather than an Integer.
        defaultNodes.add(new DefaultNode("database.mysql.port", "3306", "Database port"));
        defaultNodes.add(new DefaultNode("database.mysql.database", "marketplace", "Database database name"));
        // The suffix is stored as one string, including its '?' and '&' characters.
        defaultNodes.add(new DefaultNode("database.mysql.suffix", "?autoReconnect=true&useUnicode=true&characterEncoding=utf-8&useSSL=true", "Database connect suffix"));
        defaultNodes.add(new DefaultNode("database.sqlite.file", "marketplace.db", "In case of using SQLite, the name of the file"));
        defaultNodes.add(new DefaultNode("database.type", "sqlite", "sqlite or mysql (MySQL recommended and needed for webmarket feature)"));
        defaultNodes.add(new DefaultNode("database.tables.catalog", "catalog", "Name of the table where selling items will be saved"));
        defaultNodes.add(new DefaultNode("database.tables.limit", "limit", "Name of the table where limits will be saved (If db limits system is enabled)"));
        defaultNodes.add(new DefaultNode("database.tables.webaccounts", "webaccounts", "Name of the table where web accounts will be saved (If db web market system is enabled)"));
        defaultNodes.add(new DefaultNode("database.tables.sync_info", "syncinfo", "This table will contain info for the webmarket, protocol number, taxes etc"));
        // This is a boxed Boolean false, chosen by the first constructor because the third
        // argument is a String.
        defaultNodes.add(new DefaultNode("webmarket.enabled", false, "Purchase, Manage Listings & more through web (Note that you have to enabled mysql db for this to work)"));


        defaultNodes.add(new DefaultNode("webmarket.pin.empty", "&cPlease insert a pin (All web sessions have been closed)", "Purchase, Manage Listings & more through web (Note that you have to enabled mysql db for this to work)"));
        defaultNodes.add(new DefaultNode("webmarket.pin.done", "&aYour pin has been established", "Message displayed when a players change pin"));
        defaultNodes.add(new DefaultNode("webmarket.pin.error", "&cUnexpected error while changing your pin, please contact an administrator", "Message displayed when an error occurs on pin change procedure"));

        defaultNodes.add(new DefaultNode("webmarket.account.invalid", "&cSorry but this account doesn't exists, please use /mp setpin <pin> to set a pin and create the account", "Used mainly by administrators, when they search an invalid user, and by users, when they query their money"));
        defaultNodes.add(new DefaultNode("webmarket.account.money", "&7Wallet Money:&6 {money}$", "Used mainly by administrators, when they search an invalid user, and by users, when they query their money"));
        defaultNodes.add(new DefaultNode("webmarket.account.deposit", "&aYou just deposited &6${money}&a in your wallet", "When player deposit money in their wallet"));
        defaultNodes.add(new DefaultNode("webmarket.account.withdraw", "&aYou just withdraw &6${money}&a from your wallet", "When player withdraw money from their wallet"));
        defaultNodes.add(new DefaultNode("webmarket.account.error", "&cUnexpected error while modifying your account data, please contact an administrator", "Unexpected error updating the account data"));
        defaultNodes.add(new DefaultNode("webmarket.account.allow_withdraw", false, "Depending on the context on the server, sometime is not useful to have a simple bank"));

        // -1 is the unlimited value named in the node's own comment text.
        defaultNodes.add(new DefaultNode("limits.default", -1, "That means any player will have access to have 3 (Default) items selling at the same time, util you modify it with /market limits (-1 to unlimited)"));
        defaultNodes.add(new DefaultNode("limits.reach", "&cYou reach the limit of &6{number}&c listings at the same time!", "When players reach the limit"));
        defaultNodes.add(new DefaultNode("limits.mode", "permissions", "More info: http://plugin-docs.example/en/latest/misc/limits.html"));
        defaultNodes.add(new DefaultNode("limits.multiple", "stack", "More info: http://plugin-docs.example/en/latest/misc/limits.html"));
        // Each entry is a single string that holds a permission node, an '=' and a number.
        defaultNodes.add(new DefaultNode("limits.permissions", new String[]{"marketplace.limits.vip=3", "marketplace.limits.donor=2"}));
        defaultNodes.add(new DefaultNode("limits.visualize", "&7You have &6{used}&7/&6{limit}&7 published listings"));
        defaultNodes.add(new DefaultNode("limits.visualize_other", "&7{player} has &6{used}&7/&6{limit}&7 published listings"));


        defaultNodes.add(new DefaultNode("logs.console", true, "Log marketplace transactions in console?"));
        defaultNodes.add(new DefaultNode("logs.file", true, "Log marketplace transactions in plugins/MaketPlace/marketplace.log?"));
        defaultNodes.add(new DefaultNode("logs.publish", true, "Log /market publish command?"));
        defaultNodes.add(new DefaultNode("logs.remove_listing", true, "Log /market my > Unbrought items > Remove an item action?"));
        defaultNodes.add(new DefaultNode("logs.admin_cancel", true, "Log whenever an admin cancels and item?"));
        defaultNodes.add(new DefaultNode("logs.claim", true, "Log /market my > Waiting for Money Claim > Claim money action?"));
        defaultNodes.add(new DefaultNode("logs.purchase", true, "Log /market search > Purchase an item action?"));

        defaultNodes.add(new DefaultNode("publish.publish_menu.enabled", true, "Open the publish menu if no arguments are provided"));
        defaultNodes.add(new DefaultNode("publish.publish_menu.click", "&6Click: &7{delta}"));
        defaultNodes.add(new DefaultNode("publish.publish_menu.shiftClick", "&6Shift-Click: &7{delta}"));
        defaultNodes.add(new DefaultNode("publish.publish_menu.rightClick", "&6Right Click: &7{delta}"));
        defaultNodes.add(new DefaultNode("publish.publish_menu.shiftRightClick", "&6Shift-Right Click: &7{delta}"));
        // These casts box the defaults as Double instead of Integer, so the money and amount steps
        // are stored as floating-point values.
        defaultNodes.add(new DefaultNode("publish.publish_menu.money_small", (double) 1));
        defaultNodes.add(new DefaultNode("publish.publish_menu.money_big", (double) 10));
        defaultNodes.add(new DefaultNode("publish.publish_menu.amount_small", (double) 1));
        defaultNodes.add(new DefaultNode("publish.publish_menu.amount_big", (double) 10));
        defaultNodes.add(new DefaultNode("publish.publish_menu.publish", "&aPublish!"));
        defaultNodes.add(new DefaultNode("publish.publish_menu.amount", "&7Item Amount: &6{amount}"));
        // Each array element is one lore line, so this tax notice spans two lines.
        defaultNodes.add(new DefaultNode("publish.publish_menu.tax", new String[]{
                "&cYou are paying &6{amount}&c of tax",
                "&cin order to publish this item!"
        }));

        // -1 here means no limit, as the node's comment text states.
        defaultNodes.add(new DefaultNode("publish.identical_limit", -1, "Avoid players from publishing more than X listings of the same item (counting id, name, lore, nbt and ignoring amount), -1 for infinite"));
        defaultNodes.add(new DefaultNode("publish.identical_message", "&cYou have too many identical items published already!", "Message displayed when the identical limit is passed"));
        defaultNodes.add(new DefaultNode("publish.price.min", 1, "Min price (No recommended less than 1)"));
        // The value 2000000000 is an int literal below Integer.MAX_VALUE (2147483647), so it is
        // stored as a boxed Integer without overflow.
        defaultNodes.add(new DefaultNode("publish.price.max", 2000000000, "Max price (It may have problems upper 2,000,000,000)"));
        defaultNodes.add(new DefaultNode("publish.price.error", "&cThat price is out of bounds!", "When the price is out of min or max"));
        defaultNodes.add(new DefaultNode("publish.invaliditem", "&cInvalid item", "When the item is air"));
        defaultNodes.add(new DefaultNode("publish.done", "&aYou publish &6{item} &afor &7${price}&a into the marketplace", "When a item is published"));
        defaultNodes.add(new DefaultNode("publish.claim", "&aYou claim &6${price}&a from &6{item}", "When claim a sold listing"));
        defaultNodes.add(new DefaultNode("publish.bulkclaim", "&aYou claimed the money of &6{amount}&a sold items and got &6{price}$", "When claim all sold listing"));
        defaultNodes.add(new DefaultNode("publish.bulkclaim_enabled", true));
        defaultNodes.add(new DefaultNode("publish.error", "&cUnexpected error ocurred while publising your item, please contact to server administrator with the current time", "When internal stuff fails, you should search the error in console with the hour and report it to plugindev"));
        // The header text ends with a trailing space.
        defaultNodes.add(new DefaultNode("messages.header", "&6[&dMarket&bPlace&6]&7 ", "Header of all messages"));
        defaultNodes.add(new DefaultNode("messages.invalidnumber", "&cInvalid number", "Invalid number"));
        defaultNodes.add(new DefaultNode("messages.invalidplayer", "&cInvalid player", "Invalid player"));
        defaultNodes.add(new DefaultNode("messages.dropped", "&eSome items have been dropped!", "When your menu is full and some items got dropped"));
        defaultNodes.add(new DefaultNode("menu.nextpage", "&7Next page"));
        defaultNodes.add(new DefaultNode("menu.previouspage", "&7Previous page"));
        defaultNodes.add(new DefaultNode("menu.page.title", "&7Page: &6{page}/{pages}"));
        defaultNodes.add(new DefaultNode("menu.page.lore", new String[]{
                "&6{items}&7 item/s"
        }));
        defaultNodes.add(new DefaultNode("menu.marketplace.title", "&9MarketPlace (&6{search}&9)"));
        defaultNodes.add(new DefaultNode("menu.marketplace.filters.title", "&7Filters..."));
        // The trailing comma after the last element is legal in a Java array initializer and adds
        // no empty ninth line, so this lore has exactly eight lines.
        defaultNodes.add(new DefaultNode("menu.marketplace.item", new String[]{
                "&6---------",
                "&dSeller: &6{seller}",
                "&cPublished: &6{published}",
                "&9Expires: &6{expires}",
                "&7Price: &6${price}",
                "&8Per Item: &6${per_item}",
                "&3Buyer Tax: &6${tax} &7({percent}%)",
                "&aTotal: &6${total}",
        }));
        defaultNodes.add(new DefaultNode("menu.marketplace.back", "&bBack"));
        defaultNodes.add(new DefaultNode("menu.marketplace.loading", "&6Loading..."));
        defaultNodes.add(new DefaultNode("menu.marketplace.gotomy", "&6Go to Your Listings"));
        defaultNodes.add(new DefaultNode("menu.marketplace.reference.ingame", "&6In-Game"));
        defaultNodes.add(new DefaultNode("menu.marketplace.reference.webmarket", "&3Web"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.price.name", "&7Order By: &6Price"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.price.asc", "&3Cheap to expensive"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.price.desc", "&3Expensive to cheap"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.item_amount.name", "&7Order By: &7Amount"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.item_amount.asc", "&3Less to more"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.item_amount.desc", "&3More to less"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.publish_date.name", "&7Order By: &2Time"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.publish_date.asc", "&3Older to newer"));
        defaultNodes.add(new DefaultNode("menu.marketplace.order.publish_date.desc", "&3Newer to older"));
        defaultNodes.add(new DefaultNode("menu.marketplace.claimall", "&6Claim All"));
        defaultNodes.add(new DefaultNode("menu.marketplace.asc", "&3Ascending"));
        defaultNodes.add(new DefaultNode("menu.marketplace.desc", "&3Descending"));

        defaultNodes.add(new DefaultNode("menu.main.title", "&9MarketPlace"));
        defaultNodes.add(new DefaultNode("menu.main.idsearch", "&eSearch By ID"));
        defaultNodes.add(new DefaultNode("menu.main.namesearch", "&eSearch By Name"));
        defaultNodes.add(new DefaultNode("menu.main.loresearch", "&eSearch By Lore"));
        defaultNodes.add(new DefaultNode("menu.main.allsearch", "&eSearch all MarketPlace"));
        defaultNodes.add(new DefaultNode("menu.main.categories", "&eSearch Categories"));

        defaultNodes.add(new DefaultNode("menu.categories.title", "&eSelect a category"));

        defaultNodes.add(new DefaultNode("menu.listings.deliveries", "&5Deliveries ({amount})"));
        defaultNodes.add(new DefaultNode("menu.listings.gotosearch", "&7Go to Search Menu"));
        defaultNodes.add(new DefaultNode("menu.listings.unclaimed", "&dWaiting for money claim"));
        defaultNodes.add(new DefaultNode("menu.listings.unbought", "&cUnbought listings"));
        defaultNodes.add(new DefaultNode("menu.listings.cancelled", "&cCancelled/Expired listings"));
        defaultNodes.add(new DefaultNode("menu.listings.removed", "&aYou remove succesfully your listing &6{listing}!"));

        defaultNodes.add(new DefaultNode("menu.deliveries.claimed", "&7You claimed a delivery!"));
        defaultNodes.add(new DefaultNode("menu.deliveries.lore", new String[]{
                "&6---------",
                "&7Price:&6 ${price}",
                "&7Seller:&6 {seller}",
                "&7Published:&6 {published}",
                "&7Purchased:&6 {purchased}"
        }));
        defaultNodes.add(new DefaultNode("menu.deliveries.title", "&6Your deliveries"));
        defaultNodes.add(new DefaultNode("menu.listings.history.purchases", "&3Purchases History"));
        // This history lore adds a {reference} line that the delivery lore above does not have.
        defaultNodes.add(new DefaultNode("menu.listings.history.purchasesLore", new String[]{
                "&6---------",
                "&7Price:&6 ${price}",
                "&7Seller:&6 {seller}",
                "&7Published:&6 {published}",
                "&7Purchased:&6 {purchased}",
                "&7Purchased at:&6 {reference}"
        }));
        defaultNodes.add(new DefaultNode("menu.listings.history.sales", "&9Sales History"));
        defaultNodes.add(new DefaultNode("menu.listings.history.salesLore", new String[]{
                "&6---------",
                "&7Price:&6 ${price}",
                "&7Buyer:&6 {buyer}",
                "&7Published:&6 {published}",
                "&7Purchased:&6 {purchased}"
        }));

        defaultNodes.add(new DefaultNode("menu.listings.claims.title", "&9Claim menu"));
        // The {price}, {tax}, {percent} and {total} tokens are separate placeholders; nothing in
        // this class computes them.
        defaultNodes.add(new DefaultNode("menu.listings.claims.claimlore", new String[]{
                "&6---------",
                "&7Earning:&6 ${price}",
                "&7Seller Tax:&6 ${tax} &7({percent}%)",
                "&7Total: &6{total}",
                "&7Buyer:&6 {buyer}",
                "&7Bought:&6 {bought}",
                "&7Published:&6 {published}",
                "&7Purchased at:&6 {reference}"
        }));

        defaultNodes.add(new DefaultNode("menu.confirm.title", "&aConfirm Purchase"));
        defaultNodes.add(new DefaultNode("menu.confirm.cancel", "&cCancel"));
        defaultNodes.add(new DefaultNode("menu.confirm.seller", "&7Seller:&6 {seller}"));
        defaultNodes.add(new DefaultNode("menu.confirm.price", "&7Price:&6 ${price}"));
        defaultNodes.add(new DefaultNode("menu.confirm.confirm.name", "&aPurchase"));
        defaultNodes.add(new DefaultNode("menu.confirm.confirm.lore", new String[]{
                "&7Your money:&6 ${money}",
                "&7After Purchase:&6 ${money-after}"
        }));

        defaultNodes.add(new DefaultNode("menu.idsearch.title", "&3Search By ID"));
        defaultNodes.add(new DefaultNode("menu.idsearch.info", new String[]{
                "&dClick to search &6{name}&d in MarketPlace"
        }));

        defaultNodes.add(new DefaultNode("menu.my.title", "&5My Listings"));

        // Stores the string form of whatever Helper.getMaterialFallback returns for the two names
        // given. The subid node below is stored separately next to it.
        defaultNodes.add(new DefaultNode("menu.items.background.item", Helper.getMaterialFallback("GRAY_STAINED_GLASS_PANE", "STAINED_GLASS_PANE").toString()));
        defaultNodes.add(new DefaultNode("menu.items.background.subid", 7));
        defaultNodes.add(new DefaultNode("menu.items.background.name", "&0"));

        defaultNodes.add(new DefaultNode("menu.items.changemenu.item", XMaterial.ARROW.toString()));
        defaultNodes.add(new DefaultNode("menu.items.purchasesHistory.item", XMaterial.ENCHANTED_BOOK.toString()));
        defaultNodes.add(new DefaultNode("menu.items.unbought.item", XMaterial.NAME_TAG.toString()));
        defaultNodes.add(new DefaultNode("menu.items.deliveries.item", XMaterial.MINECART.toString()));
        // Both branches use the same key, so exactly one cancelled-item node exists whichever
        // release is running.
        if(MarketPlace.mcRelease>=8) {
            defaultNodes.add(new DefaultNode("menu.items.cancelled.item", XMaterial.BARRIER.toString(), "This may vary in versions"));
        }else{
            defaultNodes.add(new DefaultNode("menu.items.cancelled.item", XMaterial.REDSTONE.toString(), "This may vary in versions"));
        }
        defaultNodes.add(new DefaultNode("menu.items.salesHistory.item", XMaterial.BOOK.toString()));
        defaultNodes.add(new DefaultNode("menu.items.claimNormal.item", XMaterial.GOLDEN_APPLE.toString()));
        defaultNodes.add(new DefaultNode("menu.items.claimNotification.item", XMaterial.GOLDEN_APPLE.toString()));
        // Only the claimNotification icon gets its own subid node. The claimNormal icon has none.
        defaultNodes.add(new DefaultNode("menu.items.claimNotification.subid", 1));
        defaultNodes.add(new DefaultNode("menu.items.searchName.item", XMaterial.NAME_TAG.toString()));
        defaultNodes.add(new DefaultNode("menu.items.searchID.item", XMaterial.APPLE.toString()));
        defaultNodes.add(new DefaultNode("menu.items.searchCategories.item", XMaterial.BOOKSHELF.toString()));
        defaultNodes.add(new DefaultNode("menu.items.searchLore.item", XMaterial.BOOK.toString()));
        defaultNodes.add(new DefaultNode("menu.items.searchAll.item", XMaterial.GOLDEN_APPLE.toString()));
        defaultNodes.add(new DefaultNode("menu.items.back.item", XMaterial.REDSTONE.toString()));
        defaultNodes.add(new DefaultNode("menu.items.confirmCancel.item", XMaterial.REDSTONE_BLOCK.toString()));
        // This uses the same Helper fallback pattern as the background icon, and its subid is
        // stored separately on the next line.
        defaultNodes.add(new DefaultNode("menu.items.confirmPurchase.item", Helper.getMaterialFallback("LIME_STAINED_GLASS_PANE", "WOOL").toString()));
        defaultNodes.add(new DefaultNode("menu.items.confirmPurchase.subid", 5));
        defaultNodes.add(new DefaultNode("menu.items.page.item", XMaterial.FEATHER.toString()));
        defaultNodes.add(new DefaultNode("menu.items.pageNext.item", XMaterial.ARROW.toString()));
        defaultNodes.add(new DefaultNode("menu.items.pageBack.item", XMaterial.ARROW.toString()));
        defaultNodes.add(new DefaultNode("menu.items.priceOrder.item", XMaterial.ARROW.toString()));
        defaultNodes.add(new DefaultNode("menu.items.amountOrder.item", XMaterial.COBBLESTONE.toString()));
        defaultNodes.add(new DefaultNode("menu.items.timeOrder.item", XMaterial.CLOCK.toString()));
        defaultNodes.add(new DefaultNode("menu.items.claimAll.item", XMaterial.GOLDEN_APPLE.toString()));

        defaultNodes.add(new DefaultNode("misc.disabled", "&cThis feature is currently disabled!"));
        defaultNodes.add(new DefaultNode("misc.nomoney", "&cYou don't have money to perform this action"));
        defaultNodes.add(new DefaultNode("misc.moneylimit", "&cYou can't receive more money than your limit!"));
        defaultNodes.add(new DefaultNode("misc.blacklisted_world", "&cYou can't use MarketPlace in this world!"));
        defaultNodes.add(new DefaultNode("misc.fetchHeads", true, "If true will try to fetch heads from Mojang's API, otherwise just use steve head"));
        defaultNodes.add(new DefaultNode("misc.showOwnItems", false, "If true players will be able to see their own items in the marketplace"));
        // This is a boolean flag. Any truncation it controls happens outside this class.
        defaultNodes.add(new DefaultNode("misc.truncateTitle", true, "If true inventory titles will be truncated to 32 characters, will error in older versions and crash in older clients"));

        defaultNodes.add(new DefaultNode("inventory.dropItemsOnFull", true, "If false, items will not drop when inventory is full, instead a message will show"));
        defaultNodes.add(new DefaultNode("inventory.full", "&cYour inventory is full", "If inventory.dropItemsOnFull option is false, this message will be displayed if player inventory is full"));

        defaultNodes.add(new DefaultNode("inspect.player", "&aInspect {player}'s listings"));
        defaultNodes.add(new DefaultNode("inspect.cancel_listing", "&cCancel this listing"));
        defaultNodes.add(new DefaultNode("inspect.inspecting", "&aInspecting {player}"));
        defaultNodes.add(new DefaultNode("inspect.action1", "&c&lClick to &ncancel"));
        defaultNodes.add(new DefaultNode("inspect.action2", "&c&lShift-Click to &ndelete"));
        defaultNodes.add(new DefaultNode("inspect.action3", "&c&lClick to &ndelete"));
        defaultNodes.add(new DefaultNode("inspect.broadcast", false));
        defaultNodes.add(new DefaultNode("inspect.broadcast_message", "&c{canceller} cancelled {player}'s {item}"));
        defaultNodes.add(new DefaultNode("inspect.remove_permission", "marketplace.inspect.remove"));
        defaultNodes.add(new DefaultNode("inspect.cancel_permission", "marketplace.inspect.cancel"));
        defaultNodes.add(new DefaultNode("inspect.remove_enabled", true));

        // The default follows categories_enabled when the currently loaded config holds that key.
        // For example, "categories_enabled: false" makes this default false, and an absent key
        // makes it true. The value is read from whatever the plugin had loaded when defaultConfig
        // ran, before load's reloadConfig.
        defaultNodes.add(new DefaultNode("searches.categories", pl.getConfig().contains("categories_enabled") ? pl.getConfig().getBoolean("categories_enabled") : true));
        defaultNodes.add(new DefaultNode("searches.name", true));
        defaultNodes.add(new DefaultNode("searches.id", true));
        defaultNodes.add(new DefaultNode("searches.lore", true));

        // A boolean in third position selects the second constructor. This node therefore has the
        // value "&bTools" and has regeneration switched off; false is not its value. All twenty
        // category nodes below are built this way, and load depends on that.
        defaultNodes.add(new DefaultNode("categories.tools.name", "&bTools", false));
        // The icon is a literal string, unlike the other categories, which take their icon from an
        // XMaterial constant.
        defaultNodes.add(new DefaultNode("categories.tools.icon", "WOOD_PICKAXE", false));
        defaultNodes.add(new DefaultNode("categories.tools.description", "&7Axes, Pickxes, Hoes and more tools!", false));
        // toArray(new String[0]) turns the fresh list into a String[] sized to its contents,
        // matching the other array-valued nodes.
        defaultNodes.add(new DefaultNode("categories.tools.items", getToolsCategory().toArray(new String[0]), false));

        defaultNodes.add(new DefaultNode("categories.equipment.name", "&5Equipment", false));
        defaultNodes.add(new DefaultNode("categories.equipment.icon", XMaterial.IRON_HELMET.toString(), false));
        defaultNodes.add(new DefaultNode("categories.equipment.description", "&7Armors of any kind", false));
        defaultNodes.add(new DefaultNode("categories.equipment.items", getEquipmentCategory().toArray(new String[0]), false));

        // The blocks list comes from the running server's Material enum rather than from release
        // checks. Every constant whose isBlock() is true is added in enum order, so its length
        // depends on the server.
        List<String> list = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isBlock()) {
                list.add(material.toString());
            }
        }
        defaultNodes.add(new DefaultNode("categories.blocks.name", "&7Blocks", false));
        defaultNodes.add(new DefaultNode("categories.blocks.icon", XMaterial.DIRT.toString(), false));
        defaultNodes.add(new DefaultNode("categories.blocks.description", "&bAll the blocks you can imagine", false));
        defaultNodes.add(new DefaultNode("categories.blocks.items", list.toArray(new String[0]), false));

        defaultNodes.add(new DefaultNode("categories.weapons.name", "&6Weapons", false));
        defaultNodes.add(new DefaultNode("categories.weapons.icon", XMaterial.STONE_SWORD.toString(), false));
        defaultNodes.add(new DefaultNode("categories.weapons.description", "&7Swords, bows and arrows", false));
        defaultNodes.add(new DefaultNode("categories.weapons.items", getWeaponsCategory().toArray(new String[0]), false));

        defaultNodes.add(new DefaultNode("categories.redstone.name", "&cRedstone", false));
        defaultNodes.add(new DefaultNode("categories.redstone.icon", XMaterial.REDSTONE.toString(), false));
        // The doubled backslash stores a backslash followed by 'n', two characters, not a line
        // break.
        defaultNodes.add(new DefaultNode("categories.redstone.description", "&7Everything you need to\\n&7create redstone contraptions", false));
        defaultNodes.add(new DefaultNode("categories.redstone.items", getRedstoneCategory().toArray(new String[0]), false));

        defaultNodes.add(new DefaultNode("chatsearch.lore", "&aWrite in chat the lore you want to search (- to cancel):"));
        defaultNodes.add(new DefaultNode("chatsearch.name", "&aWrite in chat the name you want to search (- to cancel):"));
        defaultNodes.add(new DefaultNode("chatsearch.cancel", "-"));
        defaultNodes.add(new DefaultNode("chatsearch.cancelled", "&cSearch cancelled"));
        // This is a boxed Integer with no comment, so the two-argument constructor applies.
        defaultNodes.add(new DefaultNode("chatsearch.timeout_seconds", 60));

        defaultNodes.add(new DefaultNode("purchase.nomoney", "&cYou don't have money to purchase this item!"));
        defaultNodes.add(new DefaultNode("purchase.noavailable", "&cSorry, this item is no longer available"));
        defaultNodes.add(new DefaultNode("purchase.purchase", "&aYou purchase &6{item}&a successfully"));
        defaultNodes.add(new DefaultNode("purchase.notification", "&6{buyer}&a buy your &6{item}&a claim your money in &7/market my"));
        defaultNodes.add(new DefaultNode("purchase.notificationJoin", "&aYou have &6{listings}&a listings to claim (Use &7/market my&a to claim it)!"));
        defaultNodes.add(new DefaultNode("shout.permission", "market.shout"));
        defaultNodes.add(new DefaultNode("shout.message", "&6{player}&3 published &6{item}&3 in the marketplace"));
        defaultNodes.add(new DefaultNode("shout.message_custom_name", "&6{player}&3 published &6{item}&3 (with custom name: &6{name}&3) in the marketplace"));
        defaultNodes.add(new DefaultNode("shout.click", "&7[Click here to open {player}'s shop]"));
        defaultNodes.add(new DefaultNode("date.format", "dd/MM/yy"));
        defaultNodes.add(new DefaultNode("date.now", "just now"));
        defaultNodes.add(new DefaultNode("date.seconds", "{time} seconds ago"));
        defaultNodes.add(new DefaultNode("date.minutes", "{time} minutes ago"));
        defaultNodes.add(new DefaultNode("date.never", "Never"));

        defaultNodes.add(new DefaultNode("money.format", "#,###.00", "This is not the right to replace commas, dots, please check :doc:`money.formatLocale` instead"));
        // Each extra string after the value becomes another comment element, so this node carries
        // four comment lines: a description and three locale examples.
        defaultNodes.add(new DefaultNode("money.formatLocale", "en-US", "Here you can change the locale", "en-US > 123,456.789", "de-DE > 123.456,789", "fr-FR > 123 456,789"));

        // sellerTax is boxed as a Double (1.35), while the next node's 0 is boxed as an Integer.
        defaultNodes.add(new DefaultNode("tax.sellerTax", 1.35, "Tax percent to the seller when the money its claimed (0-100)"));
        defaultNodes.add(new DefaultNode("tax.buyerTax", 0, "Extra tax that the buyer have to pay (percentage from the original price, 0-100)"));
        // The D suffix keeps this zero a Double, like tax.publish.default below.
        defaultNodes.add(new DefaultNode("tax.webPurchaseTax",0.0D, "The extra percentage of the total price payed on purchasing through web-client"));
        defaultNodes.add(new DefaultNode("tax.publish.permissions", new String[]{"market.publish_tax.vip=4"}));
        defaultNodes.add(new DefaultNode("tax.publish.default", 0.0D));
        defaultNodes.add(new DefaultNode("tax.publish.confirm", "&cBy publishing this item ${money} (A {tax}% of the raw price) will be withdrawn from your account, please type this command again to confirm"));
        defaultNodes.add(new DefaultNode("tax.publish.confirm_cancel", "&cPublish confirm cancelled"));
        defaultNodes.add(new DefaultNode("tax.publish.confirm_time", 5, "After this time (in seconds) the confirm option will be canceled"));
        defaultNodes.add(new DefaultNode("tax.publish.nomoney", "&cSorry but you have not enough money to pay publish taxes (${money})"));
        defaultNodes.add(new DefaultNode("tax.publish.return_on_cancel", false));
        defaultNodes.add(new DefaultNode("tax.publish.return_on_cancel_expired", false));
        defaultNodes.add(new DefaultNode("tax.publish.return_message", "&a${amount} has been deposited to your account"));

        defaultNodes.add(new DefaultNode("timeout.default", "7d"));
        // Each timeout entry pairs a permission node with a duration string after '='.
        defaultNodes.add(new DefaultNode("timeout.permissions", new String[]{
                "market.timeout.vip=30d",
                "market.timeout.never=infinite"
        }));

        defaultNodes.add(new DefaultNode("placeholderapi.latest", "&6{item} &c{price}$ &7({seller})"));
        defaultNodes.add(new DefaultNode("placeholderapi.limit", 10));
        defaultNodes.add(new DefaultNode("placeholderapi.no_item", "&7No items published"));

        defaultNodes.add(new DefaultNode("langutils.default", "en_us"));

        defaultNodes.add(new DefaultNode("blacklist.enabled", false));
        defaultNodes.add(new DefaultNode("blacklist.message", "&cYou cannot publish this item in the market!"));
        // Each blacklist array starts with one sample entry.
        defaultNodes.add(new DefaultNode("blacklist.items", new String[]{
                "DRAGON_EGG"
        }));
        defaultNodes.add(new DefaultNode("blacklist.lore_enabled", false));
        defaultNodes.add(new DefaultNode("blacklist.lores", new String[]{
                "Special Item"
        }));
        defaultNodes.add(new DefaultNode("blacklist.name_enabled", false));
        defaultNodes.add(new DefaultNode("blacklist.names", new String[]{
                "Super Item"
        }));
        defaultNodes.add(new DefaultNode("blacklist.worlds", new String[]{
                "__world_name__"
        }));

        defaultNodes.add(new DefaultNode("discordWebhook.enabled", false));
        defaultNodes.add(new DefaultNode("discordWebhook.debug", false));
        defaultNodes.add(new DefaultNode("discordWebhook.url", ""));
        defaultNodes.add(new DefaultNode("discordWebhook.botName", "MarketPlace"));
        defaultNodes.add(new DefaultNode("discordWebhook.botAvatar", "https://www.spigotmc.org/data/resource_icons/48/48526.jpg"));
        // The publish and purchase notification nodes are laid out the same way: enabled flag,
        // title, description, custom-name description and colour text.
        defaultNodes.add(new DefaultNode("discordWebhook.notification.publish.enabled", true));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.publish.title", "New Item Published"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.publish.description", "**{player}** published **{item}** for **${price}**"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.publish.description_custom_name", "**{player}** published **{item}** (with custom name: **{name}**) for **${price}**"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.publish.color", "#fec601"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.purchase.enabled", true));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.purchase.title", "Item Purchased"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.purchase.description", "**{buyer}** purchased **{item}** for **${price}** published by **{seller}**"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.purchase.description_custom_name", "**{buyer}** purchased **{item}** (with custom name: **{name}**) for **${price}** published by **{seller}**"));
        defaultNodes.add(new DefaultNode("discordWebhook.notification.purchase.color", "#30e539"));

        // A fresh MemoryConfiguration is built each time. Dotted keys become nested sections, and
        // if two nodes ever shared a key, the later set would overwrite the earlier one.
        defaultSection = new MemoryConfiguration();
        for (DefaultNode node : defaultNodes) {
            defaultSection.set(node.key, node.value);
        }
    }

    /**
     * Returns the live shared list, not a copy, so adding or removing nodes through it changes
     * what load fills in and what the next defaultConfig clears.
     */
    public static List<DefaultNode> getDefaultNodes() {
        return defaultNodes;
    }

    /**
     * Must run after defaultConfig. It reloads the file, fills absent regenerating keys, restores
     * the category nodes only when the categories key is missing entirely, saves, and then reloads
     * again.
     */
    public void load() {
        // Reloading first means the contains checks below see the file's current contents rather
        // than values left in memory from before.
        pl.reloadConfig();
        for(DefaultNode node : defaultNodes){
            // Only absent keys are written, so a value a user has edited is kept. Nodes built with
            // regeneration off, which are all the category nodes, are skipped here.
            if(node.nodeRegeneration && !pl.getConfig().contains(node.key)){
                pl.getConfig().set(node.key, node.value);
            }
        }
        // Category nodes are restored only as a whole. If an admin deletes categories.tools, it
        // stays deleted, because per-key filling skips category nodes. If the whole categories key
        // is removed, all twenty category nodes are written back.
        if(!pl.getConfig().contains("categories")){
            for(DefaultNode node : defaultNodes){
                // The trailing dot in the prefix matters. Keys such as categories_enabled or
                // searches.categories do not match it, so only the four nodes of each of the five
                // categories are restored.
                if(node.key.startsWith("categories.")){
                    pl.getConfig().set(node.key, node.value);
                }
            }
        }
        // Saving writes the filled keys to the file. The reload that follows replaces the Java
        // objects set above, such as String[] values, with the values parsed back from that file.
        pl.saveConfig();
        pl.reloadConfig();
    }

    /**
     * Each replacement has the form "from:to" and is applied in order, replacing every occurrence.
     * Only the first colon separates the two, so "{time}:12:30" replaces {time} with "12:30".
     * Colour codes are not translated here.
     */
    @Deprecated
    public static String getStringReplaced(String path, String... replacements) {
        // The path must resolve to a string value, because replace is called on the result. Unlike
        // getStringList, no warning is logged for an undefined path.
        String message = getString(path);

        for (String replacement : replacements) {
            String[] parts = replacement.split(":", 2);
            String from = parts[0],
                    to = "";
            // "from" without a colon yields one part and the match is replaced with nothing.
            if (parts.length > 1)
                to = parts[1];
            // String.replace matches literal text, not a regex, so braces need no escaping. Each
            // step works on the previous result, so the order matters: "{a}:{b}" followed by
            // "{b}:x" turns "{a}" into "x".
            message = message.replace(from, to);
        }

        return message;
    }

    /**
     * MessageFmt receives the raw string exactly as getString returns it, with no colour
     * translation and no undefined-path warning.
     */
    public static MessageFmt getMessageFmt(String path) {
        return new MessageFmt(getString(path));
    }

    /**
     * Reads the live config on every call, so results change after load reloads. No undefined-path
     * warning is logged here.
     */
    public static String getString(String path) {
        return pl.getConfig().getString(path);
    }

    /**
     * Turns '&' codes into colour codes, so "&cInvalid number" comes back colour-prefixed. The
     * path must hold a string, because a missing value would pass null to the translator.
     */
    public static String getStringColored(String path) {
        return ChatColor.translateAlternateColorCodes('&', pl.getConfig().getString(path));
    }

    /**
     * Returns the nested section at the path. The result may be null when nothing there is a
     * section, so callers should check it.
     */
    public static ConfigurationSection getSection(String path) {
        return pl.getConfig().getConfigurationSection(path);
    }

    /**
     * The primitive result is autoboxed, so the returned Double is never null, even for a missing
     * path.
     */
    public static Double getDouble(String path) {
        return pl.getConfig().getDouble(path);
    }

    /**
     * Like getDouble, this autoboxes a primitive, so the Integer is never null.
     */
    public static Integer getInt(String path) {
        return pl.getConfig().getInt(path);
    }

    public static boolean getBoolean(String path) {
        return pl.getConfig().getBoolean(path);
    }

    public static long getLong(String path) {
        return pl.getConfig().getLong(path);
    }

    /**
     * Only logs a warning through the plugin instance's logger and returns nothing, so the caller
     * still reads the path afterward. Among the methods here, only getStringList calls it.
     */
    private static void check(String path){
        if(!pl.getConfig().contains(path)){
            MarketPlace.getInstance().getLogger().warning("Trying to read an undefined configuration node: "+path);
        }
    }

    /**
     * ArrayMessageFmt receives the uncoloured list. Because it goes through getStringList, an
     * undefined path logs a warning first.
     */
    public static ArrayMessageFmt getArrayFmt(String path) {
        return new ArrayMessageFmt(getStringList(path));
    }

    /**
     * The warning comes before the read, so a missing path is reported even though a list is still
     * returned.
     */
    public static List<String> getStringList(String path) {
        check(path);
        return pl.getConfig().getStringList(path);
    }

    /**
     * Each line is colour-translated independently into a new list. This method skips check, so an
     * undefined path produces no warning.
     */
    public static List<String> getStringListColored(String path) {
        return pl.getConfig().getStringList(path).stream().map(line ->
                ChatColor.translateAlternateColorCodes('&', line)).collect(Collectors.toList());
    }

    @Deprecated
    public static List<String> getStringListReplaced(String path, String... replacements) {
        // Colours are translated before the replacements run, so '&' codes inside replacement
        // values stay literal. For example, "{player}:&aBob" inserts the text "&aBob" unchanged.
        return getStringListColored(path).stream().map(line -> replace(line, replacements)).collect(Collectors.toList());
    }

    /**
     * Uses the same splitting and in-order literal replacement as getStringReplaced, applied to
     * one line, and does no colour handling of its own.
     */
    private static String replace(String text, String... replacements) {
        String result = text;
        for (String replacement : replacements) {
            String[] parts = replacement.split(":", 2);
            // "key" without a colon splits into a single part, meaning an empty replacement value
            result = result.replace(parts[0], parts.length > 1 ? parts[1] : "");
        }

        return result;
    }

    /**
     * One default entry: a dotted key, a value of any type set into the config, optional comment
     * lines, and a regeneration flag that load checks. The fields are public and can be changed
     * after construction.
     */
    public static class DefaultNode {
        public String key;
        public Object value;
        public String[] comment;

        /**
         * True unless the boolean constructor is used. When it is false, load's per-key filling
         * skips the node, so that node comes back only through the categories restore.
         */
        protected boolean nodeRegeneration = true;

        /**
         * When no comment strings are passed, varargs gives an empty array rather than null. In
         * the shown calls, value is a Boolean, Integer, Double, String or String[].
         */
        public DefaultNode(String key, Object value, String... comment) {
            this.key = key;
            this.value = value;
            this.comment = comment;
        }

        /**
         * A boolean in third position selects this constructor, so ("k", "v", false) makes a
         * non-regenerating node whose value is "v". To store false as the value together with a
         * comment, pass a String in third position instead.
         */
        public DefaultNode(String key, Object value, boolean nodeRegeneration, String... comment){
            // Delegating first sets the key, value and comment, and only then overrides the
            // default true flag.
            this(key, value, comment);
            this.nodeRegeneration = nodeRegeneration;
        }
    }

}
