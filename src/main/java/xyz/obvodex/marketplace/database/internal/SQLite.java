package xyz.obvodex.marketplace.database.internal;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import lombok.SneakyThrows;
import xyz.obvodex.marketplace.MarketPlace;

@SuppressWarnings("unused")
public class SQLite extends Database {
	private File location;

	/**
	 * Constructor for the SQLite connection. The parent directory for the location param must exist.
	 *
	 * @param location The location path for the SQLite DB.
	 */
	public SQLite(String location) {
		this(new File(location));
	}

	/**
	 * Creates a new connection to SQLite DB.
	 *
	 * @param location The location of the DB.
	 */
	public SQLite(File location) {
		this.location = location;
	}

	/**
	 * Opens a new connection of the SQLite DB.
	 *
	 * @return The open connection; errors while connecting are rethrown.
	 */
	@Override
	@SneakyThrows
	public Connection openConnection() {
		if (checkConnection()) {
			return connection;
		}

		// A missing file is created empty first. A failure here is only logged, and the connect
		// attempt still follows.
		if (!location.exists()) {
			try {
				location.createNewFile();
			} catch (Exception e) {
				MarketPlace.getInstance().getLogger().warning("Cannot create " + location.getAbsolutePath() + " SQLite DB");
			}
		}

		Class.forName("org.sqlite.JDBC");

		// The absolute path keeps the URL independent of the working directory.
		connection = DriverManager.getConnection("jdbc:sqlite:" + location.getAbsolutePath());


		return connection;
	}

	@Override
	public void caffeineQuery() {
		update("select sqlite_version()");
	}
}
