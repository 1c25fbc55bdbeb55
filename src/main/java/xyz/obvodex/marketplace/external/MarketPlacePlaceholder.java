/*
 * Resolves marketplace placeholder text for a player: last_N describes the Nth entry of the
 * plugin's latest listings, limits and limits_remaining report slot counts from LimitsManager, and
 * published reports the player's listing count. Unmatched triggers and failed limit lookups return
 * null.
 */
package xyz.obvodex.marketplace.external;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.LimitsManager;
import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.util.Helper;

public class MarketPlacePlaceholder extends PlaceholderExpansion {
  public String getIdentifier() {
    return "marketplace";
  }
  
  public String getPlugin() {
    return "MarketPlace";
  }
  
  public String getAuthor() {
    return "marketdev";
  }
  
  public String getVersion() {
    return "1.1";
  }
  
  @SuppressWarnings("deprecation")
  public String onPlaceholderRequest(Player player, String trigger) {
    // Triggers split on underscores, so last_2 becomes last and 2, and index 1 selects the second
    // entry of the latest collection in its iteration order.
    String[] args = trigger.split("_");
    if (args.length > 1 && 
      args[0].equalsIgnoreCase("last") && Helper.isNumber(args[1])) {
      int index = Integer.parseInt(args[1]) - 1;
      MarketItem[] items = MarketPlace.getInstance().latest.toArray(new MarketItem[0]);
      if (index >= 0 && items.length > index) {
        MarketItem item = items[index];
        return ConfigManager.getStringReplaced("placeholderapi.latest", "{item}:" + 
            Helper.itemName(item.getItemStack(), player), "{price}:" + item.getPrice(), "{seller}:" + 
            item.getSellerName());
      } 
      // Reached for N of zero or below, or N past the collection size.
      return ConfigManager.getStringColored("placeholderapi.no_item");
    } 
    if (args.length > 0)
      if (args[0].equalsIgnoreCase("limits")) {
        if (args.length > 1 && args[1].equalsIgnoreCase("remaining")) {
          try {
            int slots = LimitsManager.getPlayerSlots(player.getUniqueId().toString());
            int used = LimitsManager.getListings(player.getUniqueId().toString());
            // A slot count of -1 yields a fixed marker string instead of a number; otherwise 10
            // slots with 3 listings gives 7.
            return (slots == -1) ? "\u00e2\u02c6\u017e" : String.valueOf((slots - used));
          } catch (Exception e) {
            e.printStackTrace();
          } 
        } else {
          // Any second part other than remaining, or none at all, reports the total slot count.
          try {
            int slots = LimitsManager.getPlayerSlots(player.getUniqueId().toString());
            return (slots == -1) ? "\u00e2\u02c6\u017e" : String.valueOf(slots);
          } catch (Exception e) {
            e.printStackTrace();
          } 
        } 
      } else if (args[0].equalsIgnoreCase("published")) {
        return String.valueOf(LimitsManager.getListings(player.getUniqueId().toString()));
      }  
    return null;
  }
}
