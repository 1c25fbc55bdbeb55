/*
 * Publishes the item in a player's hand at a given price through MarketPlaceAPI, with a two-step
 * confirmation for publishing that carries a tax. The first attempt is sent with TAX_AS_ERROR. If
 * the API answers TAX_CONFIRMATION, a ConfirmRequest holding the item and an expiry task is stored
 * for that player in taxConfirm. Repeating the command with an equal item within the configured
 * time then publishes without that option. The static publish method turns each API error into a
 * player message before passing the result on.
 */
package xyz.obvodex.marketplace.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.api.MarketPlaceAPI;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.menu.PublishMenu;
import xyz.obvodex.marketplace.util.Helper;

public class CommandPublish extends ISubCommand {

    /**
     * Pairs the scheduler task that expires a pending tax confirmation with the item it was issued
     * for. cancel stops that task so it cannot later remove a newer request.
     */
    public static class ConfirmRequest{
        protected int taskId;
        protected ItemStack item;

        public ConfirmRequest(int taskId, ItemStack item){
            this.taskId = taskId;
            this.item = item;
        }

        public void cancel(){
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one pending confirmation, and a new request
     * replaces the old one.
     */
    public static Map<UUID, ConfirmRequest> taxConfirm = new HashMap<>();

    private void requestConfirm(UUID player, ItemStack item){
        BukkitRunnable runnable = new BukkitRunnable() {
            @Override
            public void run() {
                ConfirmRequest request = taxConfirm.get(player);
                if(request != null) {
                    // The stored request is removed only if it still belongs to this task. A
                    // request replaced since then has a different task id and stays.
                    if (request.taskId == this.getTaskId()) {
                        Player owner = Bukkit.getPlayer(player);
                        if (owner != null)
                            Helper.sendMessage(owner, ConfigManager.getString("tax.publish.confirm_cancel"));
                        taxConfirm.remove(player);
                    }
                }
            }
        };
        // confirm_time is in seconds and is multiplied by 20 because the Bukkit scheduler counts
        // ticks, 20 per second; a value of 30 gives a 600-tick delay.
        runnable.runTaskLater(MarketPlace.getInstance(), ConfigManager.getLong("tax.publish.confirm_time") * 20);
        taxConfirm.put(player, new ConfirmRequest(runnable.getTaskId(), item));
    }

    @Override
    public boolean onCommand(String[] args) {
        if (!(this.sender instanceof Player)) {
            Helper.sendMessage(this.sender, "&cOnly players can execute this command");
            return true;
        }

        Player sender = (Player) this.sender;
        ItemStack senderItem = sender.getItemInHand();

        // Without a price, the command opens the publish menu for the held item when that menu is
        // enabled. It returns false when the menu is disabled or the hand is empty.
        if(args.length == 0){
            if(ConfigManager.getBoolean("publish.publish_menu.enabled")){
                if(senderItem == null || senderItem.getType().equals(Material.AIR)) {
                    Helper.sendMessage(sender, ConfigManager.getString("publish.invaliditem"));
                    return false;
                }
                new PublishMenu(sender.getItemInHand()).open(sender);
                return true;
            }
            return false;
        }

        if(!Helper.isNumber(args[0])){
            Helper.sendMessage(sender, ConfigManager.getString("messages.invalidnumber"));
            return true;
        }
        double price = Double.parseDouble(args[0]);

        List<MarketPlaceAPI.PublishOptions> options = new ArrayList<>();
        ConfirmRequest confirmation = taxConfirm.get(sender.getUniqueId());
        // TAX_AS_ERROR is left out only when a pending confirmation exists and its item equals the
        // held one. Either way the pending request is cancelled and cleared, so a confirmation is
        // used only once.
        if(confirmation == null){
            options.add(MarketPlaceAPI.PublishOptions.TAX_AS_ERROR);
        }else{
            if(!confirmation.item.equals(senderItem)) options.add(MarketPlaceAPI.PublishOptions.TAX_AS_ERROR);
            confirmation.cancel();
            taxConfirm.remove(sender.getUniqueId());
        }

        // The item leaves the hand before publishing and is put back in the callback on any
        // failure, so the player keeps it when nothing is published.
        sender.setItemInHand(null);

        publish(sender, senderItem, price, options, (result) -> {
            if(!result.isSuccess()){
                if(result.getError().equals(MarketPlaceAPI.PublishResult.ErrorType.TAX_CONFIRMATION)){
                    // A TAX_CONFIRMATION answer stores the same item, so repeating the command
                    // with it unchanged confirms the tax.
                    requestConfirm(sender.getUniqueId(), senderItem);
                }
                sender.setItemInHand(senderItem);
            }
        });
        return true;
    }

    public static void publish(Player player, ItemStack item, double price, List<MarketPlaceAPI.PublishOptions> options, Consumer<MarketPlaceAPI.PublishResult> result){
        MarketPlaceAPI.publishItem(player, item, price, options, (r) -> {
            if(!r.isSuccess()) {
                switch (r.getError()) {
                    // A denial by an event sends no message from this method.
                    case DENIED_BY_EVENT:
                        break;
                    case TOO_MUCH_IDENTICAL:
                        Helper.sendMessage(player, ConfigManager.getString("publish.identical_message"));
                        break;
                    case PUBLISH_DISABLED:
                        Helper.sendMessage(player, ConfigManager.getString("misc.disabled"));
                        break;
                    case INVALID_ITEM:
                        Helper.sendMessage(player, ConfigManager.getString("publish.invaliditem"));
                        break;
                    case BLACKLISTED_ID_ITEM:
                    case BLACKLISTED_NAME_ITEM:
                    case BLACKLISTED_LORE_ITEM:
                        Helper.sendMessage(player, ConfigManager.getString("blacklist.message"));
                        break;
                    case PRICE_OUT_OF_BOUND:
                        Helper.sendMessage(player, ConfigManager.getString("publish.price.error"));
                        break;
                    case NO_MONEY:
                        Helper.sendMessage(player, ConfigManager.getStringReplaced("tax.publish.nomoney", "{money}:" + Helper.formatPrice(r.getTaxPrice())));
                        break;
                    case TAX_CONFIRMATION:
                        Helper.sendMessage(player, ConfigManager.getStringReplaced("tax.publish.confirm", "{money}:" + Helper.formatPrice(r.getTaxPrice()), "{tax}:" + Helper.formatPrice(r.getTaxPercent())));
                        break;
                    case LIMITS_REACHED:
                        Helper.sendMessage(player, ConfigManager.getStringReplaced("limits.reach", "{number}:" + r.getLimits()));
                        break;
                    case INTERNAL_ERROR:
                        Helper.sendMessage(player, ConfigManager.getStringColored("publish.error"));
                        break;
                    case ECONOMY_ERROR:
                        Helper.sendMessage(player, ConfigManager.getStringColored("publish.error"));
                        Helper.sendMessage(player, r.getEconomyResponse().errorMessage);
                        MarketPlace.getInstance().getLogger().warning("Economy error: " + r.getEconomyResponse().errorMessage);
                        break;
                    case BLACKLISTED_WORLD:
                        Helper.sendMessage(player, ConfigManager.getStringColored("misc.blacklisted_world"));
                        break;
                    // Error types without their own case are logged by name and answered with the
                    // generic publish error.
                    default:
                        MarketPlace.getInstance().getLogger().info("Uncaught error " + r.getError().name() + " on publishing an item");
                        Helper.sendMessage(player, ConfigManager.getString("publish.error"));
                        break;
                }
            }
            // The caller's consumer runs after the message, on success and failure alike, and may
            // be null.
            if(result != null) result.accept(r);
        });
    }

    @Override
    public String getName() {
        return "publish";
    }
}
