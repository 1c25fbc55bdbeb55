package xyz.obvodex.marketplace.webmarket;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import lombok.SneakyThrows;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.database.DatabaseManager;

public class WebMarket {

	public static final int PROTOCOL_VERSION = 3;

	//Configuration data

	public static boolean isEnabled() {
		return ConfigManager.getBoolean("webmarket.enabled");
	}

	public static String getTableName() {
		return ConfigManager.getString("database.tables.webaccounts");
	}

	public static String getInfoTableName() {
		return ConfigManager.getString("database.tables.sync_info");
	}

	private static JSONParser parser = new JSONParser();

	/**
	 * Get the delivery list of this user
	 * @param uuid Player UUID
	 * @return List of IDs that can be claimed by the user in database
	 */
	public static JSONArray getDeliveries(UUID uuid) {
		// The table name comes from config and is concatenated, since identifiers cannot be bound;
		// only the uuid is a parameter.
		try (PreparedStatement st = DatabaseManager.getPreparedStatement("select `deliveries` from "+WebMarket.getTableName()+" where `uuid`=?")){
			st.setString(1, uuid.toString());
			ResultSet rs = st.executeQuery();
			// Only the first matching row is read.
			if(rs.next()) {
				return (JSONArray) parser.parse(rs.getString("deliveries"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	/**
	 * Remove a delivery from user's list
	 * @param uuid The user uuid
	 * @param uniqueId The delivery unique id
	 */
	@SneakyThrows
	public static void removeDelivery(UUID uuid, String uniqueId) {
		JSONArray deliveries = WebMarket.getDeliveries(uuid);
		// Removes only the first element equal to this string. If nothing matches, as when the
		// list could not be read, nothing is written back.
		if (!deliveries.remove(uniqueId)) return;

		//update database
		try (PreparedStatement st = DatabaseManager.getPreparedStatement("update "+WebMarket.getTableName()+" set `deliveries` = ? where `uuid` = ?")){
			st.setString(1, deliveries.toString());
			st.setString(2, uuid.toString());
			st.executeUpdate();
		}
	}
	
}
