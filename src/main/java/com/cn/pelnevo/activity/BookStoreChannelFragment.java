/*
 * Shows one bookstore channel as a grid that lists its subcategories first and then its books,
 * loaded by POSTing the channel identifier from the fragment arguments. onCreateView wires the
 * grid and requests data only while no list has been loaded; refresh always requests again. The
 * response becomes BookCategory objects plus a BookList from parseBookList, which reuses Book
 * objects from the global in-memory local list so download state stays shared, and the adapter
 * receives the combined list. Taps on cells go to the OnHandlerListener according to the cell
 * type, and a static flag records whether an instance is between onResume and onPause.
 */
package com.cn.pelnevo.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.toolutils.DebugLog;

import com.cn.pelnevo.activity.addsub.FolderCell;
import com.cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import com.cn.pelnevo.custom_control.AutoColumnGridLayout;
import com.cn.pelnevo.custom_control.BookStoreBookCell;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书店某个频道(分类)的页面: 子分类和书籍网格
 * 
 */
public class BookStoreChannelFragment extends Fragment {

	private final String TAG = getClass().getSimpleName();

	/**
	 * 页面处于前台(onResume 与 onPause 之间)时为true
	 */
	public static boolean flag = false;

	/**
	 * Callbacks for grid taps. The fragment only forwards them from cell clicks and never calls
	 * them for any other reason.
	 */
	public interface OnHandlerListener {
		void onBookClicked(Book book);

		void onCategoryClicked(BookCategory category);
	}

	/**
	 * Stays null until it is set, and taps are silently dropped while it is null.
	 */
	private OnHandlerListener onHandlerListener;

	public void setOnHandlerListener(OnHandlerListener onHandlerListener) {
		this.onHandlerListener = onHandlerListener;
	}

