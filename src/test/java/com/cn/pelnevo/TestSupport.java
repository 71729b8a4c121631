package com.cn.pelnevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;

import com.cn.pelnevo.activity.MyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowStatFs;

/**
 * What the tests share: waiting for the answers that reach the main looper from other threads, the
 * free space that the device reports, and the words a user reads and touches.
 */
public final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This uses the wall clock, not the looper's. The answers come from real threads, which
		// idling the looper does not speed up.
		long end = System.currentTimeMillis() + 10000;
		// The looper is idled once first, so a condition already met by queued work passes without
		// sleeping.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			// The sleep lets other threads post their results; idle then runs what they posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Keeps the AsyncTask queue waiting until the returned latch is counted down. */
	public static CountDownLatch holdAsyncTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocked task keeps every later
		// AsyncTask queued. Each caller must count the latch down, or the queue stays held for
		// later tests.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return hold;
	}

	/** Makes the book folder and the external storage report this many free bytes. */
	public static void registerFreeSpace(long bytes) {
		// Blocks are taken as 4096 bytes. For example, 1L << 30 gives 262144 blocks. The int cast
		// overflows above 2^43 bytes (8 TiB).
		int blocks = (int) (bytes / 4096);
		// Both the book folder and external storage are registered. The player measures free space
		// on external storage through FileSearchActivity.root.
		ShadowStatFs.registerStats(MyApplication.getBookFolder(), blocks, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Empties the memory singleton's local list and bookshelf tree, which outlive a test. */
	public static void resetCache() throws Exception {
		GlobalDataCacheForMemorySingleton cache = GlobalDataCacheForMemorySingleton.getInstance;
		// bookMap is private, so reflection clears it in place. The list object the singleton
		// holds is kept.
		Field f = BookList.class.getDeclaredField("bookMap");
		f.setAccessible(true);
		((Map<?, ?>) f.get(cache.getLocalBookList())).clear();
		cache.setRootDirectory(BookFile.createDirectory());
		// downloadCompleted is static on Book and would otherwise carry over to the next test.
		Book.downloadCompleted = false;
	}

	/** The shown views of the activity that read this word. */
	public static ArrayList<View> shown(Activity activity, String word) {
		// Idling first applies pending posts and layout, so the search sees what is really shown.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<>();
		// TextView matches by containment, ignoring case, so a longer text holding the word also
		// counts.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	/** Touches the middle of the one shown word, as a finger would. */
	public static void tap(Activity activity, String word) {
		ArrayList<View> found = shown(activity, word);
		// Exactly one match is required, so the tap has a single target.
		if (found.size() != 1) {
			throw new AssertionError(found.size() + " views read " + word);
		}
		int[] at = new int[2];
		found.get(0).getLocationInWindow(at);
		// The point is in window coordinates because the events go to the decor view.
		float x = at[0] + found.get(0).getWidth() / 2f, y = at[1] + found.get(0).getHeight() / 2f;
		// Down and up share one time, so the touch is a tap and not a long press.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
