/*
 * Opens and reuses a single MySQL JDBC connection built from the stored host, port, database and
 * suffix values, and implements the version query by sending it through the inherited update
 * helper.
 */
package xyz.obvodex.marketplace.database.internal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

@SuppressWarnings("unused")
public class MySQL extends Database {
	private String host, user, database, password, port, suffix;

	public MySQL(String host, String user, String database, String password, String port, String suffix) {
		this.host = host;
		this.user = user;
		this.database = database;
		this.password = password;
		this.port = port;
		this.suffix = suffix;
	}

	@Override
	public Connection openConnection() throws ClassNotFoundException, SQLException {
		// The suffix follows the database name with no separator added, so it must supply its own
		// leading characters.
		final String cn = "jdbc:mysql://" + host + ":" + port + "/" + database + suffix;
		if (checkConnection()) {
			return connection;
		}

		Class.forName("com.mysql.jdbc.Driver");

		connection = DriverManager.getConnection(cn, user, password);
		return connection;
	}

	@Override
	public void caffeineQuery() {
		update("SELECT version()");
	}
}
