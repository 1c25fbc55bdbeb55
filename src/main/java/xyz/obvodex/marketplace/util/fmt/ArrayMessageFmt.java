/*
 * Formats a list of message lines. Each line has every placeholder key from the inherited map
 * replaced by its value, and then optionally goes through a transform. The default transform
 * translates '&' color codes.
 */
package xyz.obvodex.marketplace.util.fmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.ChatColor;

public class ArrayMessageFmt extends IFormat<List<String>>{

	public ArrayMessageFmt(List<String> args) {
		super(args);
	}
	
	private String colorize(String msg) {
		return ChatColor.translateAlternateColorCodes('&', msg);
	}
	
	/**
	 * 
	 * @return the list without colors applied
	 */
	public List<String> buildUncolorized() {
		return build(null);
	}
	
	@Override
	public List<String> build() {
		return build(this::colorize);
	}
	
	public List<String> build(Function<? super String, ? extends String> function) {
		List<String> messages = new ArrayList<>();
		
		// Keys are applied in HashMap iteration order, so if one value contains another key, that
		// key may or may not be replaced again.
		for(String message : message) {
			for(Map.Entry<String, String> f : format.entrySet()) {
				message = message.replace(f.getKey(), f.getValue());
			}
			
			// A null function, as passed by buildUncolorized, keeps the replaced text as is.
			if(function != null) {
				message = function.apply(message);
			}
			messages.add(message);
		}
		
		return messages;
	}

	@Override
	public List<String> colored() {
		return build();
	}
	
}
