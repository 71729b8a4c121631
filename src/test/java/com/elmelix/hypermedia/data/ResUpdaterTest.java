/*
 * Tests ResUpdater against a local BookStoreServer on a free port. setUp writes a book folder
 * whose ResourceList.xml lists five files, adds a few local files, points the updater at the
 * server's files/res path and waits for its list setup. Downloads are followed through the
 * DOWNLOAD_INFO file, one line per file, and through CoreLib log entries, one per finished task.
 */
package com.elmelix.hypermedia.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.cn.pelnevo.TestSupport;
import com.cn.pelnevo.stubserver.BookStoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResUpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BookStoreServer server;
	private File dir;
	private ResUpdater updater;

	@Before
	public void setUp() throws Exception {
		server = BookStoreServer.start(0); // any free port: the core hands ResUpdater the server path
		dir = tmp.newFolder("book");
		// a is 40 bytes: its checksum is the hex of its first and last 17 bytes; b (2 bytes) is all hex.
		String list = "<MaterialResource><resource>"
				+ res("a", "DBR File/a.txt", "30313233343536373839616263646566676e6f707172737475767778797a41424344", 40)
				+ res("b", "Font/b.txt", "6869", 2) + res("c", "Model/c.txt", "0000", 2)
				+ res("d", "Script/d.txt", "6464", 3) + res("e", "Script/e.txt", "65", 1)
				+ "</resource></MaterialResource>";
		// c's listed checksum and d's listed size both differ from what the server sends, so both
		// downloads must be rejected.
		write("ResourceList.xml", list);
		// old.png is not in the list and is deleted by setup. DBRES1.ttf is also unlisted but is
		// expected to survive, and e.txt is already present.
		write("DBR File/old.png", "o");
		write("Font/DBRES1.ttf", "f");
		write("Script/e.txt", "e");
		updater = new ResUpdater(dir.getPath(), "http://localhost:" + server.getPort() + "/files/res");
		updater.resListInit();
		// resListInit works in the background; the updater is ready only once getIsInIt turns
		// true.
		TestSupport.waitFor(updater::getIsInIt);
	}

	@After
	public void tearDown() {
		updater.onDestroy();
		server.stop();
	}

	private static String res(String id, String path, String sum, int size) {
		return "<file id=\"" + id + "\">\n <Object_Path>" + path + "</Object_Path>\n <Object_CheckSum>" + sum
				+ "</Object_CheckSum>\n <Object_FileSize>" + size + "</Object_FileSize>\n</file>\n";
	}

	private void write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private boolean has(String path) {
		return new File(dir, path).exists();
	}

	private String info() {
		try {
			return new String(Files.readAllBytes(new File(dir, ResUpdater.DOWNLOAD_INFO).toPath()));
		} catch (java.io.IOException e) {
			// Returning an empty string instead of throwing lets the asserts report a missing file
			// as a text mismatch.
			return "";
		}
	}

	@Test
	public void initDeletesUnlistedThenPageAndListDownload() throws Exception {
		assertFalse(has("DBR File/old.png"));
		assertTrue(has("Font/DBRES1.ttf"));
		assertTrue(has("Script/e.txt"));

		updater.curResUpdate(new String[] {"DBR File/a.txt", "Model/c.txt"});
		// Each task ends by telling the core: setStopLoading(false).
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("CoreLib").size() == 2);
		// The page first (c: checksum mismatch), then the rest of the list (c again, d: size mismatch).
		String p = dir + "/", c = p + "Model/c.txt.tmp |:: 0000 ::|:: 6363 || [false]\n";
		// Each line is the path, then the task name or the listed and actual values, then the
		// result. Rejected files keep their .tmp name. The list task does not fetch a again or the
		// present e, and it tries c again.
		assertEquals(p + "DBR File/a.txt |:: DownLoadCurResTask || [true]\n" + c
				+ p + "Font/b.txt |:: DownLoadResListTask || [true]\n" + c
				+ p + "Script/d.txt.tmp |:: 3 ::|:: 2 || [false]\n", info());
		assertTrue(has("DBR File/a.txt") && has("Font/b.txt") && has("Script/e.txt"));
		// Rejected downloads leave neither the final file nor the .tmp.
		for (String gone : new String[] {"Model/c.txt", "Model/c.txt.tmp", "Script/d.txt", "Script/d.txt.tmp"}) {
			assertFalse(gone, has(gone));
		}
	}

	/** Waits until the AsyncTask queue has run what was queued before this call. */
	private static void drain() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs tasks in order, so this marker runs only after everything
		// queued before it; idle then delivers their main-thread results.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestSupport.waitFor(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPageThatReplacesARunningOneStillDownloads() throws Exception {
		// Tasks wait until busy is counted down, so the second page request arrives while the
		// first has not run.
		CountDownLatch busy = TestSupport.holdAsyncTasks();
		updater.curResUpdate(new String[] {"Font/b.txt"});
		updater.curResUpdate(new String[] {"DBR File/a.txt"});
		shadowOf(Looper.getMainLooper()).idle(); // the first page's cancel reaches the main thread
		busy.countDown();
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("CoreLib").size() == 2);
		// Only the replacing page's work shows up first in the log: the cancelled page did not
		// block it.
		assertTrue(info(), info().startsWith(dir + "/DBR File/a.txt |:: DownLoadCurResTask"));
	}

	@Test
	public void pauseCancelsThePageAndTheListNeverStarts() throws Exception {
		updater.curResUpdate(new String[] {"DBR File/a.txt"});
		updater.onPause();
		drain();
		// Two rounds: one lets the cancelled page end, the next lets anything it queued run. b,
		// fetched only by the list task, must still be missing.
		drain();
		assertFalse(has("Font/b.txt"));
	}
}
