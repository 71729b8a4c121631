/*
 * Renders a grid cell for one book, showing its cover, its name, a size-or-status line and a
 * CircleProgressBar, and keeps them in step with the Book by observing it. bind stores the book,
 * makes this cell the book's only observer, loads the cover through ImageLoader and resets the
 * text and progress. Afterwards update redraws the status on state notifications and passes
 * download progress to the bar, which may happen off the UI thread. The channel grid's click
 * handler reads getBook to find out which book was tapped.
 */
package com.cn.pelnevo.custom_control;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.toolutils.ToolsFunctionForThisProgect;

import com.cn.pelnevo.activity.BookStoreChannelFragment;
import com.cn.pelnevo.activity.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Observable;
import java.util.Observer;

/**
 * 书店网格中的书籍元素: 封面, 书名, 大小或状态, 下载进度
 */
public class BookStoreBookCell extends RelativeLayout implements Observer {

	private Context			mContext;
	private ImageView		book_imageView;
	private TextView		bookname_textView;
	private TextView		booksize_textView;
	private CircleProgressBar	circleProgressBar;
	/**
	 * Stays null until bind is called, so getBook returns null for an unbound cell.
	 */
	private Book			book;

	/**
	 * 封面在内存中缓存, 加载失败时显示默认书籍背景
	 */
	private DisplayImageOptions optionsOfDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnFail(R.drawable.book_bg)
			.build();

	public Book getBook() {
		return book;
	}

	/**
	 * The layout is inflated into this RelativeLayout, and its child views are looked up once
	 * here.
	 */
	public BookStoreBookCell(Context context, boolean searchFromNet) {
		super(context);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.book_store_bookcell_layout, this);
		book_imageView = findViewById(R.id.book_imageView);
		bookname_textView = findViewById(R.id.bookname_textView);
		booksize_textView = findViewById(R.id.booksize_textView);
		circleProgressBar = findViewById(R.id.circle_progressBar);
	}

	public void bind(Book book) {
		this.book = book;
		// 只保留最新的一个元素监听这本书
		book.deleteObservers();
		book.addObserver(this);
		ImageLoader.getInstance().displayImage(book.getInfo().getThumbnail_url(), book_imageView, optionsOfDisplayImageOptions);
		resetUIState(book);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The observable must be a Book and the data a Book.ObserverEnum. Any other data type
		// would fail the cast.
		Book book = (Book) observable;
		Book.ObserverEnum observerEnum = (Book.ObserverEnum) data;
		switch (observerEnum) {
		case kBookState:
			updateFunctionButtonUIWithBookObject(book);
			break;
		case kBookDownloadProgress:
			// 下载线程中通知, 不能直接刷新界面
			circleProgressBar.setProgressNotInUiThread(book.getDownloadProgress());
			break;
		default:
			break;
		}
	}

	/**
	 * 重置界面
	 * 
	 * @param book
	 */
	private void resetUIState(Book book) {
		// The size is stored in bytes as text, and an empty size shows as 0. Text that is not a
		// number would throw NumberFormatException.
		booksize_textView.setText(ToolsFunctionForThisProgect.bytesToKbOrMb(Long
				.parseLong(TextUtils.isEmpty(book.getInfo().getSize()) ? "0" : book.getInfo().getSize())));
		bookname_textView.setText(book.getInfo().getName());
		// The bar starts hidden, and updateFunctionButtonUIWithBookObject then shows it only for
		// the waiting, downloading and paused states.
		circleProgressBar.setVisibility(View.GONE);
		circleProgressBar.setProgressNotInUiThread(book.getDownloadProgress());
		updateFunctionButtonUIWithBookObject(book);
	}

	/**
	 * 与DBAuthorBookCell相同的状态规则
	 */
	private void updateFunctionButtonUIWithBookObject(Book objBook) {
		// The default branch sets no text, so the size line written by resetUIState stays visible
		// for those states.
		switch (objBook.getState()) {
		case kBookStateEnum_WaitForDownload:
			circleProgressBar.setVisibility(View.VISIBLE);
			circleProgressBar.setShowViewTypeEnum(CircleProgressBar.ShowViewTypeEnum.Networking_status);
			break;
		case kBookStateEnum_Downloading:
			circleProgressBar.setVisibility(View.VISIBLE);
			circleProgressBar.setShowViewTypeEnum(CircleProgressBar.ShowViewTypeEnum.Download_Status);
			booksize_textView.setText("正在下载");
			// The shared downloadCompleted flag is cleared only while a channel fragment is in the
			// foreground.
			if (Book.downloadCompleted && BookStoreChannelFragment.flag) {
				Book.downloadCompleted = false;
			}
			break;
		case kBookStateEnum_Pause:
			circleProgressBar.setVisibility(View.VISIBLE);
			circleProgressBar.setShowViewTypeEnum(CircleProgressBar.ShowViewTypeEnum.Suspended_state);
			booksize_textView.setText("暂停");
			break;
		case kBookStateEnum_Installed:
			circleProgressBar.setVisibility(View.GONE);
			booksize_textView.setText("已下载");
			booksize_textView.setTextColor(mContext.getResources().getColor(R.color.dbauthor_download));
			break;
		case kBookStateEnum_NotInstalled:
			circleProgressBar.setVisibility(View.GONE);
			booksize_textView.setText("未安装");
			break;
		case kBookStateEnum_Unziping:
			circleProgressBar.setVisibility(View.GONE);
			booksize_textView.setText("解压中");
			break;
		default:// Free, Unpaid, Paid, Update
			circleProgressBar.setVisibility(View.GONE);
			break;
		}
	}

}
