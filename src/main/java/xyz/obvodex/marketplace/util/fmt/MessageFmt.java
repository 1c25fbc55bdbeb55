/*
 * Formats one string by replacing each placeholder key with its value. colored also translates '&'
 * color codes, and toString gives the uncolored result.
 */
package xyz.obvodex.marketplace.util.fmt;

import java.util.Map;

import org.bukkit.ChatColor;

public class MessageFmt extends IFormat<String> {

	public MessageFmt(String msg) {
		super(msg);
	}
	
	public MessageFmt() {}

	@Override
	public String build() {
		String formattedMessage = message;
		for(Map.Entry<String, String> f : format.entrySet()) {
			formattedMessage = formattedMessage.replace(f.getKey(), f.getValue());
		}
		return formattedMessage;
	}
	
	@Override
	public String toString() {
		return build();
	}

	@Override
	public String colored() {
		return ChatColor.translateAlternateColorCodes('&', build());
	}

}
