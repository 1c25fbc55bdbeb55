package xyz.obvodex.marketplace.database.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base for SQL backends. Subclasses supply openConnection, and the shared connection field lets
 * them reuse one open connection.
 */
@SuppressWarnings("unused")
public abstract class Database {
	protected Connection connection;

	public int caffeineID = -1;
	/**
	 * Creates a new connection to this database
	 *
	 * @return the DB connection created
	 * @throws ClassNotFoundException When the driver is not found
	 * @throws SQLException           When error connecting to the database
	 */
	public abstract Connection openConnection() throws ClassNotFoundException, SQLException;


	/**
	 * Runs a simple version query on this database
	 */
	public abstract void caffeineQuery();

	/**
	 * Checks whether the connection is open
	 *
	 * @return false if the connection is null or closed.
	 * @throws SQLException thrown on SQL errors
	 */
	public boolean checkConnection() throws SQLException {
		// False both when no connection was ever opened and when it has since been closed.
		return this.connection != null && !this.connection.isClosed();
	}

	/**
	 * Returns the connection created by openConnection
	 *
	 * @return the active connection
	 */
	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * Closes the connection to the database
	 *
	 * @return true if the connection was closed, false if there was no connection.
	 * @throws SQLException thrown on SQL errors
	 */
	public boolean closeConnection() throws SQLException {
		// Only null is checked. A connection that is already closed still gets close() called and
		// yields true.
		if (this.connection == null) {
			return false;
		}
		connection.close();
		return true;
	}

	/**
	 * Executes a Select query from the database
	 *
	 * @param query SQL statement
	 * @return results of the ResultSet query
	 */
	public ResultSet query(String query) {
		Statement st = null;
		ResultSet rs = null;

		try {
			// The statement is left open because closing it would also close the returned
			// ResultSet. The caller owns both.
			st = this.openConnection().createStatement();
			st.execute(query);
			// getResultSet gives null when the query produced an update count, so null here does
			// not always mean an error.
			rs = st.getResultSet();
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}

		return rs;
	}

	/**
	 * Executes an Update query from the database
	 *
	 * @param query SQL statement
	 * @return true if the statement was executed, false on error
	 */
	public boolean update(String query) {
		try (Statement st = this.openConnection().createStatement()) {
			st.execute(query);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns a {@link PreparedStatement}
	 *
	 * @param sql The raw SQL with {@code ?} set for parameters.
	 * @return The prepared statement.
	 * @throws ClassNotFoundException If {@link #openConnection()} throws it while opening the connection.
	 * @throws SQLException           If SQL can't be opened on this connection.
	 */
	public PreparedStatement getPreparedStatement(String sql) throws ClassNotFoundException, SQLException {
		return this.openConnection().prepareStatement(sql);
	}

	/**
	 * Returns a {@link PreparedStatement} that returns generated keys
	 *
	 * @param sql The raw SQL with {@code ?} set for parameters.
	 * @return The prepared statement, or null on error.
	 */
	public PreparedStatement getPreparedStatementReturn(String sql) {
		PreparedStatement st = null;

		try {
			// RETURN_GENERATED_KEYS makes getGeneratedKeys() usable after the caller executes an
			// insert.
			st = this.openConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}

		return st;
	}

	/**
	 * Executes a Select query from the prepared database
	 *
	 * @param statement the statement
	 * @return results of the ResultSet query
	 */
	public ResultSet query(PreparedStatement statement) {
		// The caller owns the statement. Returns null on SQLException, or when execution produced
		// no result set.
		ResultSet rs = null;

		try {
			statement.execute();

			rs = statement.getResultSet();
		} catch (SQLException e) {
			e.printStackTrace();

			return null;
		}

		return rs;
	}

}
