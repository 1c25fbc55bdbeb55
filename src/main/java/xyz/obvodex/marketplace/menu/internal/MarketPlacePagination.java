package xyz.obvodex.marketplace.menu.internal;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.inventory.ItemStack;

import xyz.obvodex.marketplace.api.MarketItem;
import xyz.obvodex.marketplace.search.IMPQuery;

/**
 * Pages over the query's rows instead of an in-memory list. calculatePages() must run first,
 * otherwise size() and getPages() see 0.
 */
public class MarketPlacePagination extends Pagination<ItemStack> {
	public IMPQuery query;

	public int itemSize;

	public List<MarketItem> marketItems = Collections.synchronizedList(new ArrayList<>());

	public MarketPlacePagination(List<ItemStack> list, int pageSize, IMPQuery query) {
		super(list, pageSize);
		this.query = query;
	}

	public void calculatePages() {
		itemSize = query.getItemSize();
	}

	/**
	 * Refills marketItems with this page's rows only. On an exception, the rows read so far are
	 * returned.
	 */
	public List<MarketItem> getMarketPage(int page, String filter) {
		List<MarketItem> pageItems = new ArrayList<>();

		marketItems.clear();

		try {
			ResultSet results = query.getItems(filter + " limit " + getPageStart(page) + "," + pageSize);

			if(results != null) {
				// Closing the statement also closes this result set, also when a row fails.
				try(Statement statement = results.getStatement()) {
					while(results.next()) {
						MarketItem item = new MarketItem(results);
						marketItems.add(item);
						pageItems.add(item);
					}
				}
			}

		}catch(Exception exception) {
			exception.printStackTrace();
		}

		return pageItems;
	}

	// Uses the queried item count instead of the backing list
	@Override
	public int size() {
		return itemSize;
	}

	// Uses the queried item count instead of the backing list
	@Override
	public int getPages() {
		return (itemSize - 1) / pageSize;
	}
}
