/*
 * Shows a server's book catalogue page by page and lets the user act on each book according to its
 * download state, and a QR scan can point the list at one book. onCreate loads page 1 through
 * requestBookList. That method posts pageNum and pageSize as JSON, merges each returned entry with
 * the matching Book in the global in-memory local book list, appends the results to showList and
 * hands showList to the adapter. Pull-to-refresh resets pageNum and clears showList, load-more
 * raises pageNum, and empty or failed pull loads lower it again. enterpriseId, bookId and
 * notdownload come from the launching Intent or a scan; when both ids are set, the next successful
 * load scrolls to that book, may act on it, and then clears the ids. bookClickedHandler maps each
 * Book state to download, pause, install, open, update or a payment notice.
 */
package com.cn.pelnevo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.toolutils.DebugLog;

import com.cn.pelnevo.adapter.DBAuthorBookListViewAdapter;
import com.cn.pelnevo.custom_control.TitleBarForBookStore;
import com.cn.pelnevo.pullableView.MyListener;
import com.cn.pelnevo.pullableView.PullToRefreshLayout;
import com.cn.pelnevo.toolutils.DataUtils;
import com.cn.pelnevo.toolutils.DialogUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出版物资源库书籍列表展示页面
 * 
 */
public class DBAuthorActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Replaced on every flag "1" response and holds only that one page, while showList accumulates
	 * across pages.
	 */
	private BookList bookList;// 最近一次网络请求得到的书籍列表
	/**
	 * Created with the field, so it is still empty when onCreate checks getCount.
	 */
	private DBAuthorBookListViewAdapter dbAuthorBookListViewAdapter = new DBAuthorBookListViewAdapter();
	/**
	 * One shared instance; every Book built in requestBookList gets this same object, filled from
	 * DataUtils in onCreate.
	 */
	private final LogonNetRespondBean bindAccount = new LogonNetRespondBean();// 绑定账号模型类
	private RelativeLayout progressDialog;
	private ListView book_list_listView;
	/**
	 * 1-based page sent in the request body: reset to 1 on refresh, raised before load-more, and
	 * lowered after an empty or failed pull load so the same page is asked for again.
	 */
	private int pageNum = 1;
	private int pageSize = 50;
	/**
	 * Cleared only on refresh and before scan-triggered reloads, so load-more pages pile up here
	 * in arrival order.
	 */
	List<Object> showList = new ArrayList<Object>();//书架展示列表
	/**
	 * When this and bookId are both non-null, the next successful load tries to jump to that book;
	 * both are nulled afterwards.
	 */
	private String enterpriseId;//企业ID
	private String bookId;//书籍ID
	private boolean notdownload = true;//扫描的书籍在本地不存在时为true,展示列表的同时自动处理这本书籍;
									   // 存在但未安装时为false,只有处于暂停状态才继续下载.
	private ImageView scan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dbauthor_layout);
		//获取传递过来的enterpriseId,bookId的值
		enterpriseId = getIntent().getStringExtra(getResources().getString(R.string.intent_key_enterpriseid));
		bookId = getIntent().getStringExtra(getResources().getString(R.string.intent_key_bookid));
		// Defaults to true when the extra is absent, so a launch without it treats the target book
		// as not yet downloaded.
		notdownload = getIntent().getBooleanExtra(getResources().getString(R.string.intent_key_notdownload), true);
		//初始化绑定账号信息
		bindAccount.setUser_name(DataUtils.getUsername(this));
		bindAccount.setUser_password(DataUtils.getPassword(this));

		// 初始化View
		book_list_listView = findViewById(R.id.book_list_listView);
		progressDialog = findViewById(R.id.net_requestting_layout);
		// The adapter is new here, so the spinner is always shown until the first response hides
		// it.
		if (dbAuthorBookListViewAdapter.getCount() == 0)
			progressDialog.setVisibility(View.VISIBLE);
		book_list_listView.setAdapter(dbAuthorBookListViewAdapter);
		// bookList is a fresh field of this instance and is null here, so page 1 is requested; the
		// null layout tells the callback there is no pull gesture to finish.
		if (bookList == null) {
			requestBookList(null);

		} else {
			// 隐藏滚动进度
			progressDialog.setVisibility(View.INVISIBLE);
		}
		book_list_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast relies on the adapter holding Book items at every position.
				Book book = (Book) dbAuthorBookListViewAdapter.getItem(position);
				bookClickedHandler(book);
			}
		});
		// 初始化标题栏
		TitleBarForBookStore titleBar = findViewById(R.id.titlebar);
		LinearLayout searchLayout = findViewById(R.id.searchLayout);
		searchLayout.setVisibility(View.GONE);
		//显示扫描二维码按钮
		scan = findViewById(R.id.scan);
		scan.setVisibility(View.VISIBLE);

		titleBar.setTitle(getResources().getString(R.string.DBAuthor_title));
		//监听标题栏回退,扫码的事件
		titleBar.setOnButtonClickListener(new TitleBarForBookStore.OnButtonClickListener() {

			@Override
			public void OnSearchButtonClicked() {

			}

			@Override
			public void OnRefreshButtonClicked() {

			}

			@Override
			public void OnBackButtonClicked() {
				// Same result as the hardware back key in onKeyDown: RESULT_OK with an empty
				// Intent.
				Intent resultIntent = new Intent();
				setResult(RESULT_OK,resultIntent);
				DBAuthorActivity.this.finish();
			}

			@Override
			public void OnScanButtonClicked() {
				Intent openCameraIntent = new Intent(DBAuthorActivity.this,
						CaptureActivity.class);
				// Request code 1 is the one onActivityResult checks for scan results.
				startActivityForResult(openCameraIntent, 1);
			}
		});
		
		/**
		 * 设置手指拖动刷新事件监听,包括上拉加载更多.
		 */
		PullToRefreshLayout ptrl = findViewById(R.id.refresh_view);
		ptrl.setOnRefreshListener(new MyListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// 下拉刷新操作
				showList.clear();//刷新操作的时候,需要清空展示列表.避免旧的数据列表干扰
				// A refresh always starts again from the first page.
				pageNum = 1;
				requestBookList(pullToRefreshLayout);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// 加载操作
				pageNum++;
				// If this page comes back empty or fails, the callback lowers pageNum so the next
				// pull asks for it again.
				requestBookList(pullToRefreshLayout);
			}
		});
	}

	/**
	 * 企业的二维码返回
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理扫描结果
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Extras are read without a null check once the scanner returns RESULT_OK.
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			LogUtils.i("扫码返回值=" + scanResult);
			// Only codes for this book address that hold two query pairs, each with a value after its
			// "=", are parsed. Anything else offers to scan again.
			if(scanResult.contains("www.readhub.example:8011/docs/book")
					&& scanResult.matches("(?s).{43}[^&]*=[^&]*[^&=][^&]*&[^&]*=[^&]*[^&=][^&]*(&.*)?")){
				// Skips the first 43 characters, matching the pattern's leading .{43}; for a
				// remainder "a=7&b=12" this gives enterpriseId "7" and bookId "12". Key names are
				// not checked, and pairs after the second are ignored.
				String [] parameters =  scanResult.substring(43).split("&");
				enterpriseId = parameters[0].split("=")[1];
				bookId = parameters[1].split("=")[1];
				//根据bookId跳转到书籍列表指定的位置,判断是下载还是打开阅读.
				BookList localBookList = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
				// Looked up in the global local list rather than the page list, so books
				// downloaded in earlier sessions are found too.
				Book book = localBookList.bookByContentID(bookId);
				if(book != null){//书籍存在
					if(book.getState()==Book.BookStateEnum.kBookStateEnum_Installed){//如果已经安装,则直接阅读
						openThisBookByPath(book.bookSaveDirPath(), bookId);
						// The book is open, so no later list load jumps to it again.
						enterpriseId = null;
						bookId = null;
					}else{//如果不是,则展示书籍列表
						showList.clear();//清空展示列表,避免旧的数据列表干扰
						// With false, the reloaded list scrolls to the book but acts on it only if
						// it is paused.
						notdownload = false;
						requestBookList(null);
					}
				}else{//书籍不存在
					showList.clear();//清空展示列表,避免旧的数据列表干扰
					// With true, the reloaded list also runs bookClickedHandler on the book, which
					// for a Free book starts the download.
					notdownload = true;
					requestBookList(null);
				}
			}else{
				DialogUtils.warningDialog(this, getResources().getString(R.string.promit), getResources().getString(R.string.zxing_fail_promitcontent), getResources().getString(R.string.scan), getResources().getString(R.string.cancelscan), new DialogUtils.DialogListener() {
					
					@Override
					public void positiveListener() {
						Intent openCameraIntent = new Intent(DBAuthorActivity.this,
								CaptureActivity.class);
						startActivityForResult(openCameraIntent, 1);
					}
					
					@Override
					public void negativeListener() {
						
					}
				});
			}
			
			
		}
	}
	
	
	/**
	 *  请求服务器,返回书籍列表
	 * @param pullToRefreshLayout
	 */
	private void requestBookList(final PullToRefreshLayout pullToRefreshLayout) {
		// Hidden again at the end of onSuccess, or in onFailure only when the activity is not
		// finishing.
		progressDialog.setVisibility(View.VISIBLE);

		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("content-type", "application/json");
		JSONObject jb;
		try {
			jb = new JSONObject();
			// Body is {"pageNum":n,"pageSize":50} sent as UTF-8 JSON.
			jb.put("pageNum", pageNum);
			jb.put("pageSize", pageSize);
			params.setBodyEntity(new StringEntity(jb.toString(), "utf-8"));
			String getBooks = getResources().getString(R.string.getDBAuthorBooks);
			LogUtils.d(getBooks);
			httpUtils.send(HttpRequest.HttpMethod.POST, getBooks, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						LogUtils.d("Goto GetBooks success method");
						JSONObject object = new JSONObject(responseInfo.result);
						LogUtils.d(object.toString());
						String flag = object.optString("flag");
						String msg = object.optString("msg");
						// "1" means success and "-1" or "-3" mean failure; any other flag only
						// hides the spinner at the end of onSuccess.
						if ("1".equals(flag)) {
							if(bookList != null){
								bookList.deleteObservers();//旧的书籍列表需要反注册通知,后面网络请求得到新的通知可以进行断点下载监听
							}
							List<BookInfo> bookListInfos = new ArrayList<BookInfo>();
							bookList = new BookList();
							
							try {
								JSONArray bookArray = object.optJSONArray("book_list");
								// A missing book_list is treated as an empty page, which later
								// lowers pageNum on a pull load.
								if(bookArray == null){
									bookArray = new JSONArray();
								}
								
								int bookSize = bookArray.length();
								
								for(int i=0;i<bookSize;i++){
									JSONObject eachBook = bookArray.getJSONObject(i);
									// optInt yields 0 for a missing id, giving content id "0".
									String bookId = String.valueOf(eachBook.optInt("book_id"));
								    String bookName = eachBook.optString("book_name");
								    String author = eachBook.optString("book_author");
								    String price = "0.0";
								    String category_id = eachBook.optString("book_category_id");
								    // The thumbnail path from the server is appended to the host
								    // string resource.
								    String icon_url = getString(R.string.ipandport_url) + eachBook.optString("book_thumbnail");
								    int book_size = eachBook.optInt("book_size");
								    String bookSizeString = String.valueOf(book_size);
								    // Only book_status 1 passes true here; any other value,
								    // including a missing one, passes false.
								    BookInfo book_info = new BookInfo(bookId, bookName, "", "", author, price, "", category_id, "", icon_url, "", bookSizeString, eachBook.optInt("book_status") == 1
								    		,eachBook.optInt("book_download_num"),eachBook.optString("book_download_path"),0,0,eachBook.optString("book_version"),false);
								    // An empty author is shown as the company name from the global
								    // cache.
								    if(TextUtils.isEmpty(book_info.getAuthor())){
								    	book_info.setAuthor(GlobalDataCacheForMemorySingleton.getInstance.getCompanyName());
								    }
								    bookListInfos.add(book_info);
								}
								
							} catch (JSONException e) {
								// A malformed entry stops parsing there; entries already parsed
								// are still listed.
								e.printStackTrace();
							}
							// 获取全局的内存中唯一的书籍列表
							BookList localBookList = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();

							// 遍历接口获取到的书籍列表基本信息,将之转化为Book模型对象
							for (BookInfo bookInfo : bookListInfos) {
								String content_id = bookInfo.getContent_id();
								// 先看看网络获取到的书籍在本地是否已经存在，是，则取出;否，则新建
								Book book = localBookList.bookByContentID(content_id);
								if (book == null) {
									book = new Book(bookInfo);
								} else {
									// A blank local version counts as "1", so a server version "1"
									// keeps the state while "2" marks the book for update.
									if(TextUtils.isEmpty(book.getInfo().getBook_version())){//书籍的版本号为空时修改为1
										book.getInfo().setBook_version("1");
									}
									//server版本更新,修改book的状态为kBookStateEnum_Update
									if(!book.getInfo().getBook_version().equals(bookInfo.getBook_version())){
										book.setState(Book.BookStateEnum.kBookStateEnum_Update);
									}
									// Must follow the version comparison, because it overwrites
									// the local version being compared.
									book.setInfo(bookInfo);
								}
								book.setBindAccount(bindAccount);
								bookList.addBook(book);
							}
							
							// Appended, not replaced, so load-more pages stack under earlier ones.
							showList.addAll(bookList.getCloneBookList());
							LogUtils.d("showList size :" + showList.size() +", showList is "+showList.toString());
							dbAuthorBookListViewAdapter.changeDataSource(showList);
							if(enterpriseId != null && bookId != null){
								// getPosition returns a string; "" means the book is not on the
								// loaded pages, otherwise it is parsed as the list index.
								String position = dbAuthorBookListViewAdapter.getPosition(bookId);
								if(!"".equals(position)){
									book_list_listView.setSelection(Integer.valueOf(position));
									Book book = (Book) dbAuthorBookListViewAdapter.getItem(Integer.valueOf(position));
									//扫描的书籍本地不存在,或者处于暂停状态时,自动处理这本书籍
									if(notdownload || book.getState() == Book.BookStateEnum.kBookStateEnum_Pause){
										bookClickedHandler(book);
										notdownload = true;
									}
								}else{
									DebugLog.e(TAG, "扫描的二维码书籍在DBAuthor列表里没有找到");
									Toast.makeText(DBAuthorActivity.this, "扫描的二维码书籍在DBAuthor列表里没有找到", Toast.LENGTH_SHORT).show();
								}
								//重置enterpriseId,bookId为null
								enterpriseId = null;
								bookId = null;
							}
							if (pullToRefreshLayout != null) {
								pullToRefreshLayout.refreshFinish(0);
								// Example: load-more to page 3 returns 0 books, pageNum goes back
								// to 2 and the layout is told there is nothing more to load.
								int sizeBookList = bookList.getSizeBookList();
								if(sizeBookList == 0){//如果没有获取到书籍,则pageNum减一
									pageNum--;
								}
								pullToRefreshLayout.loadmoreFinish(0, sizeBookList!= 0);
							}
						} else if ("-1".equals(flag) || "-3".equals(flag)) {
							DebugLog.e(TAG, "Goto GetBooks failure method: " + msg);
							if (pullToRefreshLayout != null) {
								pullToRefreshLayout.refreshFinish(1);
								pullToRefreshLayout.loadmoreFinish(1, false);
								// As for an empty page, the failed page is asked for again next time.
								pageNum--;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (pullToRefreshLayout != null) {
							pullToRefreshLayout.refreshFinish(1);
							pullToRefreshLayout.loadmoreFinish(1, false);
							pageNum--;
						}
					}
					progressDialog.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// Skips toasts and view updates once the activity is finishing.
					if (!DBAuthorActivity.this.isFinishing()) {
						DebugLog.e(TAG, "Goto GetBooks failure method: " + msg);
						Toast.makeText(DBAuthorActivity.this, "当前网络异常!", Toast.LENGTH_SHORT).show();
						progressDialog.setVisibility(View.INVISIBLE);
						if (pullToRefreshLayout != null) {
							pullToRefreshLayout.refreshFinish(1);
							pullToRefreshLayout.loadmoreFinish(1, false);
							pageNum--;
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 按书籍的状态进行相应的处理
	 * 
	 * @param book
	 */
	private void bookClickedHandler(final Book book) {
		switch (book.getState()) {
		case kBookStateEnum_Free:
			// mkdir creates only the last level; any failure is reported as a lack of storage and
			// nothing is downloaded.
			File bookSaveDir = new File(book.bookSaveDirPath());
			if (!bookSaveDir.exists()) {
				if (!bookSaveDir.mkdir()) {
					// 如果保存图书的目录无法创建,则说明外存空间不足
					Toast.makeText(this, "存储空间不足书籍无法下载，请清除部分空间后重新下载！", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Registered in the global local list before downloading, so a later scan finds it by
			// content id.
			GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList().addBook(book);
			book.startDownloadBook(new Book.NoSpaceListener() {

				public void noSpace(String error) {
					Toast.makeText(DBAuthorActivity.this, error == null ? "空间不足,请清理" : error, Toast.LENGTH_LONG).show();
				}

			}, book.getInfo().getDownload_path());
			break;
		case kBookStateEnum_NotInstalled:// 安装书籍
			// Unpacks the already-downloaded file; the state change is left to Book.
			book.unzipBook();
			break;
		case kBookStateEnum_Installed:// 阅读书籍
			openThisBookByPath(book.bookSaveDirPath(), book.getInfo().getContent_id());
			break;
		case kBookStateEnum_Downloading:// 暂停下载
		case kBookStateEnum_WaitForDownload:// 暂停下载
			// Both active states are paused the same way; a later tap on the paused book resumes
			// it.
			book.stopDownloadBook();
			break;
		case kBookStateEnum_Pause:// 继续下载
			book.startDownloadBook(new Book.NoSpaceListener() {

				public void noSpace(String error) {
					Toast.makeText(DBAuthorActivity.this, error == null ? "空间不足,请清理" : error, Toast.LENGTH_LONG).show();
				}

			}, book.getInfo().getDownload_path());
			break;
		case kBookStateEnum_Unpaid:// 付费书籍,弹出提示
			//目前功能仅为免费书籍下载
			AlertDialog.Builder buyBookBuilder = new AlertDialog.Builder(this);
			buyBookBuilder.create();
			buyBookBuilder.setTitle("提示");
			buyBookBuilder.setMessage("暂不支持付费功能，请下载免费书籍");
			buyBookBuilder.setPositiveButton("确认", null);
			buyBookBuilder.show();
			break;
		case kBookStateEnum_Update://书籍升级，替换本地书架中的书籍文件后重新下载
			File bookSaveDirUpdate = new File(book.bookSaveDirPath());
			if (!bookSaveDirUpdate.exists()) {
				if (!bookSaveDirUpdate.mkdir()) {
					// 如果保存图书的目录无法创建,则说明外存空间不足
					Toast.makeText(this, "存储空间不足书籍无法下载，请清除部分空间后重新下载！", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// Every shelf entry with this content id, at top level or one folder down, is swapped
			// for a fresh BookFile, and the tree is saved and set back globally before the
			// download starts again.
			BookFile rootBookFileUpdate = GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory();
			BookFile newBookFileUpdate = BookFile.createFileWithContentID(book.getInfo().getContent_id());
			List<BookFile> arrayList = rootBookFileUpdate.getListFiles();
			for(int i=0;i<arrayList.size();i++){
				BookFile bookFile = arrayList.get(i);
				if(bookFile.isDirectory()){
					for(int j=0;j<bookFile.getListFiles().size();j++){
						if(bookFile.getListFiles().get(j).getContentID().equals(book.getInfo().getContent_id())){
							bookFile.getListFiles().set(j, newBookFileUpdate);
						}
					}
				}else{
					if(bookFile.getContentID().equals(book.getInfo().getContent_id())){
						arrayList.set(i, newBookFileUpdate);
					}
				}
			}
			
			GlobalDataCacheForNeedSaveToFileSystem.saveBookFileToFileSystem(rootBookFileUpdate);
			GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList().addBook(book);
			GlobalDataCacheForMemorySingleton.getInstance.setRootDirectory(rootBookFileUpdate);

			book.startDownloadBook(new Book.NoSpaceListener() {

				public void noSpace(String error) {
					Toast.makeText(DBAuthorActivity.this, error == null ? "空间不足,请清理" : error, Toast.LENGTH_LONG).show();
				}

			}, book.getInfo().getDownload_path());
			
			break;
		}
	}

	/**
	 * 打开一本书
	 * 
	 * @param bookPath
	 *            书的路径
	 */
	private void openThisBookByPath(String bookPath, String content_id) {
		File tempFile = new File(bookPath);
		// A missing book directory is reported as damaged, and the reader is not opened.
		if (!tempFile.exists()) {
			Toast.makeText(this, "书籍资源文件已损坏, 请删除书籍文件后重新下载.", Toast.LENGTH_SHORT).show();

		} else {
			// The reader gets the book's root directory and content id as extras.
			Intent intent = new Intent(DBAuthorActivity.this, DBPlayerActivity.class);
			intent.putExtra("content_root_path", bookPath);
			intent.putExtra("content_id", content_id);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with RESULT_OK, then still passes the key to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent resultIntent = new Intent();
			setResult(RESULT_OK,resultIntent);
			DBAuthorActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page session; the matching start is in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics page session that onPause ends.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
