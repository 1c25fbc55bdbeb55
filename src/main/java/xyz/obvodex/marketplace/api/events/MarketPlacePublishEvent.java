/*
 * Passes a pending listing to listeners: the seller, the item, the price, the tax rate, the tax
 * amount and the chosen publish options. Any listener can veto it by setting the cancelled flag.
 * Bukkit finds listeners through the static handler list, which both getHandlers and
 * getHandlerList return, so every instance shares one list.
 */
package xyz.obvodex.marketplace.api.events;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketPlaceAPI.PublishOptions;

/**
 * Fired before a listing is stored. Cancelling it stops the publish with DENIED_BY_EVENT.
 */
public class MarketPlacePublishEvent extends MarketPlaceEvent implements Cancellable {
    /**
     * One list for the whole class, shared by every event instance.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final ItemStack item;
    /**
     * taxPrice is stored as passed in; nothing here derives it from price and taxPercent or checks
     * it against them.
     */
    private final double price, taxPercent, taxPrice;
    private final List<PublishOptions> options;
    /**
     * Starts false, so the publish goes ahead unless some listener sets it.
     */
    private boolean cancelled;

    public MarketPlacePublishEvent(Player player, ItemStack item, double price, double taxPercent, double taxPrice, List<PublishOptions> options) {
        this.player = player;
        this.item = item;
        this.price = price;
        this.taxPercent = taxPercent;
        this.taxPrice = taxPrice;
        this.options = options;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    public double getPrice() {
        return price;
    }

    public double getTaxPercent() {
        return taxPercent;
    }

    public double getTaxPrice() {
        return taxPrice;
    }

    /**
     * Returns the same list the constructor was given, not a copy.
     */
    public List<PublishOptions> getOptions() {
        return options;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit calls this static method by name when it registers listeners for the event.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
