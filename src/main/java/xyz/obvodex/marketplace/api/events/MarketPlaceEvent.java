package xyz.obvodex.marketplace.api.events;

import org.bukkit.event.Event;

/**
 * Base class for MarketPlace events
 */
public abstract class MarketPlaceEvent extends Event {
}
