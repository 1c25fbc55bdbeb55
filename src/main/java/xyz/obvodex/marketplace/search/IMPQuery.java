/*
 * Contract for listing queries: a row count, or rows with an SQL suffix appended.
 */
package xyz.obvodex.marketplace.search;

import java.sql.ResultSet;

public interface IMPQuery {

    public int getItemSize();

    public ResultSet getItems(String suffix);

}
