/*
 * Manages a player's web market balance, stored in the money column of the web market table,
 * through three configured argument words. Check reads a balance, deposit moves money from the
 * Vault economy into it, and withdraw moves it back out. Targets are found by matching a key
 * against either the uuid or the name column, defaulting to the sender's own UUID. Each action
 * queries the database in an async task, then does the economy transfer and balance update inside
 * a sync task, pairing each economy change with a reverse change when the database step does not
 * go through.
 */
package xyz.obvodex.marketplace.commands;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.webmarket.WebMarket;

public class CommandWallet extends ISubCommand {

    @Override
    public boolean onCommand(String[] args) {
        if(args.length > 0) {
            String arg = args[0];
            if(arg.equalsIgnoreCase(ConfigManager.getString("command.wallet.arguments.check"))) {
                // The key defaults to the sender's UUID for players and is replaced by args[1]
                // when given, so any account can be checked by UUID or name.
                String key = "";
                if(sender instanceof Player) {
                    key = ((Player) sender).getUniqueId().toString();
                }
                if(args.length > 1) {
                    key = args[1];
                }
                String finalKey = key;
                Helper.async(() -> {
                    try(PreparedStatement st = DatabaseManager.getPreparedStatement("select `money` from `"+WebMarket.getTableName()+"` where `uuid`=? or `name`=?")) {
                        st.setString(1, finalKey);
                        st.setString(2, finalKey);
                        ResultSet rs = st.executeQuery();
                        // Only the first matching row is read. When none matches, the
                        // invalid-account message is sent instead of a zero balance.
                        boolean result = rs.next();
                        double money = 0;
                        if(result) money = rs.getDouble("money");
                        double finalMoney = money;
                        Helper.sync(() -> {
                            if(result) {
                                sendMessage(sender, ConfigManager.getStringReplaced("webmarket.account.money", "{money}:" + Helper.formatPrice(finalMoney)));
                            } else sendMessage(sender, ConfigManager.getString("webmarket.account.invalid"));
                        });
                    } catch(Exception e) {
                        sendMessage(sender, ConfigManager.getString("webmarket.account.error"));
                        e.printStackTrace();
                    }
                });
                return true;
            } else if((arg.equalsIgnoreCase(ConfigManager.getString("command.wallet.arguments.deposit")) || arg.equalsIgnoreCase(ConfigManager.getString("command.wallet.arguments.withdraw"))) && args.length > 1) {
                // This branch is reached only for deposit or withdraw with at least one more
                // argument; otherwise the method falls through and returns false.
                double cantidad = 0;
                String key = "";
                if(sender instanceof Player) {
                    key = ((Player) sender).getUniqueId().toString();
                }
                // A numeric args[1] is taken as the amount for the sender's own account. Otherwise
                // args[1] is the account key and args[2] must be numeric: 'deposit Steve 25'
                // targets Steve with 25, while 'deposit Steve' returns false.
                if(Helper.isNumber(args[1])) {
                    cantidad = Double.parseDouble(args[1]);
                } else {
                    key = args[1];
                    if(args.length > 2 && Helper.isNumber(args[2])) {
                        cantidad = Double.parseDouble(args[2]);
                    } else return false;
                }
                double finalCantidad = cantidad;
                String finalKey = key;
                Helper.async(() -> {
                    try(PreparedStatement st = DatabaseManager.getPreparedStatement("select `uuid`, `money` from `"+WebMarket.getTableName()+"` where `uuid`=? or `name`=?")) {
                        st.setString(1, finalKey);
                        st.setString(2, finalKey);
                        ResultSet rs = st.executeQuery();
                        boolean result = rs.next();
                        if(result) {
                            // The uuid read from the row, not the typed key, is used for both the
                            // Vault account and the later update, so a match by name still updates
                            // the row by UUID.
                            UUID uuid = UUID.fromString(rs.getString("uuid"));
                            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                            double money = rs.getDouble("money");
                            Helper.sync(() -> {
                                // The action word is matched again inside the sync task because
                                // arg is carried into the lambda and decides which transfer runs.
                                if(arg.equalsIgnoreCase(ConfigManager.getString("command.wallet.arguments.deposit"))) {
                                    // Deposit takes the money from the economy first and only then
                                    // adds it to the table. If the update throws, the same amount
                                    // is paid back to the player.
                                    if (MarketPlace.getInstance().economy.has(player, finalCantidad)) {
                                        EconomyResponse r = MarketPlace.getInstance().economy.withdrawPlayer(player, finalCantidad);
                                        if (r.type == EconomyResponse.ResponseType.SUCCESS) {
                                            try (PreparedStatement st2 = DatabaseManager.getPreparedStatement("update `" + WebMarket.getTableName() + "` set `money`=`money`+? where `uuid`=?")) {
                                                st2.setDouble(1, finalCantidad);
                                                st2.setString(2, uuid.toString());
                                                st2.executeUpdate();
                                                sendMessage(sender, ConfigManager.getStringReplaced("webmarket.account.deposit", "{money}:" + Helper.formatPrice(finalCantidad)));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                MarketPlace.getInstance().economy.depositPlayer(player, finalCantidad);
                                                sendMessage(sender, ConfigManager.getString("webmarket.account.error"));
                                            }
                                        } else {
                                            MarketPlace.getInstance().getLogger().warning(r.errorMessage);
                                            sendMessage(sender, ConfigManager.getString("webmarket.account.error"));
                                        }
                                    } else sendMessage(sender, ConfigManager.getStringReplaced("misc.nomoney"));
                                } else if(arg.equalsIgnoreCase(ConfigManager.getString("command.wallet.arguments.withdraw"))) {
                                    if(ConfigManager.getBoolean("webmarket.account.allow_withdraw")) {
                                        // The balance read earlier gives an early check: with 50
                                        // in the wallet, a withdraw of 80 gives 50 - 80 < 0 and
                                        // sends the no-money message without touching the economy.
                                        if (money - finalCantidad >= 0) {
                                            // When Helper.canDeposit refuses the amount, the
                                            // moneylimit message is sent and nothing is changed.
                                            if(!Helper.canDeposit(player, finalCantidad)) {
                                                sendMessage(sender, ConfigManager.getStringColored("misc.moneylimit"));
                                                return;
                                            }
                                            // Withdraw pays out through the economy first and then
                                            // subtracts from the table.
                                            EconomyResponse r = MarketPlace.getInstance().economy.depositPlayer(player, finalCantidad);
                                            if (r.type == EconomyResponse.ResponseType.SUCCESS) {
                                                // The money>=? condition re-checks the balance
                                                // inside the database, so if it has dropped since
                                                // the earlier read, the update touches no rows.
                                                try (PreparedStatement st2 = DatabaseManager.getPreparedStatement("update `" + WebMarket.getTableName() + "` set `money`=`money`-? where `uuid`=? and `money`>=?")) {
                                                    st2.setDouble(1, finalCantidad);
                                                    st2.setString(2, uuid.toString());
                                                    st2.setDouble(3, finalCantidad);
                                                    // Zero updated rows means the stored balance no
                                                    // longer covered the amount, so the payout is taken
                                                    // back from the economy.
                                                    if(st2.executeUpdate() == 0) {
                                                        MarketPlace.getInstance().economy.withdrawPlayer(player, finalCantidad);
                                                        sendMessage(sender, ConfigManager.getString("misc.nomoney"));
                                                        return;
                                                    }
                                                    sendMessage(sender, ConfigManager.getStringReplaced("webmarket.account.withdraw", "{money}:" + Helper.formatPrice(finalCantidad)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Any exception during the update also withdraws the
                                                    // amount that was just paid out.
                                                    MarketPlace.getInstance().economy.withdrawPlayer(player, finalCantidad);
                                                    sendMessage(sender, ConfigManager.getString("webmarket.account.error"));
                                                }
                                            } else {
                                                MarketPlace.getInstance().getLogger().warning(r.errorMessage);
                                                sendMessage(sender, ConfigManager.getString("webmarket.account.error"));
                                            }
                                        } else sendMessage(sender, ConfigManager.getString("misc.nomoney"));
                                    } else sendMessage(sender, ConfigManager.getString("misc.disabled"));
                                }
                            });
                        } else Helper.sync(() -> sendMessage(sender, ConfigManager.getString("webmarket.account.invalid")));
                    } catch(Exception e) {
                        sendMessage(sender, ConfigManager.getString("webmarket.account.error"));
                        e.printStackTrace();
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return WebMarket.isEnabled();
    }

    @Override
    public String getName() {
        return "wallet";
    }
}
