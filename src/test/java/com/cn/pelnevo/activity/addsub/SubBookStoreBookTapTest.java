/*
 * Taps the two book cells of channel "1" in SubBookStoreActivity and checks both the in-memory
 * Book state and what is saved to disk, using saved() from DBAuthorBookTapTest. savedState reads
 * the saved local list, which is the state a later start would load. setUp waits for the four grid
 * children, and tearDown stops the server and resets the shared cache.
 */
package com.cn.pelnevo.activity.addsub;

import static cn.pelnevo.domainbean_model.book.Book.BookStateEnum.*;
import static com.cn.pelnevo.TestSupport.waitFor;
import static com.cn.pelnevo.activity.DBAuthorBookTapTest.saved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;

import com.cn.pelnevo.TestSupport;
import com.cn.pelnevo.activity.DBAuthorBookTapTest;
import com.cn.pelnevo.activity.R;
import com.cn.pelnevo.custom_control.BookStoreBookCell;
import com.cn.pelnevo.stubserver.BookStoreServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Taps on the book cells of SubBookStoreActivity's channel (channel "1": folders 11, 12, books 53, 55). */
@RunWith(RobolectricTestRunner.class)
public class SubBookStoreBookTapTest {
	private BookStoreServer server;
	private SubBookStoreActivity activity;
	private ViewGroup grid;

	@Before
	public void setUp() throws Exception {
		server = BookStoreServer.start(8011);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubBookStoreActivity.class)
				.putExtra("identifier", "1");
		activity = Robolectric.buildActivity(SubBookStoreActivity.class, intent).setup().get();
		grid = activity.findViewById(R.id.book_list_gridView);
		waitFor(() -> grid.getChildCount() == 4);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestSupport.resetCache();
	}

	private BookStoreBookCell cell(int i) {
		return (BookStoreBookCell) grid.getChildAt(i);
	}

	private String text(int i) {
		return ((TextView) cell(i).findViewById(R.id.booksize_textView)).getText().toString();
	}

	/** The book's state in the saved local list, as the next start reads it. */
	private static Book.BookStateEnum savedState(String id) {
		BookList list = (BookList) saved("LocalBookList");
		// A missing list or book gives null, so waitFor keeps polling until the save has been
		// written.
		Book book = list == null ? null : list.bookByContentID(id);
		return book == null ? null : book.getState();
	}

	@Test
	public void freeBookIsShelvedSavedDownloadedPausedUnpackedAndOpened() throws Exception {
		TestSupport.registerFreeSpace(1 << 30);
		Book b = cell(2).getBook();
		synchronized (b) { // the download thread waits for this lock before it downloads
			cell(2).performClick();
			assertTrue(new File(b.bookSaveDirPath()).isDirectory());
			// The first tap already saved the root tree with this book's node first, and saved the
			// book as Pause while it was still waiting in memory.
			assertEquals("53", ((BookFile) saved("BookFile")).getListFiles().get(0).getContentID());
			// saved while waiting for its download, it comes back paused
			assertEquals(kBookStateEnum_Pause, savedState("53"));
			cell(2).performClick();
			assertEquals(kBookStateEnum_Pause, b.getState());
		}
		// Once the lock is released, the paused thread ends without downloading; the next tap
		// resumes it up to NotInstalled, with the ring at 100.
		waitFor(() -> "暂停".equals(text(2)));
		cell(2).performClick();
		waitFor(() -> "未安装".equals(text(2)));
		assertEquals(100, DBAuthorBookTapTest.ring(cell(2), "progress"));

		cell(2).performClick();
		// The next tap unpacks the book; the wait requires both the label and the saved state to
		// reach Installed before the following tap opens it.
		waitFor(() -> "已下载".equals(text(2)) && savedState("53") == kBookStateEnum_Installed);
		cell(2).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(b.bookSaveDirPath(), open.getStringExtra("content_root_path"));
	}

	@Test
	public void noSpaceOrUnpaidBookDownloadsNothing() throws Exception {
		BookStoreBookCell c = cell(3);
		c.performClick(); // StatFs reports no free space
		assertEquals("存储空间不足，书籍无法下载，请清除部分空间后重新下载！", ShadowToast.getTextOfLatestToast());
		assertEquals(kBookStateEnum_Free, c.getBook().getState());
		assertFalse(new File(c.getBook().bookSaveDirPath() + ".zip").exists());

		// Rebinds the same cell to a book built directly with content id "3"; tapping it shows the
		// unpaid alert and sets the state to Unpaid.
		c.bind(new Book(new BookInfo("3", "", "", "", "", "", "", "", "", "", "", "1", false, 0, "", 0, 0, "1", false)));
		c.performClick();
		assertEquals("暂不支持付费功能，请下载免费书籍",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(kBookStateEnum_Unpaid, c.getBook().getState());
	}
}