	private String identifier;// 频道ID
	private LogonNetRespondBean bindAccount;// 绑定账号
	/**
	 * Stays null until the first successful response. Because it survives view recreation,
	 * onCreateView skips the request when the view is rebuilt.
	 */
	private BookList bookList;// 最近一次网络请求得到的书籍列表
	/**
	 * Created once per fragment, so a rebuilt view reattaches the same adapter and shows the data
	 * it already holds.
	 */
	private final NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be set before creation. A null getArguments() would throw here.
		identifier = getArguments().getString("identifier");
		bindAccount = (LogonNetRespondBean) getArguments().getSerializable("bindAccount");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_list, container, false);
		AutoColumnGridLayout gridLayout = view.findViewById(R.id.book_list_gridView);
		// The listener is attached to the cells while the grid builds them, so it is set first.
		gridLayout.setOnItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onHandlerListener == null) {
					return;
				}
				// The cell type decides which callback runs, and any other view is ignored.
				if (v instanceof BookStoreBookCell) {
					onHandlerListener.onBookClicked(((BookStoreBookCell) v).getBook());
				} else if (v instanceof FolderCell) {
					onHandlerListener.onCategoryClicked(((FolderCell) v).getBookCategory());
				}
			}
		});
		gridLayout.setAdapter(adapter);
		// Only the first view creation loads data. Later reloads go through refresh.
		if (bookList == null) {
			requestBookListByIdentifier();
		}
		return view;
	}

	/**
	 * 重新请求本频道的数据
	 */
	public void refresh() {
		requestBookListByIdentifier();
	}

	/**
	 * 请求服务器, 返回本频道的子分类和书籍列表
	 */
	private void requestBookListByIdentifier() {
		// The expected answer has flag "1" on success, an optional category_list and a book_list.
		postJson(getString(R.string.categorybooks_url), "identifier", identifier, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The answer can arrive after the fragment has left its activity.
				if (!isAdded()) {
					return;
				}
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					// optString gives "" when flag is absent, so a missing flag counts as a
					// failure and the grid keeps its old data.
					if (!"1".equals(object.optString("flag"))) {
						DebugLog.e(TAG, "Goto categoryBooks failure method: " + object.optString("msg"));
						return;
					}
					List<Object> showList = new ArrayList<Object>();
					// Category thumbnails are relative paths, so this server prefix is prepended,
					// for example prefix + "/img/a.png".
					String ipandport = getString(R.string.ipandport_url);
					JSONArray categoryArray = object.optJSONArray("category_list");
					if (categoryArray != null) {
						for (int i = 0; i < categoryArray.length(); i++) {
							JSONObject eachCategory = categoryArray.getJSONObject(i);
							// 缩略图路径是相对路径, 需拼接服务器地址
							showList.add(new BookCategory(eachCategory.optString("category_id"),
									eachCategory.optString("category_name"),
									ipandport + eachCategory.optString("category_thumbnail")));
						}
					}
					// Removes the observers of the previous BookList before it is replaced, so the
					// old list stops notifying them.
					if (bookList != null) {
						// 旧的书籍列表需要反注册通知
						bookList.deleteObservers();
					}
					// getActivity is non-null here because isAdded was checked above.
					bookList = parseBookList(object, getActivity(), bindAccount);
					// Books are appended after the categories already in showList.
					showList.addAll(bookList.getCloneBookList());
					// 先显示子分类, 再显示书籍
					adapter.changeDataSource(showList);
				} catch (JSONException e) {
					// A non-object entry in category_list makes getJSONObject throw here. The
					// update is then abandoned, and bookList and the adapter stay unchanged.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// After detaching, getActivity would be null, so the toast is shown only while the
				// fragment is added.
				if (isAdded()) {
					DebugLog.e(TAG, "Goto categoryBooks failure method: " + msg);
					Toast.makeText(getActivity(), "当前网络异常!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 以JSON请求体 {key: value} POST到url, 与DBAuthorActivity的请求方式相同
	 */
	static void postJson(String url, String key, String value, RequestCallBack<String> callBack) {
		// Each request uses its own HttpUtils.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		try {
			JSONObject jb = new JSONObject();
			// The body is a one-key object, for example {"identifier":"12"}.
			jb.put(key, value);
			// The JSON text is sent UTF-8 encoded to match the header above.
			params.setBodyEntity(new StringEntity(jb.toString(), "utf-8"));
			LogUtils.d(url);
			// If building the body throws, nothing is sent and the callback is never invoked.
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, callBack);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将应答中的book_list转化为Book模型对象, 与DBAuthorActivity的做法相同:
	 * 本地已存在的书籍直接取出(服务器版本不同时状态改为Update), 否则新建.
	 */
	static BookList parseBookList(JSONObject object, Context context, LogonNetRespondBean bindAccount) {
		// Builds a BookList for a book_list response. Each server entry becomes a BookInfo, and
		// every entry is then matched by content id against the global local list, so an already
		// known Book keeps its object and state.
		List<BookInfo> bookListInfos = new ArrayList<BookInfo>();
		try {
			// A missing book_list is treated as empty, so the method returns an empty BookList.
			JSONArray bookArray = object.optJSONArray("book_list");
			if (bookArray == null) {
				bookArray = new JSONArray();
			}
			for (int i = 0; i < bookArray.length(); i++) {
				JSONObject eachBook = bookArray.getJSONObject(i);
				// optInt gives 0 when book_id is missing, which makes the id "0".
				String bookId = String.valueOf(eachBook.optInt("book_id"));
				String bookName = eachBook.optString("book_name");
				String author = eachBook.optString("book_author");
				String price = "0.0";
				String category_id = String.valueOf(eachBook.optString("book_category_id"));
				String icon_url = context.getString(R.string.ipandport_url) + eachBook.optString("book_thumbnail");
				// The size stays in bytes as text, for example 1048576 becomes "1048576". A
				// missing value gives "0".
				String bookSizeString = String.valueOf(eachBook.optInt("book_size"));
				BookInfo book_info = new BookInfo(bookId, bookName, "", "", author, price, "", category_id, "", icon_url, "", bookSizeString, eachBook.optInt("book_status") == 1
						,eachBook.optInt("book_download_num"),eachBook.optString("book_download_path"),0,0,eachBook.optString("book_version"),false);
				// 没有作者的书籍显示公司名
				if (TextUtils.isEmpty(book_info.getAuthor())) {
					book_info.setAuthor(GlobalDataCacheForMemorySingleton.getInstance.getCompanyName());
				}
				bookListInfos.add(book_info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 获取全局的内存中唯一的书籍列表
		BookList localBookList = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
		BookList bookList = new BookList();
		for (BookInfo bookInfo : bookListInfos) {
			// 先看看网络获取到的书籍在本地是否已经存在，是，则取出;否，则新建
			Book book = localBookList.bookByContentID(bookInfo.getContent_id());
			if (book == null) {
				book = new Book(bookInfo);
			} else {
				// An empty local version counts as "1", so a server version of "1" does not mark
				// the book for update.
				if (TextUtils.isEmpty(book.getInfo().getBook_version())) {// 书籍的版本号为空时修改为1
					book.getInfo().setBook_version("1");
				}
				// server版本更新,修改book的状态为kBookStateEnum_Update
				if (!book.getInfo().getBook_version().equals(bookInfo.getBook_version())) {
					book.setState(Book.BookStateEnum.kBookStateEnum_Update);
				}
				book.setInfo(bookInfo);
			}
			// Every book, new or reused, is tied to the account passed in.
			book.setBindAccount(bindAccount);
			bookList.addBook(book);
		}
		return bookList;
	}

	@Override
	public void onResume() {
		super.onResume();
		// flag is static and shared by every instance, so any instance pausing sets it to false.
		flag = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		flag = false;
	}
}
