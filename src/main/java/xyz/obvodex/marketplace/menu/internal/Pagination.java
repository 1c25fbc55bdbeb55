/*
 * Splits a backing list into fixed-size pages by index, with zero-based page numbers. getPages
 * returns the last page index rather than a count: with pageSize 45 and 100 items it gives 99 / 45
 * = 2, so pages 0 to 2 exist and page 2 holds indexes 90 to 99. An empty list also gives 0, since
 * -1 / 45 truncates to 0.
 */
package xyz.obvodex.marketplace.menu.internal;

import java.util.ArrayList;
import java.util.List;

public class Pagination<E> {

	private List<E> list;
	protected int pageSize;

	public Pagination(List<E> _list, int _pageSize) {
		this.list = _list;
		this.pageSize = _pageSize;
	}

	public Pagination<E> setPageSize(int _pageSize) {
		this.pageSize = _pageSize;
		return this;
	}

	public Pagination<E> setList(List<E> _list) {
		this.list = _list;
		return this;
	}

	public List<E> getPage(int _page) {
		List<E> page = new ArrayList<>();

		int i1 = _page * pageSize,
				i2 = _page * pageSize + pageSize - 1;

		for(int i = i1; i <= i2; i++) {
			if(list.size() > i) {
				page.add(list.get(i));
			}
		}

		return page;
	}

	public List<Integer> getPageIndexes(int _page) {
		List<Integer> page = new ArrayList<>();

		int i1 = _page * pageSize,
				i2 = _page * pageSize + pageSize - 1;

		for(int i = i1; i <= i2; i++) {
			// Unlike getPage, indexes past the end of the list are included.
			page.add(i);
		}

		return page;
	}

	public int getPageStart(int _page) {
		return _page * pageSize;
	}

	public int getPageEnd(int _page) {
		return (getPageStart(_page)) + pageSize - 1;
	}

	public int getPages() {
		return (this.list.size() - 1) / this.pageSize;
	}

	public int size() {
		return this.list.size();
	}

	public E get(int i) {
		return this.list.get(i);
	}

	public void add(E type) {
		this.list.add(type);
	}

}
