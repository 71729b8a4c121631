/*
 * A list-item view that shows one Book's name, size and download state. bind registers the cell as
 * an observer of the book and draws it from scratch. From then on, update redraws the state
 * controls when the book reports a state change, and passes progress changes to the circular bar.
 * Each state maps to one setup of the bar, the cloud icon, the success icon and the size text.
 */
package com.cn.pelnevo.custom_control;

import android.content.Context;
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

import java.util.Observable;
import java.util.Observer;

public class DBAuthorBookCell extends RelativeLayout implements Observer {

	private Context			mContext;
	private TextView		bookname_textView;
	private TextView		booksize_textView;
	private CircleProgressBar	circleProgressBar;
	private ImageView		downloadSuccess;
	private ImageView		downloadYun;
	private Book			book;

	public Book getBook() {
		return book;
	}

	/**
	 * Inflates the list-item layout into this view and caches its children. No book is attached
	 * until bind is called, so getBook returns null before then.
	 */
	public DBAuthorBookCell(Context context, Boolean searchFromNet) {
		super(context);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.dbauthor_listitem, this);
		bookname_textView = findViewById(R.id.caseName);
		booksize_textView = findViewById(R.id.caseSize);
		circleProgressBar = findViewById(R.id.circle_progressBar);
		downloadSuccess = findViewById(R.id.downloadSuccess);
		downloadYun = findViewById(R.id.downloadYun);
	}

	public void bind(Book book) {
		// A recycled cell stops listening to the book it showed before, so only the bound book
		// updates it; other observers of the bound book stay.
		if (this.book != null) {
			this.book.deleteObserver(this);
		}
		this.book = book;
		// The book must not be null. Rebinding the same book removes and then re-adds this cell,
		// so the cell is registered once.
		book.addObserver(this);
		resetUIState(book);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The observable must be a Book and the data a Book.ObserverEnum. Other types throw
		// ClassCastException, and null data throws NullPointerException at the switch.
		Book book = (Book) observable;
		Book.ObserverEnum observerEnum = (Book.ObserverEnum) data;
		switch (observerEnum) {
		case kBookState:
			updateFunctionButtonUIWithBookObject(book);
			break;
		case kBookDownloadProgress:
			// Progress goes through the bar's method meant for callers off the UI thread.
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
		// An empty size is treated as "0", and a non-numeric size throws NumberFormatException.
		// The converted size is shown in parentheses.
		booksize_textView.setText("("
				+ ToolsFunctionForThisProgect.bytesToKbOrMb(Long
						.parseLong(TextUtils.isEmpty(book.getInfo().getSize()) ? "0" : book.getInfo().getSize())) + ")");
		bookname_textView.setText(book.getInfo().getName());
		// The bar, the marks and the downloaded colours are reset before applying the state, so a
		// reused cell does not keep the previous book's.
		circleProgressBar.setVisibility(View.GONE);
		downloadSuccess.setVisibility(View.GONE);
		downloadYun.setVisibility(View.GONE);
		bookname_textView.setTextColor(mContext.getResources().getColor(R.color.dbauthor_notdownload));
		booksize_textView.setTextColor(mContext.getResources().getColor(R.color.gray));
		updateFunctionButtonUIWithBookObject(book);
	}

	private void updateFunctionButtonUIWithBookObject(Book objBook) {

		// Only WaitForDownload, Downloading and Pause show the bar, each in its own display mode.
		// Every other listed state hides it.
		switch (objBook.getState()) {
		case kBookStateEnum_Unpaid:
			circleProgressBar.setVisibility(View.GONE);
			break;
		case kBookStateEnum_Paid:
			circleProgressBar.setVisibility(View.GONE);
			break;
		case kBookStateEnum_WaitForDownload:
			downloadYun.setVisibility(View.GONE);
			circleProgressBar.setVisibility(View.VISIBLE);
			circleProgressBar.setShowViewTypeEnum(CircleProgressBar.ShowViewTypeEnum.Networking_status);
			break;
		case kBookStateEnum_Downloading:
			circleProgressBar.setVisibility(View.VISIBLE);
			downloadYun.setVisibility(View.GONE);
			circleProgressBar.setShowViewTypeEnum(CircleProgressBar.ShowViewTypeEnum.Download_Status);
			booksize_textView.setText("正在下载");
			// Book.downloadCompleted is static, so clearing it here affects every book. It is
			// cleared only while BookStoreChannelFragment.flag is also set.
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
			// Installed changes the text colours and shows the success icon; binding another book
			// resets them.
			circleProgressBar.setVisibility(View.GONE);
			bookname_textView.setText(objBook.getInfo().getName());
			booksize_textView.setText("已下载");
			bookname_textView.setTextColor(mContext.getResources().getColor(R.color.dbauthor_download));
			booksize_textView.setTextColor(mContext.getResources().getColor(R.color.dbauthor_download));
			downloadSuccess.setImageResource(R.drawable.downloadsuccess);
			downloadSuccess.setVisibility(View.VISIBLE);
			break;
		case kBookStateEnum_NotInstalled:
			circleProgressBar.setVisibility(View.GONE);
			booksize_textView.setText("未安装");
			break;
		case kBookStateEnum_Update:
			circleProgressBar.setVisibility(View.GONE);
			break;
		case kBookStateEnum_Unziping:
			circleProgressBar.setVisibility(View.GONE);
			booksize_textView.setText("解压中");
			break;
		// Free is the only state that shows the cloud icon, while WaitForDownload and Downloading
		// hide it. The other states leave it as it already was.
		case kBookStateEnum_Free:
			circleProgressBar.setVisibility(View.GONE);
			downloadYun.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

}
