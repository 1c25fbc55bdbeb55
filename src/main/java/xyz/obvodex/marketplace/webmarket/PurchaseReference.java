/*
 * Says where a purchase was made and reads each constant's display text from config under its
 * lowercased name.
 */
package xyz.obvodex.marketplace.webmarket;

import xyz.obvodex.marketplace.configuration.ConfigManager;

public enum PurchaseReference {

	WEBMARKET, INGAME; //info about where the purchase was made

	public static String getConfigName(String condition) {
		// Case-insensitive, and an unknown name makes valueOf throw IllegalArgumentException.
		return valueOf(condition.toUpperCase()).getConfigName();
	}

	public String getConfigName() {
		return ConfigManager.getString("menu.marketplace.reference." + name().toLowerCase());
	}

}
