/*
 * Supplies a store GridView with one mixed list that holds Book and BookCategory objects, shown in
 * list order. changeDataSource swaps in a whole new list and tells observers to redraw. getView
 * builds a new cell for each position, a BookStoreBookCell for a Book and a FolderCell for
 * anything else, both made with the application context.
 */
package com.cn.pelnevo.activity.addsub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import com.cn.pelnevo.activity.MyApplication;
import com.cn.pelnevo.custom_control.BookStoreBookCell;

import java.util.ArrayList;
import java.util.List;

/**
 * 书店列表页的GridView数据源,涵盖图书和文件夹
 */
public class NewBookGridViewAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 until the first changeDataSource.
     */
    private List<Object> dataSource = new ArrayList<Object>();

    public void changeDataSource(Object newDataSource) {
        if (newDataSource == null) {
            assert (false) : "入参 newDataSource 为空. ";
        } else {
            // The caller's list object is kept as it is, not copied, so later edits to that list
            // reach the grid. An argument that is not a List fails here with a ClassCastException.
            dataSource = (List<Object>) newDataSource;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int i) {
        return dataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot and not a particular book or
        // category.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Object dataObject = getItem(i);

        View resultView = null;
        // Any element that is not a Book is cast to BookCategory, so an element of a third type
        // throws a ClassCastException when its cell is built.
        if (dataObject instanceof Book) {
            Book book = (Book) dataObject;
            BookStoreBookCell bookCell = new BookStoreBookCell(MyApplication.getApplication(), true);
            bookCell.bind(book);
            resultView = bookCell;
        } else {
            BookCategory bookCategory = (BookCategory) dataObject;
            FolderCell folderCell = new FolderCell(MyApplication.getApplication());
            folderCell.bind(bookCategory);
            resultView = folderCell;
        }

        return resultView;
    }
}
