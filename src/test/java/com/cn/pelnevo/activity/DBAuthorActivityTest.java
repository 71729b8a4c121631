/*
 * Robolectric tests that run DBAuthorActivity against a BookStoreServer on port 8011 and check its
 * book list, pull-to-refresh paging, code scanning and result code. Each test opens the activity
 * through open, which waits for the first page; pull drags the refresh view, frames advances the
 * main looper clock so delayed work finishes, and restart swaps the server's data. The local book
 * list lives in the memory singleton, so setUp and tearDown both reset it, and book adds entries
 * to it before the activity starts.
 */
package com.cn.pelnevo.activity;

import static android.view.MotionEvent.obtain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.Book.BookStateEnum;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;

import com.cn.pelnevo.TestSupport;
import com.cn.pelnevo.stubserver.BookStoreServer;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DBAuthorActivityTest {
	/**
	 * The scanned book code without its book id; tests append an id such as 12, or cut it short,
	 * to build codes.
	 */
	private static final String SCAN = "https://www.readhub.example:8011/docs/book?enterpriseId=E&bookId=";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BookStoreServer server;
	private DBAuthorActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Port 8011 is the one the scanned codes name, so both scans and list loads reach this
		// stub.
		server = BookStoreServer.start(8011);
		// 1L << 30 bytes is 1 GiB, which registerFreeSpace turns into 262144 free blocks of 4096
		// bytes.
		TestSupport.registerFreeSpace(1L << 30);
		// as on a device launched by a touch; out of touch mode the list's first focus takes the selection
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		TestSupport.resetCache();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// restart may have pointed the server at a temporary data folder; clearing the property
		// sends the next test's server back to the default data.
		System.clearProperty("stubs.data");
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		TestSupport.resetCache();
	}

	@Test
	public void opensAndListsTheFirstPage() throws Exception {
		ActivityController<DBAuthorActivity> c = Robolectric.buildActivity(DBAuthorActivity.class).create();
		activity = c.get();
		View loading = activity.findViewById(R.id.net_requestting_layout);
		// The loading layout is already visible after create, before any answer can arrive.
		assertEquals(View.VISIBLE, loading.getVisibility());
		c.start().resume().visible();
		list = activity.findViewById(R.id.book_list_listView);
		TestSupport.waitFor(() -> list.getCount() > 0);
		// Advances the looper 100 ms so delayed work after the first page has run before the
		// checks.
		frames(100);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		assertEquals(activity.getString(R.string.DBAuthor_title), text(R.id.title_TextView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scan).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.searchLayout).getVisibility());
		assertEquals(1, TestSupport.shown(activity, "扫描").size());
		assertTrue(TestSupport.shown(activity, "搜索").isEmpty());
		// A first page holds 50 books from the default data, the last with id 50.
		assertEquals(50, list.getCount());
		assertEquals("50", id(49));
		View cell = list.getChildAt(0);
		assertEquals("绘本故事 第1册", ((TextView) cell.findViewById(R.id.caseName)).getText().toString());
		assertEquals("(279B)", ((TextView) cell.findViewById(R.id.caseSize)).getText().toString());
	}

	@Test
	public void serverDownToastsAndHidesLoading() throws Exception {
		// With the server stopped before launch, the first page fails: the activity shows the
		// network-error toast and hides the loading layout.
		server.stop();
		activity = Robolectric.buildActivity(DBAuthorActivity.class).setup().get();
		TestSupport.waitFor(() -> "当前网络异常!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.net_requestting_layout).getVisibility());
		server = BookStoreServer.start(8011);
	}

	@Test
	public void pullUpAppendsAndPullDownRefreshes() throws Exception {
		open(new Intent());
		// Selecting the last row puts the list at its bottom, so the upward pull loads more
		// instead of refreshing.
		list.setSelection(49);
		// a failed page is asked for again next time
		server.stop();
		pull(-300);
		// The failed footer state is waited for, then 2000 ms pass so it has finished before the
		// next pull.
		TestSupport.waitFor(() -> "加载失败".equals(text(R.id.loadstate_tv)));
		frames(2000);
		restart(null);
		pull(-300);
		// 56 = 50 + the 6 books of the default data's second page, so the page that failed is the
		// one asked for again.
		TestSupport.waitFor(() -> list.getCount() == 56);
		assertEquals("加载成功", text(R.id.loadstate_tv));
		assertEquals("56", id(55));
		frames(2000);
		list.setSelection(0);
		// A downward pull from the top refreshes: the list goes back to the first 50 books,
		// starting with id 1.
		pull(300);
		TestSupport.waitFor(() -> "刷新成功".equals(text(R.id.state_tv)));
		assertEquals(50, list.getCount());
		assertEquals("1", id(0));
	}

	@Test
	public void emptyPageBacksOffAndFailuresFinishAsFailed() throws Exception {
		// One book's JSON left open, so each use closes it either with a package field or with
		// just the brace.
		String book = "{\"id\":1,\"name\":\"a\",\"category\":\"11\",\"thumbnail\":\"red\",\"free\":true";
		restart(book + ",\"package\":\"story\"}");
		open(new Intent());
		assertEquals(1, list.getCount());
		pull(-300);
		// With a one-book first page, the next page is empty and the footer reports no more data.
		TestSupport.waitFor(() -> "没有更多数据了".equals(text(R.id.loadstate_tv)));
		frames(2000);
		restart(null);
		pull(-300);
		// 7 = 1 + 6 with id 51 in the second row: after the empty answer the next pull asks for
		// the second page again instead of moving past it.
		TestSupport.waitFor(() -> list.getCount() == 7);
		assertEquals("51", id(1));
		frames(2000);
		server.stop();
		list.setSelection(6);
		pull(-300);
		TestSupport.waitFor(() -> "加载失败".equals(text(R.id.loadstate_tv)));
		frames(2000);
		// A book without the package field: the refresh below ends as failed and the loading
		// layout stays hidden.
		restart(book + "}");
		list.setSelection(0);
		pull(300);
		TestSupport.waitFor(() -> "刷新失败".equals(text(R.id.state_tv)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.net_requestting_layout).getVisibility());
	}

	@Test
	public void scanMovesToTheBookAndStartsIt() throws Exception {
		open(new Intent());
		// Taps the centre of the only view reading the scan label, as a user's finger would.
		TestSupport.tap(activity, "扫描");
		// rescan returns the started CaptureActivity intent; receiving a result on it answers that
		// request.
		Intent scanner = rescan();
		shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", SCAN + "12"));
		TestSupport.waitFor(() -> local().bookByContentID("12") != null);
		frames(100);
		// Book 12 is the twelfth row, position 11, so the list has scrolled to the scanned book.
		assertEquals(11, list.getFirstVisiblePosition());
		downloaded("12");
	}

	@Test
	public void scanOfOtherTextWarnsAndInstalledBookOpensAtOnce() throws Exception {
		open(new Intent());
		activity.findViewById(R.id.scan).performClick();
		Intent scanner = rescan();
		Book installed = book("7", BookStateEnum.kBookStateEnum_Installed);
		new File(installed.bookSaveDirPath()).mkdirs();
		shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", SCAN + "7"));
		Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DBPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("7", player.getStringExtra("content_id"));
		// a later list load does not open it again
		pull(300);
		TestSupport.waitFor(() -> "刷新成功".equals(text(R.id.state_tv)));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		activity.findViewById(R.id.scan).performClick();
		// Text that is not a book code shows the prompt dialog with the scan-failure message.
		shadowOf(activity).receiveResult(rescan(), Activity.RESULT_OK, new Intent().putExtra("result", "hello"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.promit), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.zxing_fail_promitcontent), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// frames(0) runs only queued work; confirming the dialog starts the scanner again, which
		// rescan checks.
		frames(0);
		scanner = rescan();
		// the book address with one query pair, or a pair with no value, is not a book's code
		for (String code : new String[] { SCAN.substring(0, 57), SCAN }) {
			shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", code));
			// The old dialog is read before the assignment, so assertNotSame checks that each bad
			// code shows a new dialog.
			assertNotSame(dialog, dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(activity.getString(R.string.zxing_fail_promitcontent), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			frames(0);
			scanner = rescan();
		}
	}

	@Test
	public void startedWithBookExtrasResumesOnlyAPausedBook() throws Exception {
		book("8", BookStateEnum.kBookStateEnum_Pause);
		Book notInstalled = book("11", BookStateEnum.kBookStateEnum_NotInstalled);
		// The extras name enterprise E and book 8; the activity scrolls to book 8 at position 7
		// and its paused download resumes.
		open(extras("8"));
		frames(100);
		assertEquals(7, list.getFirstVisiblePosition());
		downloaded("8");
		activity.findViewById(R.id.scan).performClick();
		shadowOf(activity).receiveResult(rescan(), Activity.RESULT_OK, new Intent().putExtra("result", SCAN + "11"));
		View loading = activity.findViewById(R.id.net_requestting_layout);
		TestSupport.waitFor(() -> loading.getVisibility() == View.INVISIBLE);
		frames(100);
		assertEquals(10, list.getFirstVisiblePosition());
		// Scanning a local book that is not installed only scrolls to it at position 10; its state
		// stays unchanged, unlike the new book 12 in scanMovesToTheBookAndStartsIt.
		assertEquals(BookStateEnum.kBookStateEnum_NotInstalled, notInstalled.getState());
	}

	@Test
	public void aCellMovedToAnotherBookShowsOnlyThatBook() throws Exception {
		Book installed = book("1", BookStateEnum.kBookStateEnum_Installed);
		open(new Intent());
		View first = list.getChildAt(0);
		// Book 1 is installed, so the first cell shows the download-success mark.
		assertEquals(View.VISIBLE, first.findViewById(R.id.downloadSuccess).getVisibility());
		// the cells of the first jump are new; the second takes the cells left behind
		for (int to : new int[] { 20, 40 }) {
			list.setSelection(to);
			frames(100);
		}
		// After the cells have moved on, book 1's state changes; no visible cell may show its
		// success mark or the pause text, the reused first cell included.
		installed.setState(BookStateEnum.kBookStateEnum_Pause);
		frames(100);
		boolean reused = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			View cell = list.getChildAt(i);
			reused |= cell == first;
			assertEquals(View.GONE, cell.findViewById(R.id.downloadSuccess).getVisibility());
			assertNotEquals("暂停", ((TextView) cell.findViewById(R.id.caseSize)).getText().toString());
		}
		// Proves that the checks above covered a recycled cell, not only new ones.
		assertTrue(reused);
	}

	@Test
	public void backKeyAndBackButtonEndWithResultOk() throws Exception {
		open(new Intent());
		// Both the back button and, on a fresh activity, the back key finish with RESULT_OK.
		activity.findViewById(R.id.back_Button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		open(new Intent());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	private Intent extras(String bookId) {
		Intent i = new Intent();
		i.putExtra(str(R.string.intent_key_enterpriseid), "E");
		i.putExtra(str(R.string.intent_key_bookid), bookId);
		return i.putExtra(str(R.string.intent_key_notdownload), false);
	}

	private static String str(int res) {
		return MyApplication.getApplication().getString(res);
	}

	private void open(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(DBAuthorActivity.class, intent).setup().get();
		list = activity.findViewById(R.id.book_list_listView);
		TestSupport.waitFor(() -> list.getCount() > 0);
		frames(100);
	}

	private Intent rescan() {
		// Fails unless the last started activity is CaptureActivity with request code 1.
		IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(1, r.requestCode);
		return r.intent;
	}

	/** Drags the list's PullToRefreshLayout by dy pixels (down when positive) and lets go. */
	private void pull(float dy) {
		frames(100);
		View v = activity.findViewById(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// Ten moves of dy/10 each, 10 ms apart: for -300 the finger goes from y 200 to -100 in
		// steps of 30, then lifts at t + 110.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 200 + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
	}

	private void downloaded(String id) throws Exception {
		Book b = local().bookByContentID(id);
		// Waits for the book to reach kBookStateEnum_NotInstalled, the state these tests take as a
		// finished download.
		TestSupport.waitFor(() -> b.getState() == BookStateEnum.kBookStateEnum_NotInstalled);
	}

	/** Restarts the server on a data folder whose books.json holds this one book (null: stubs/data). */
	private void restart(String book) throws Exception {
		server.stop();
		System.clearProperty("stubs.data");
		if (book != null) {
			File d = tmp.getRoot();
			Files.writeString(new File(d, "books.json").toPath(), "[" + book + "]");
			Files.writeString(new File(d, "categories.json").toPath(), "[]");
			Files.writeString(new File(d, "accounts.json").toPath(), "[]");
			System.setProperty("stubs.data", d.getPath());
		}
		server = BookStoreServer.start(8011);
	}

	private static Book book(String id, BookStateEnum state) {
		// Only the content id differs between books made here; each is added to the shared local
		// list before the activity reads it.
		Book b = new Book(new BookInfo(id, "b", "", "", "", "0", "", "", "", "", "", "0", true, 0, "", 0, 0, "1", false));
		b.setState(state);
		local().addBook(b);
		return b;
	}

	private static BookList local() {
		return GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
	}

	private String id(int position) {
		return ((Book) list.getItemAtPosition(position)).getInfo().getContent_id();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void frames(long ms) {
		// idleFor moves the looper's clock by ms and runs what falls due; 0 runs only what is
		// already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
