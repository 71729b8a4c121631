/*
 * Drives DBAuthorActivity under Robolectric against a local book server on port 8011, tapping its
 * list rows to move a book through its states: free, waiting, paused, not installed, unpacking,
 * installed, update and unpaid. Each test calls start() to build the activity and wait for the
 * 50-row list. tap() clicks a row and returns the Book behind it, so the test can check the book's
 * state, its files on disk, the cell's labels and its progress ring. The public static helpers
 * saved() and ring() read private state by reflection and are reused by SubBookStoreBookTapTest.
 * setUp starts the server, and tearDown stops it and resets the shared cache so books do not leak
 * between tests.
 */
package com.cn.pelnevo.activity;

import static android.os.Looper.getMainLooper;
import static cn.pelnevo.domainbean_model.book.Book.BookStateEnum.*;
import static com.cn.pelnevo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;

import com.cn.pelnevo.TestSupport;
import com.cn.pelnevo.custom_control.CircleProgressBar;
import com.cn.pelnevo.stubserver.BookStoreServer;
import com.elmelix.hypermedia.core.MTopLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Taps on DBAuthorActivity's book cells through a book's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class DBAuthorBookTapTest {
	/**
	 * The shared memory cache; tests read the local book list and root directory from it, and
	 * tearDown resets it through TestSupport.
	 */
	static final GlobalDataCacheForMemorySingleton CACHE = GlobalDataCacheForMemorySingleton.getInstance;
	private BookStoreServer server;
	private DBAuthorActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, so a test that stops it early, as the failed-download case
		// does, leaves the next test unaffected.
		server = BookStoreServer.start(8011);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// Clears the cache so books added or downloaded in one test do not show up in the next
		// test's list.
		TestSupport.resetCache();
	}

	/** What the memory singleton reads at start: "LocalBookList" or "BookFile"; null if unreadable. */
	public static Object saved(String what) {
		try {
			// The method name is built from the argument, so it must be "LocalBookList" or
			// "BookFile". Any exception, from the lookup or from the read itself wrapped by
			// invoke, yields null instead of failing the test.
			Method m = GlobalDataCacheForNeedSaveToFileSystem.class.getDeclaredMethod("read" + what + "FromFileSystem");
			m.setAccessible(true);
			return m.invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a private field of the cell's CircleProgressBar by name, such as "progress" or
	 * "showViewTypeEnum". A primitive field comes back boxed, so assertEquals(100, ...) compares
	 * Integer objects.
	 */
	public static Object ring(View cell, String field) throws Exception {
		Field f = CircleProgressBar.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(cell.findViewById(R.id.circle_progressBar));
	}

	/**
	 * Replaces the activity and list fields on each call; the update test calls it twice, so the
	 * second activity reads the cache prepared in between.
	 */
	private void start() throws Exception {
		activity = Robolectric.buildActivity(DBAuthorActivity.class).setup().get();
		list = activity.findViewById(R.id.book_list_listView);
		waitFor(() -> list.getAdapter().getCount() == 50);
	}

	private Book tap(int pos) {
		// The row view comes from getChildAt(pos), so pos must be a row that is currently laid
		// out.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		return (Book) list.getAdapter().getItem(pos);
	}

	private TextView sizeText(int pos) {
		return (TextView) list.getChildAt(pos).findViewById(R.id.caseSize);
	}

	@Test
	public void freeBookDownloadsUnpacksAndOpens() throws Exception {
		// Registers a large free-space figure so the download passes its space check; without it
		// StatFs reports none, which the no-space test relies on.
		TestSupport.registerFreeSpace(1 << 30);
		start();
		Book b = tap(0);
		File dir = new File(b.bookSaveDirPath());
		assertTrue(dir.isDirectory());
		// The first tap already created the save folder and put this same Book object into the
		// local list under content id "1".
		assertSame(b, CACHE.getLocalBookList().bookByContentID("1"));
		TextView size = sizeText(0);
		// The label reaches this text once the zip has fully downloaded; its length must match the
		// size the book info reports, and the ring must stand at 100.
		waitFor(() -> "未安装".contentEquals(size.getText()));
		assertEquals(kBookStateEnum_NotInstalled, b.getState());
		assertEquals(Long.parseLong(b.getInfo().getSize()), new File(dir + ".zip").length());
		assertEquals(100, ring(list.getChildAt(0), "progress"));

		// the package comes through a pipe, so the unpacking waits until the test writes it
		Path zip = Paths.get(dir + ".zip");
		byte[] bytes = Files.readAllBytes(zip);
		Files.delete(zip);
		// mkfifo needs a Unix-like host. The bytes read before the delete are written back into
		// the pipe only after the unpacking label has been checked.
		new ProcessBuilder("mkfifo", zip.toString()).start().waitFor();
		tap(0);
		// Runs posted main-thread work so the label change made when unpacking starts is visible
		// before the pipe is filled.
		shadowOf(getMainLooper()).idle();
		assertEquals("解压中", size.getText().toString());
		Files.write(zip, bytes);
		waitFor(() -> "已下载".contentEquals(size.getText()));
		assertEquals(kBookStateEnum_Installed, b.getState());
		assertTrue(new File(dir, "document.dbx").isFile());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.downloadSuccess).getVisibility());
		assertEquals(activity.getResources().getColor(R.color.dbauthor_download), size.getCurrentTextColor());

		// A tap on an installed book starts DBPlayerActivity with the book folder and content id;
		// starting that activity points MTopLayout at the same folder.
		tap(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(DBPlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(dir.getPath(), open.getStringExtra("content_root_path"));
		assertEquals("1", open.getStringExtra("content_id"));
		Robolectric.buildActivity(DBPlayerActivity.class, open).setup();
		assertEquals(dir.getPath(), MTopLayout.getContentDir());
		// Moving the folder away makes the next tap show the damaged-files toast and start no
		// activity.
		assertTrue(dir.renameTo(new File(dir + "-gone")));
		tap(0);
		assertEquals("书籍资源文件已损坏, 请删除书籍文件后重新下载.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tapPausesAWaitingBookAndResumesAPausedOne() throws Exception {
		TestSupport.registerFreeSpace(1 << 30);
		start();
		Book b = (Book) list.getAdapter().getItem(1);
		synchronized (b) { // the download thread waits for this lock before it downloads
			// Because the test holds the lock, the first tap can only queue the book
			// (WaitForDownload), and the second tap pauses it before any bytes arrive.
			tap(1);
			assertEquals(kBookStateEnum_WaitForDownload, b.getState());
			tap(1);
			assertEquals(kBookStateEnum_Pause, b.getState());
		}
		// the paused download's thread ends without downloading
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("BookDownload-2")));
		assertFalse(new File(b.bookSaveDirPath() + ".zip").exists());
		assertEquals("暂停", sizeText(1).getText().toString());
		assertEquals(CircleProgressBar.ShowViewTypeEnum.Suspended_state, ring(list.getChildAt(1), "showViewTypeEnum"));
		// A third tap resumes the paused book, and its download runs through to NotInstalled.
		tap(1);
		waitFor(() -> b.getState() == kBookStateEnum_NotInstalled);
	}

	@Test
	public void unpaidBookNoSpaceOrFailedDownloadOrUnpackGetsNothing() throws Exception {
		start(); // StatFs reports no free space
		// Row 2 is unpaid: the tap shows an alert, keeps the Unpaid state and creates no folder.
		Book unpaid = tap(2);
		assertEquals("暂不支持付费功能，请下载免费书籍",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(kBookStateEnum_Unpaid, unpaid.getState());
		assertFalse(new File(unpaid.bookSaveDirPath()).exists());

		// Row 0 with no free space shows a toast, stays Free and writes no zip.
		Book free = tap(0);
		assertEquals("存储空间不足，书籍无法下载，请清除部分空间后重新下载！", ShadowToast.getTextOfLatestToast());
		assertEquals(kBookStateEnum_Free, free.getState());
		assertFalse(new File(free.bookSaveDirPath() + ".zip").exists());

		TestSupport.registerFreeSpace(1 << 30);
		tap(0);
		waitFor(() -> free.getState() == kBookStateEnum_NotInstalled);
		// Deleting the zip leaves the next tap's unpack nothing to read, so the state stays
		// NotInstalled and no document.dbx appears.
		assertTrue(new File(free.bookSaveDirPath() + ".zip").delete());
		tap(0); // nothing to unpack
		waitFor(() -> free.getState() == kBookStateEnum_NotInstalled);
		assertFalse(new File(free.bookSaveDirPath(), "document.dbx").exists());

		// With the server stopped, row 3's download fails and its label ends on the paused text.
		server.stop();
		tap(3);
		waitFor(() -> "暂停".contentEquals(sizeText(3).getText()));
	}

	@Test
	public void bookWithAnotherVersionIsUpdatedOnTap() throws Exception {
		TestSupport.registerFreeSpace(1 << 30);
		start();
		Book b = (Book) list.getAdapter().getItem(0);
		// Makes book 0 a local copy of version "0" and puts one BookFile node both at the root and
		// inside a folder, so the update has to replace the node in both places.
		b.getInfo().setBook_version("0");
		CACHE.getLocalBookList().addBook(b);
		BookFile node = BookFile.createFileWithContentID("1");
		BookFile folder = BookFile.createDirectory();
		folder.getListFiles().add(node);
		BookFile root = CACHE.getRootDirectory();
		root.getListFiles().add(node);
		root.getListFiles().add(folder);

		// The second activity reads the prepared cache; it keeps the same Book instance and marks
		// it Update because the versions differ.
		start();
		assertSame(b, list.getAdapter().getItem(0));
		assertEquals(kBookStateEnum_Update, b.getState());
		// The tap updates the version to "1" and replaces both nodes. The saved tree keeps the
		// folder at index 1 with the new node, and the book is then downloaded again to
		// NotInstalled.
		tap(0);
		assertEquals("1", b.getInfo().getBook_version());
		assertNotSame(node, root.getListFiles().get(0));
		assertNotSame(node, folder.getListFiles().get(0));
		BookFile savedRoot = (BookFile) saved("BookFile");
		assertEquals("1", savedRoot.getListFiles().get(1).getListFiles().get(0).getContentID());
		waitFor(() -> b.getState() == kBookStateEnum_NotInstalled);
	}
}
