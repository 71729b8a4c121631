/*
 * Tests SubBookStoreActivity opened for channel "1": a three-column grid of two sub-category
 * folders followed by two books, thumbnail loading, the search panel that slides the content up,
 * recreation and the back key. setUp starts the server and waits for the four grid children.
 * tearDown stops the server, destroys the ImageLoader singleton, resets the cache and clears
 * BookStoreChannelFragment.flag, so static state does not carry into the next test.
 */
package com.cn.pelnevo.activity.addsub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import com.cn.pelnevo.TestSupport;
import com.cn.pelnevo.activity.BookStoreChannelFragment;
import com.cn.pelnevo.activity.MyApplication;
import com.cn.pelnevo.activity.R;
import com.cn.pelnevo.custom_control.AutoColumnGridLayout;
import com.cn.pelnevo.custom_control.BookStoreBookCell;
import com.cn.pelnevo.stubserver.BookStoreServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubBookStoreActivityTest {
	private BookStoreServer server;
	private SubBookStoreActivity activity;
	private AutoColumnGridLayout grid;

	@Before
	public void setUp() throws Exception {
		server = BookStoreServer.start(8011);
		Intent intent = new Intent().putExtra("categoryname", "少儿读物").putExtra("identifier", "1")
				.putExtra("sourceFlag", false);
		activity = Robolectric.buildActivity(SubBookStoreActivity.class, intent).setup().get();
		grid = activity.findViewById(R.id.book_list_gridView);
		TestSupport.waitFor(() -> grid.getChildCount() == 4);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// The image loader is a singleton, so without destroy its setup and cache would outlive
		// this test's server.
		ImageLoader.getInstance().destroy();
		TestSupport.resetCache();
		BookStoreChannelFragment.flag = false;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int bitmapWidth(View v, int id) {
		Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
		// Assumes the image holds a BitmapDrawable; any other drawable type throws
		// ClassCastException here.
		return ((BitmapDrawable) d).getBitmap().getWidth();
	}

	@Test
	public void showsTheChannelsSubCategoriesAndBooks() throws Exception {
		assertEquals("少儿读物", text(activity.getWindow().getDecorView(), R.id.title_TextView));
		assertEquals(3, grid.getColumnCount());
		assertEquals(1, TestSupport.shown(activity, "搜索").size());
		assertTrue(TestSupport.shown(activity, "扫描").isEmpty());
		// Folders come first, at children 0 and 1, followed by books 53 and 55 at children 2 and
		// 3.
		FolderCell folder = (FolderCell) grid.getChildAt(0);
		assertEquals("绘本", text(folder, R.id.categoryname_textView));
		assertEquals("童话", text(grid.getChildAt(1), R.id.categoryname_textView));
		BookStoreBookCell cell = (BookStoreBookCell) grid.getChildAt(3);
		assertEquals("55", cell.getBook().getInfo().getContent_id());
		assertEquals("数学练习 第14册", text(cell, R.id.bookname_textView));
		assertEquals("53", ((BookStoreBookCell) grid.getChildAt(2)).getBook().getInfo().getContent_id());
		// the 8 px thumbnails of the server, where the cells start with 64 px pictures
		TestSupport.waitFor(() -> bitmapWidth(folder, R.id.catagoryname_imageview) == 8
				&& bitmapWidth(cell, R.id.book_imageView) == 8);
	}

	@Test
	public void aFolderWhoseThumbnailFailsShowsTheFolderPicture() throws Exception {
		// A standalone cell whose thumbnail load fails falls back to bg_folder_subcata. The wait
		// compares against the initial drawable, so it ends as soon as the load has replaced it.
		FolderCell folder = new FolderCell(MyApplication.getApplication());
		ImageView image = folder.findViewById(R.id.catagoryname_imageview);
		Drawable before = image.getDrawable();
		folder.bind(new BookCategory("9", "x", "http://localhost:8011/files/thumbs/none.png"));
		TestSupport.waitFor(() -> image.getDrawable() != before);
		assertEquals(R.drawable.bg_folder_subcata, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchListsBooksAndClosesByItsControlOrTheBackKey() throws Exception {
		View content = activity.findViewById(R.id.content_parent_store_layout);
		TestSupport.tap(activity, "搜索");
		idle();
		// The open search panel moves the content up by 51 px; idle() lets the slide finish first.
		assertEquals(-51f, content.getTranslationY(), 0f);
		View search = activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub).getView();
		((EditText) search.findViewById(R.id.searchEditText)).setText("李华");
		search.findViewById(R.id.searchButton).performClick();
		AutoColumnGridLayout found = search.findViewById(R.id.book_list_gridView);
		TestSupport.waitFor(() -> found.getChildCount() > 0);
		BookStoreBookCell unpaid = null;
		for (int i = 0; i < found.getChildCount(); i++) {
			BookStoreBookCell cell = (BookStoreBookCell) found.getChildAt(i);
			assertEquals("李华", cell.getBook().getInfo().getAuthor());
			// Every result must have the searched author, and the test picks the unpaid book,
			// content id "10". If none matches, unpaid stays null and performClick throws.
			if ("10".equals(cell.getBook().getInfo().getContent_id())) {
				unpaid = cell;
			}
		}
		unpaid.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();

		// The close control removes the fragment, moves the content back to 0 and makes the search
		// bar clickable again, so it can reopen the panel.
		TestSupport.tap(activity, "关闭");
		idle();
		assertNull(activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub));
		assertEquals(0f, content.getTranslationY(), 0f);
		assertTrue(activity.findViewById(R.id.searchLayout).isClickable());

		activity.findViewById(R.id.searchLayout).performClick();
		idle();
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub));
		// The first back press closes only the search panel; the second finishes the screen.
		back();
		idle();
		assertNull(activity.getFragmentManager().findFragmentById(R.id.search_view_layout_sub));
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	private static void idle() {
		// Advances the main looper's clock by one second, so delayed posts such as the slide
		// animation run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void back() {
		// Sends both the down and the up event, as a real key press would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aRecreatedScreenHoldsOneChannelWhoseBooksStillAnswerTaps() throws Exception {
		ActivityController<SubBookStoreActivity> c = Robolectric
				.buildActivity(SubBookStoreActivity.class, activity.getIntent()).setup().recreate();
		AutoColumnGridLayout books = (AutoColumnGridLayout) c.get().findViewById(R.id.book_list_gridView);
		TestSupport.waitFor(() -> books.getChildCount() == 4);
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.new_bookstore_fragment_container)).getChildCount());
		books.getChildAt(3).performClick(); // StatFs reports no free space
		assertEquals("存储空间不足，书籍无法下载，请清除部分空间后重新下载！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBackButtonEndsTheScreen() {
		activity.findViewById(R.id.back_Button).performClick();
		assertTrue(activity.isFinishing());
	}
}
