/*
 * Hands listeners the MarketItem about to be bought, with the tax rate and tax amount, and lets
 * them veto the purchase through the cancelled flag. Like the publish event, it keeps one static
 * HandlerList that both getHandlers and getHandlerList return.
 */
package xyz.obvodex.marketplace.api.events;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

import xyz.obvodex.marketplace.api.MarketItem;

/**
 * Fired before a listing is bought. Cancelling it stops the purchase with DENIED_BY_EVENT.
 */
public class MarketPlacePurchaseEvent extends MarketPlaceEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final MarketItem item;
    private final double taxPercent, taxPrice;
    /**
     * Starts false, so the purchase goes ahead unless some listener sets it.
     */
    private boolean cancelled;

    public MarketPlacePurchaseEvent(MarketItem item, double taxPercent, double taxPrice) {
        this.item = item;
        this.taxPercent = taxPercent;
        this.taxPrice = taxPrice;
    }

    public MarketItem getItem() {
        return item;
    }

    public double getTaxPercent() {
        return taxPercent;
    }

    public double getTaxPrice() {
        return taxPrice;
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
     * Bukkit looks this static method up by name when it registers listeners.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
