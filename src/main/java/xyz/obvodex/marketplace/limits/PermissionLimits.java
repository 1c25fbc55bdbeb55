/*
 * Computes a player's listing slots from limits.permissions entries of the form permission=number,
 * combining held permissions by summing them when limits.multiple is stack and by taking the
 * largest otherwise, with limits.default when none apply.
 */
package xyz.obvodex.marketplace.limits;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.util.Helper;

public class PermissionLimits {
  public static int getPlayerSlots(Player player) {
    Map<String, Integer> permissions = new HashMap<>();
    for (String entry : ConfigManager.getStringList("limits.permissions")) {
      String[] permission = entry.split("=");
      // A held permission mapped to -1 returns -1 at once, ahead of the number check and the
      // combining step.
      if (permission[1].equalsIgnoreCase("-1") && player.hasPermission(permission[0]))
        return -1; 
      // One non-numeric value ends the whole lookup with the default, even when other entries
      // match.
      if (!Helper.isNumber(permission[1])) {
        MarketPlace.getInstance().getLogger().warning("Error parsing permission " + permission[0] + ", " + permission[1] + " must be a number!");
        return ConfigManager.getInt("limits.default");
      } 
      permissions.put(permission[0], Integer.parseInt(permission[1]));
    } 
    return ConfigManager.getString("limits.multiple").equalsIgnoreCase("stack") ? stackPermissions(player, permissions) : highestPermission(player, permissions);
  }
  
  private static int stackPermissions(Player player, Map<String, Integer> permissions) {
    int limit = 0;
    boolean any = false;
    for (Map.Entry<String, Integer> permission : permissions.entrySet()) {
      if (player.hasPermission(permission.getKey())) {
        any = true;
        // Holding a=5 and b=3 gives 8.
        limit += permission.getValue();
      } 
    } 
    return any ? limit : ConfigManager.getInt("limits.default");
  }
  
  private static int highestPermission(Player player, Map<String, Integer> permissions) {
    int limit = 0;
    boolean any = false;
    for (Map.Entry<String, Integer> permission : permissions.entrySet()) {
      if (player.hasPermission(permission.getKey())) {
        // As limit starts at 0, a held permission worth 0 never counts, so holding only that one
        // returns the default.
        if (permission.getValue() <= limit)
          continue; 
        any = true;
        limit = permission.getValue();
      } 
    } 
    return any ? limit : ConfigManager.getInt("limits.default");
  }
}
