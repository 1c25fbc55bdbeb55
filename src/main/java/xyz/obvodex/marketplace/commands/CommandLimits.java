/*
 * Shows and edits listing-slot limits through LimitsManager. With no arguments, a player holding
 * market.limits.see sees their own used and maximum slots. "get <player>" shows another player's
 * slots; a name that is not online is passed on unchanged as the identifier. "set", "increment"
 * and "decrement" <player> <amount> need market.limits.edit and an online target. Lookups and
 * updates run through Helper.async and report to the sender from there, and a false return makes
 * CommandMain print this subcommand's help.
 */
package xyz.obvodex.marketplace.commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.api.LimitsManager;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.limits.NotSupportedInThisMethodException;
import xyz.obvodex.marketplace.util.Helper;

public class CommandLimits extends ISubCommand {
    @Override
    public boolean onCommand(String[] args) {
        Player player = null;

        if(sender instanceof Player)
            player = (Player) sender;

        // Any sender with no arguments who is not a player holding market.limits.see ends up
        // returning false, so help is printed.
        if(args.length == 0 && sender.hasPermission("market.limits.see")) {
            if(player != null) {
                String uuid = player.getUniqueId().toString();

                Helper.async(() -> {
                    try {
                        int max = LimitsManager.getPlayerSlots(uuid);
                        int used = LimitsManager.getListings(uuid);

                        // A limit of -1 is shown as a fixed symbol instead of the number.
                        Helper.sendMessage(sender, ConfigManager.getMessageFmt("limits.visualize")
                                .format("{used}", String.valueOf(used))
                                .format("{limit}", max == -1 ? "âˆž" : String.valueOf(max))
                                .colored());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Helper.sendMessage(sender, "&e" + e.getMessage());
                    }
                });

                return true;
            }

            return false;
        }

        if(args.length < 2) return false;

        Player otherPlayer = Bukkit.getPlayerExact(args[1]);
        // An online player resolves to their UUID string; otherwise the raw second argument is
        // handed to LimitsManager as it is.
        final String uuid = otherPlayer != null ? otherPlayer.getUniqueId().toString() : args[1];
        String optionString = args[0];

        // Without market.limits.visualize_others, "get" falls through to the checks below and,
        // lacking a third argument, returns false.
        if(optionString.equalsIgnoreCase("get") && sender.hasPermission("market.limits.visualize_others")) {
            Helper.async(() -> {
                try {
                    int max = LimitsManager.getPlayerSlots(uuid);
                    int used = LimitsManager.getListings(uuid);

                    Helper.sendMessage(sender, ConfigManager.getMessageFmt("limits.visualize_other")
                            .format("{player}", args[1])
                            .format("{used}", String.valueOf(used))
                            .format("{limit}", max == -1 ? "âˆž" : String.valueOf(max))
                            .colored());
                } catch (NotSupportedInThisMethodException ex) {
                    Helper.sendMessage(sender, "&e" + ex.getMessage());
                }
            });

            return true;
        }

        if(args.length < 3) return false;
        if(!Helper.isNumber(args[2])) {
            Helper.sendMessage(sender, ConfigManager.getStringColored("messages.invalidnumber"));
            return false;
        }

        // The amount is used as an absolute value by "set" and as a signed delta by increment and
        // decrement.
        int amount = Integer.valueOf(args[2]);

        if(sender.hasPermission("market.limits.edit")) {
            // Editing requires the target to be online because setPlayerSlots takes a Player and
            // not an identifier string.
            if(otherPlayer == null) {
                Helper.sendMessage(sender, "&cThis player is not online");
                return true;
            }

            if(optionString.equalsIgnoreCase("set")) {
                Helper.async(() -> {
                    try {
                        LimitsManager.setPlayerSlots(otherPlayer, amount);
                        Helper.sendMessage(sender, "&aYou set " + args[1] + " slots to " + amount);
                    } catch (NotSupportedInThisMethodException e) {
                        Helper.sendMessage(sender, "&e" + e.getMessage());
                    }
                });

                return true;
            }
            else if(optionString.equalsIgnoreCase("increment") || optionString.equalsIgnoreCase("decrement")) {
                // For example, decrement 5 on a player at 10 slots gives toAdd = -5, so the task
                // reads 10 and stores 5.
                int toAdd = optionString.equalsIgnoreCase("increment") ? amount : -amount;

                Helper.async(() -> {
                    try {
                        int actual = LimitsManager.getPlayerSlots(otherPlayer.getUniqueId().toString());

                        LimitsManager.setPlayerSlots(otherPlayer, actual + toAdd);

                        Helper.sendMessage(sender, "&aYou set " + args[1] + " slots to " + (actual + toAdd));
                    } catch (NotSupportedInThisMethodException e) {
                        Helper.sendMessage(sender, "&e" + e.getMessage());
                    }
                });

                return true;
            }
        }

        // An unknown option, or a sender without market.limits.edit, returns false so help is
        // shown.
        return false;
    }

    @Override
    public String getName() {
        return "limits";
    }
}
