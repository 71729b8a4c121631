/*
 * Supplies Book objects as list rows, each shown as a DBAuthorBookCell bound to one book.
 * changeDataSource swaps the backing list and notifies observers, and getPosition maps a book
 * content id back to a row index.
 */
package com.cn.pelnevo.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.domainbean_model.book.Book;

import com.cn.pelnevo.activity.MyApplication;
import com.cn.pelnevo.custom_control.DBAuthorBookCell;

import java.util.ArrayList;
import java.util.List;

public class DBAuthorBookListViewAdapter extends BaseAdapter{

	private List<Object> dataSource = new ArrayList<Object>();

	/**
	 * Null input only trips an assert, so with assertions off the old list stays. The argument is
	 * cast unchecked, so its elements must be Book for getView and getPosition.
	 */
	public void changeDataSource(Object newDataSource) {
		if (newDataSource==null) {
			assert false : "入参 newDataSource 为空. ";
		} else {
			dataSource = (List<Object>)newDataSource;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return dataSource.size();
	}
	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Linear scan where the first match wins, giving the index as text or "" when no book matches;
	 * ids [a,b,c] with "b" give "1".
	 */
	public String getPosition(String bookId) {
    	String position = "";
    	int count = getCount();
		for (int i = 0; i < count; i++) {
			Book book = (Book)getItem(i);
			if (book.getInfo().getContent_id().equals(bookId))  {
				position = String.valueOf(i);
				break;
			}
		}
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Book book = (Book)getItem(position);
		// A recycled cell is bound to this position's book; a new cell is built only when there is none.
		DBAuthorBookCell bookCell = v instanceof DBAuthorBookCell ? (DBAuthorBookCell) v
				: new DBAuthorBookCell(MyApplication.getApplication(),Boolean.TRUE);
		bookCell.bind(book);
		return bookCell;
	}

}
