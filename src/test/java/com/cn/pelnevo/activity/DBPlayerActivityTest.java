/*
 * Tests DBPlayerActivity, which opens a book from the path in its intent. A zip or .dbz package is
 * unpacked into a folder beside it under a progress dialog, and a folder or document file opens
 * directly; the content folder then goes to MTopLayout and the core. Each test writes its inputs
 * under emulated external storage, which setUp also sets as FileSearchActivity.root; tearDown
 * restores the old root. Calls that reach the core are read back in order from the "CoreLib" log
 * tag through core(). Other tests cover the quit dialog, the read record written on close and
 * photos returned through activity results.
 */
package com.cn.pelnevo.activity;

import static com.cn.pelnevo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.cn.pelnevo.TestSupport;
import com.cn.pelnevo.toolutils.DataUtils;
import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.VideoManager;
import com.elmelix.hypermedia.dreambookplayer.FileSearchActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DBPlayerActivityTest {
	/**
	 * Saved so tearDown can restore the static root that setUp changes for each test.
	 */
	private final String root = FileSearchActivity.root;
	private File ext;

	@Before
	public void setUp() {
		ext = Environment.getExternalStorageDirectory();
		FileSearchActivity.root = ext.getPath();
		// Lets unpacking pass its space check; outOfSpaceCloses overrides this with 0.
		TestSupport.registerFreeSpace(1 << 30);
	}

	@After
	public void tearDown() {
		FileSearchActivity.root = root;
	}

	/** A zip of name, content pairs (String or byte[]). */
	private static byte[] zip(Object... e) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (int i = 0; i < e.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) e[i]));
				z.write(e[i + 1] instanceof byte[] ? (byte[]) e[i + 1] : ((String) e[i + 1]).getBytes());
			}
		}
		return b.toByteArray();
	}

	private File write(String name, Object data) throws Exception {
		File f = new File(ext, name);
		// Creates the parent folders first, so a name such as "b2/document.dbplayer" also creates
		// the book folder.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data instanceof byte[] ? (byte[]) data : ((String) data).getBytes());
		return f;
	}

	/** Starts the player as DBAuthorActivity does, with the book id "7". */
	private ActivityController<DBPlayerActivity> start(File path) {
		Intent i = new Intent().putExtra(DBPlayerActivity.EXTRA_CONTENTS_PATH, path.getPath())
				.putExtra(DBPlayerActivity.KEY_ACTION_FINISH_PARAMS, "p").putExtra("content_id", "7");
		return Robolectric.buildActivity(DBPlayerActivity.class, i).setup();
	}

	private static boolean opened(DBPlayerActivity a) {
		// The home button exists only after the book has opened, so its presence serves as the
		// opened check.
		return a.findViewById(R.id.btnHome) != null;
	}

	private String dir(String name) {
		return new File(ext, name).getPath();
	}

	/** What the core stand-in was handed, one line each. */
	private static String core() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("CoreLib")) {
			// One line per logged message, so endsWith checks see the most recent core calls.
			s.append(l.msg).append('\n');
		}
		return s.toString();
	}

	/** Unpacks and returns the progress dialog, dismissed. */
	private ProgressDialog unpackAndOpen(File path) throws Exception {
		DBPlayerActivity a = start(path).get();
		// Taken right after start, while the unpack is still running, so this is the progress
		// dialog that the unpack dismisses.
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> opened(a));
		assertFalse(d.isShowing());
		return d;
	}

	@Test
	public void packageUnpacksUnderProgressAndOpens() throws Exception {
		File zip = write("book.zip", zip("document.dbx", "d", "img/", "", "img/a.png", "x",
				"other.zip", zip("res/b.txt", "b")));
		assertEquals(100, unpackAndOpen(zip).getProgress());
		assertEquals(dir("book"), MTopLayout.getContentDir());
		assertTrue(new File(ext, "book/img/a.png").exists() && new File(ext, "book/res/b.txt").exists());
		assertFalse(new File(ext, "book/other.zip").exists());
		assertTrue(core().contains("openContent: " + dir("book")));
	}

	@Test
	public void unpackRules() throws Exception {
		// without other.zip the package fills only the first half of the bar
		assertEquals(50, unpackAndOpen(write("p.dbz", zip("document.dbx", "d"))).getProgress());
		// The folder name is the package name without its extension, so "p.dbz" unpacks into "p".
		assertEquals(dir("p"), MTopLayout.getContentDir());
		// already unpacked: opens at once, nothing unpacked
		write("u/document.st", "s");
		assertTrue(opened(start(write("u.zip", zip("y.txt", "y"))).get()));
		assertEquals(dir("u"), MTopLayout.getContentDir());
		assertFalse(new File(ext, "u/y.txt").exists());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unpackFailsOnEntriesOutsideTheFolder() throws Exception {
		// "ev2" starts with the folder's path "ev" but lies beside it
		DBPlayerActivity a = start(write("ev.zip", zip("document.dbx", "d", "../ev2/evil.txt", "e"))).get();
		// An entry that leaves the folder makes the unpack fail, show a toast and finish the
		// activity, and nothing is written beside the folder.
		waitFor(a::isFinishing);
		assertEquals("Unziping fail", ShadowToast.getTextOfLatestToast());
		assertFalse(opened(a));
		assertFalse(new File(ext, "ev2/evil.txt").exists());
	}

	@Test
	public void outOfSpaceCloses() throws Exception {
		// With no free space the activity shows a toast and finishes before it shows any dialog.
		TestSupport.registerFreeSpace(0);
		DBPlayerActivity a = start(write("big.zip", zip("document.dbx", "d"))).get();
		assertEquals("SDcard is out of memory.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void documentFileOrFolderOpens() throws Exception {
		File doc = write("b2/document.dbplayer", "s");
		// A document.dbplayer file opens its parent folder, and passing that folder directly opens
		// it too.
		assertTrue(opened(start(doc).get()));
		assertEquals(dir("b2"), MTopLayout.getContentDir());
		assertTrue(opened(start(new File(ext, "b2")).get()));
		// other.zip alone in a folder fills the whole bar
		write("f/other.zip", zip("x.txt", "x"));
		assertEquals(100, unpackAndOpen(new File(ext, "f")).getProgress());
		assertEquals(dir("f"), MTopLayout.getContentDir());
		// The nested package is extracted in place and then removed.
		assertTrue(new File(ext, "f/x.txt").exists() && !new File(ext, "f/other.zip").exists());
	}

	@Test
	public void backKeyAndHomeAskToQuit() throws Exception {
		DBPlayerActivity a = start(write("b4/document.dbx", "d")).get();
		MTopLayout layout = (MTopLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While a fullscreen video plays, back only stops the video. The quit button then asks;
		// the negative button keeps the screen, and back asks again with a new dialog. Its
		// positive button finishes the activity, and the core's last call is close.
		VideoManager.playFullscreenVideo(layout, "v.mp4");
		assertTrue(a.dispatchKeyEvent(back));
		assertFalse(VideoManager.isPlayingFullscreenVideo());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		TestSupport.tap(a, "退出");
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(q).getTitle());
		assertEquals("确定退出阅读吗?", shadowOf(q).getMessage());
		click(q, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(back);
		AlertDialog q2 = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(q, q2);
		assertEquals("否", q2.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		click(q2, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertTrue(core().endsWith("close\n"));
	}

	@Test
	public void quitWhileUnpackingClosesWithoutOpening() throws Exception {
		// The latch keeps the unpack task from running until countDown, so quitting is confirmed
		// while the progress dialog still shows; after release the dialog closes and the book
		// never opens.
		CountDownLatch unpack = TestSupport.holdAsyncTasks();
		DBPlayerActivity a = start(write("b8.zip", zip("document.dbx", "d"))).get();
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		unpack.countDown();
		waitFor(() -> !d.isShowing());
		assertTrue(a.isFinishing());
		assertFalse(opened(a));
	}

	private static void click(AlertDialog d, int which) {
		// Idling after the click runs the main-thread work the click posted before the caller
		// asserts.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void closingUpdatesReadingRecord() throws Exception {
		File doc = write("b5/document.dbx", "d");
		ActivityController<DBPlayerActivity> c = start(doc);
		// The first close writes the record "true", "1". The record is then set to false, 4, 60 so
		// the second session's changes can be measured.
		c.pause().stop().destroy();
		String[] r = DataUtils.getReadRecordByUserId("7", c.get());
		assertArrayEquals(new String[] { "true", "1" }, new String[] { r[0], r[1] });
		DataUtils.setReadRecordByUserId("7", new String[] { "false", "4", "60" }, c.get());
		long t = System.currentTimeMillis();
		c = start(doc);
		Thread.sleep(1100); // the screen counts wall-clock seconds
		c.destroy();
		// s is the elapsed whole seconds. The second close must give "true,5" and add at least 1
		// and at most s seconds; for example, with s = 1, r[2] must be exactly 61.
		long s = (System.currentTimeMillis() - t) / 1000;
		r = DataUtils.getReadRecordByUserId("7", c.get());
		assertEquals("true,5", r[0] + "," + r[1]);
		assertTrue(Integer.parseInt(r[2]) >= 61 && Integer.parseInt(r[2]) <= 60 + s);
	}

	@Test
	public void activityResultsHandPhotosToCore() throws Exception {
		DBPlayerActivity a = start(write("b6/document.dbx", "d")).get();
		File png = new File(ext, "pick.png");
		try (FileOutputStream o = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// the core asks for the pictures; the host returns them
		Intent pick = new Intent(Intent.ACTION_PICK);
		// Request code 111 with a picked PNG: the host writes a JPEG, checked by its FF D8 start
		// bytes, to player4uxCameraCapture.jpg and passes that path to photoSetFileName.
		a.startActivityForResult(pick, 111);
		shadowOf(a).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(png)));
		File jpg = new File(ext, "player4uxCameraCapture.jpg");
		byte[] b = Files.readAllBytes(jpg.toPath());
		assertTrue(b[0] == (byte) 0xFF && b[1] == (byte) 0xD8);
		assertTrue(core().contains("photoSetFileName: " + jpg.getPath() + "\n"));
		Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
		// Request code 1999 with no data passes an empty path while b6/question_camera.jpg is
		// missing, and that file's path once it exists.
		a.startActivityForResult(camera, 1999);
		shadowOf(a).receiveResult(camera, -1, null);
		assertTrue(core().endsWith("setQuestionPhotoPath: \n"));
		File photo = write("b6/question_camera.jpg", "j");
		a.startActivityForResult(camera, 1999);
		shadowOf(a).receiveResult(camera, -1, null);
		assertTrue(core().endsWith("setQuestionPhotoPath: " + photo.getPath() + "\n"));
	}

	@Test
	public void pauseAndResumeReachTheCore() throws Exception {
		// Pause and resume must be the last two calls the core received.
		start(write("b7/document.dbx", "d")).pause().resume();
		assertTrue(core().endsWith("pause\nresume\n"));
	}
}
