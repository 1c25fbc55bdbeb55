/*
 * Holds a message of type T and a map from placeholder keys to replacement text, which subclasses
 * apply in build. Setters return this so calls can be chained, and a later put for the same key
 * overwrites the earlier value.
 */
package xyz.obvodex.marketplace.util.fmt;

import java.util.HashMap;
import java.util.Map;

import xyz.obvodex.marketplace.util.Helper;

public abstract class IFormat<T> {
	
	protected T message;
	protected Map<String, String> format = new HashMap<>();
	
	public IFormat(T message) {
		this();
		this.message = message;
	}
	
	public IFormat() {}

	public boolean containsKey(String key) {
		return format.containsKey(key);
	}
	
	/**
	 * Copies only the other formatter's fields, not its message, and on duplicate keys the other's
	 * value wins.
	 */
	public IFormat<T> mergeFields(IFormat<?> other) {
		for(Map.Entry<String, String> entry : other.format.entrySet()) {
			format.put(entry.getKey(), entry.getValue());
		}
		
		return this;
	}
	
	public IFormat<T> priceFormat(String key, double price) {
		format.put(key, Helper.formatPrice(price));
		return this;
	}

	public IFormat<T> format(String key, String value) {
		format.put(key, value);
		return this;
	}

	public IFormat<T> timeAgoFormat(String key, long offerCreation) {
		format.put(key, Helper.timeAgo(offerCreation));
		return this;
	}
	
	public abstract T colored();
	public abstract T build();

}
