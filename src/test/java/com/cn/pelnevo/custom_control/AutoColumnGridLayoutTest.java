/*
 * Checks with Robolectric how AutoColumnGridLayout picks its column count and cell margins from
 * the screen's width and orientation, and when a layout pass makes its height the screen height.
 * The grid helper builds a grid of n category cells inside a FrameLayout parent, so every test
 * first sets the device qualifiers and then builds. After a qualifier change, the test calls
 * resetMargin before it reads the new values.
 */
package com.cn.pelnevo.custom_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import com.cn.pelnevo.activity.MyApplication;
import com.cn.pelnevo.activity.addsub.NewBookGridViewAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoColumnGridLayoutTest {

	@After
	public void tearDown() {
		// ImageLoader is a process-wide singleton, so it is destroyed after each test to keep one
		// test's loader state out of the next.
		ImageLoader.getInstance().destroy();
	}

	/** A grid in a parent, holding n sub-category cells (mdpi: book_folder_width is 100 px). */
	private static AutoColumnGridLayout grid(int n) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < n; i++) {
			items.add(new BookCategory("" + i, "c" + i, null));
		}
		NewBookGridViewAdapter adapter = new NewBookGridViewAdapter();
		adapter.changeDataSource(items);
		AutoColumnGridLayout grid = new AutoColumnGridLayout(MyApplication.getApplication());
		// The grid needs a parent: -1 is match_parent and -2 is wrap_content, the height that
		// heightAfterLayout later reads back when nothing changed it.
		new FrameLayout(MyApplication.getApplication()).addView(grid, new FrameLayout.LayoutParams(-1, -2));
		grid.setAdapter(adapter);
		return grid;
	}

	private static ViewGroup.MarginLayoutParams params(AutoColumnGridLayout grid, int i) {
		return (ViewGroup.MarginLayoutParams) grid.getChildAt(i).getLayoutParams();
	}

	@Test
	public void columnsAndMarginsFollowTheOrientation() {
		// Qualifiers give mdpi, where 1 dp is 1 px, so the dp widths here go straight into the
		// pixel arithmetic of the margin comments.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
		AutoColumnGridLayout grid = grid(4);
		assertEquals(3, grid.getColumnCount());
		// (480 - 3 * 100) / (3 * 2)
		assertEquals(30, params(grid, 3).leftMargin);
		// Four cells in three columns put index 3 alone on the second row; the test expects it to
		// get the same side margin as the first cell.
		assertEquals(30, params(grid, 0).rightMargin);

		RuntimeEnvironment.setQualifiers("w1000dp-h480dp-land");
		grid.resetMargin();
		assertEquals(5, grid.getColumnCount());
		// (1000 - 5 * 100) / (5 * 2)
		assertEquals(50, params(grid, 0).leftMargin);
		// A fresh one-cell grid gets the same 50 px margin as the four-cell grid, so the margin
		// depends on the screen and not on the number of items.
		assertEquals(50, params(grid(1), 0).rightMargin);
	}

	/** The height set by a layout shorter than the screen (-2: left wrap_content). */
	private static int heightAfterLayout(int n) {
		AutoColumnGridLayout grid = grid(n);
		int ten = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY);
		grid.measure(ten, ten);
		grid.layout(0, 0, 10, 10);
		return grid.getLayoutParams().height;
	}

	@Test
	public void aShortGridOfFewBooksAsksForNoNewLayout() {
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-normal-port");
		AutoColumnGridLayout grid = grid(9);
		ViewGroup parent = (ViewGroup) grid.getParent();
		int ten = View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY);
		parent.measure(ten, ten);
		parent.layout(0, 0, 10, 10);
		// A second layout at a new height, with nine books on a normal phone (at the limit), must
		// not make the already laid-out parent ask for another layout.
		grid.layout(0, 0, 10, 5);
		assertFalse(parent.isLayoutRequested());
	}

	@Test
	public void fillsTheScreenPastNineBooksOnPhonesTwelveOnTabletsFifteenInLandscape() {
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-normal-port");
		// The expected heights are the screen heights in px (640, 1280, 800). They appear one book
		// past each limit: 9 on a normal phone, 12 on an xlarge portrait screen, 15 on an xlarge
		// landscape one.
		assertEquals(-2, heightAfterLayout(9));
		assertEquals(640, heightAfterLayout(10));
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-port");
		assertEquals(-2, heightAfterLayout(12));
		assertEquals(1280, heightAfterLayout(13));
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		assertEquals(-2, heightAfterLayout(15));
		assertEquals(800, heightAfterLayout(16));
	}
}
