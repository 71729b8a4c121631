/*
 * Screen that sends a search keyword to the bookstore and shows the matching books in a grid.
 * onCreate reads the search type and bound account from the arguments, and onCreateView wires the
 * search button, the close icon and the grid clicks. A successful answer with flag "1" replaces
 * bookList, first removing the observers from the previous books, and hands a copy of the new list
 * to the adapter. Close and book clicks go to the listener the host sets.
 */
package com.cn.pelnevo.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.toolutils.DebugLog;

import com.cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import com.cn.pelnevo.custom_control.AutoColumnGridLayout;
import com.cn.pelnevo.custom_control.BookStoreBookCell;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍搜索页面: 按关键字(书名或作者)搜索书店中的书籍
 * 
 */
public class BookSearchFragment extends Fragment {

	/**
	 * Built from getClass(), so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	public enum SearchTypeEnum {
		// 搜索书店
		BookStore
	}

	public interface OnHandlerListener {
		void onClose();

		void onBookClicked(Book book);
	}

	private OnHandlerListener onHandlerListener;

	public void setOnHandlerBookListener(OnHandlerListener onHandlerListener) {
		this.onHandlerListener = onHandlerListener;
	}

	private SearchTypeEnum searchType;// 目前只有书店搜索
	private LogonNetRespondBean bindAccount;// 绑定账号
	private BookList bookList;// 最近一次搜索得到的书籍列表
	/**
	 * Final and created with the fragment, so a recreated view reattaches the same adapter with
	 * its data.
	 */
	private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();
	private EditText searchEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null; a missing key yields null.
		searchType = (SearchTypeEnum) getArguments().getSerializable("type");
		bindAccount = (LogonNetRespondBean) getArguments().getSerializable("bindAccount");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_search, container, false);
		searchEditText = view.findViewById(R.id.searchEditText);
		view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 收起软键盘, 露出搜索结果
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				// Trimmed, but an empty keyword is still sent.
				requestBookListByKeyword(searchEditText.getText().toString().trim());
			}
		});
		view.findViewById(R.id.searchCloseImageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener the close tap is ignored.
				if (onHandlerListener != null) {
					onHandlerListener.onClose();
				}
			}
		});
		AutoColumnGridLayout gridLayout = view.findViewById(R.id.book_list_gridView);
		// The listener is attached to the cells while the grid builds them, so it is set first.
		gridLayout.setOnItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks on views other than BookStoreBookCell are ignored.
				if (onHandlerListener != null && v instanceof BookStoreBookCell) {
					onHandlerListener.onBookClicked(((BookStoreBookCell) v).getBook());
				}
			}
		});
		gridLayout.setAdapter(adapter);
		return view;
	}

	/**
	 * 请求服务器, 返回书名或作者包含关键字的书籍
	 * 
	 * @param keyword
	 */
	private void requestBookListByKeyword(String keyword) {
		// Posts one field, keyword, to the URL from the searchbooks_url string resource.
		BookStoreChannelFragment.postJson(getString(R.string.searchbooks_url), "keyword", keyword, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The answer can arrive after the search has been closed.
				if (!isAdded()) {
					return;
				}
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					// optString returns an empty string for a missing flag, so that counts as
					// failure and the previous results stay.
					if (!"1".equals(object.optString("flag"))) {
						DebugLog.e(TAG, "Goto searchBooks failure method: " + object.optString("msg"));
						return;
					}
					if (bookList != null) {
						// 旧的书籍列表需要反注册通知
						bookList.deleteObservers();
					}
					// The parsed list replaces the field so the next search can detach its
					// observers.
					bookList = BookStoreChannelFragment.parseBookList(object, getActivity(), bindAccount);
					// Copied into a List<Object> for the adapter; the BookList itself is not
					// handed over.
					List<Object> showList = new ArrayList<Object>(bookList.getCloneBookList());
					adapter.changeDataSource(showList);
				} catch (JSONException e) {
					// A malformed body is only printed; the grid keeps its current books.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Once detached, no toast is shown, since getActivity() would be null.
				if (isAdded()) {
					DebugLog.e(TAG, "Goto searchBooks failure method: " + msg);
					Toast.makeText(getActivity(), "当前网络异常!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
