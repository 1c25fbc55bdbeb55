/*
 * Lets a player set the PIN for the web market. The first argument is salted with 32 random bytes,
 * hashed with SHA-256 and stored together with its salt in the web market table, keyed by the
 * player's UUID. The database work runs asynchronously and the outcome message is sent from a sync
 * task. The command reports itself enabled only while WebMarket.isEnabled() is true.
 */
package xyz.obvodex.marketplace.commands;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.PreparedStatement;

import org.bukkit.entity.Player;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;
import xyz.obvodex.marketplace.util.Helper;
import xyz.obvodex.marketplace.webmarket.WebMarket;

public class CommandSetPin extends ISubCommand {

    @Override
    public boolean onCommand(String[] args) {
        if(sender instanceof Player) {
            Player player = (Player) sender;
            if(args.length > 0) {
                Helper.async(() -> {
                    // The upsert creates a row with '[]' deliveries and wishlist for a new player.
                    // On a duplicate key it replaces only the password, so an existing row keeps
                    // its other columns.
                    try(PreparedStatement st = DatabaseManager.getPreparedStatement("insert into `"+WebMarket.getTableName()+"` (`uuid`, `name`, `password`, `deliveries`, `wishlist`) values (?, ?, ?, '[]', '[]') on duplicate key update `password`=?")) {
                        // Stored value: 32-byte salt followed by sha256(salt + pin)
                        byte[] mHash = new byte[64];
                        SecureRandom random = new SecureRandom();
                        byte[] salt = new byte[32];
                        // A fresh salt is drawn on each call, so setting the same PIN twice stores
                        // different values.
                        random.nextBytes(salt);
                        byte[] password = args[0].getBytes(StandardCharsets.UTF_8);
                        byte[] result = new byte[salt.length + password.length];
                        System.arraycopy(salt, 0, result, 0, salt.length);
                        System.arraycopy(password, 0, result, salt.length, password.length);
                        // The digest input is the salt bytes followed by the UTF-8 PIN bytes, and
                        // password is reused to hold the 32-byte digest.
                        password = Hashing.sha256().hashBytes(result).asBytes();
                        // mHash is filled exactly: the 32 salt bytes at offset 0 and the 32-byte
                        // SHA-256 digest at offset 32.
                        System.arraycopy(salt, 0, mHash, 0, salt.length);
                        System.arraycopy(password, 0, mHash, salt.length, password.length);
                        st.setString(1, player.getUniqueId().toString());
                        st.setString(2, player.getName());
                        st.setBytes(3, mHash);
                        // The same bytes fill both the insert value and the on-duplicate update
                        // value.
                        st.setBytes(4, mHash);
                        st.executeUpdate();
                        Helper.sync(() -> {
                            sendMessage(sender, ConfigManager.getString("webmarket.pin.done"));
                        });
                    } catch(Exception e) {
                        Helper.sync(() -> {
                            sendMessage(sender, ConfigManager.getString("webmarket.pin.error"));
                        });
                        e.printStackTrace();
                    }
                });
            } else {
                sendMessage(sender, ConfigManager.getString("webmarket.pin.empty"));
            }
        } else {
            sendMessage(sender, "&cThis command is for players");
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        return WebMarket.isEnabled();
    }

    @Override
    public String getName() {
        return "setpin";
    }
}
