package com.cn.pelnevo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.pelnevo.stubserver.BookStoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example of the README (not part of the default test run): starts the stand-in server,
 * launches the launcher activity and prints its title and each listed book's name and size.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		BookStoreServer server = BookStoreServer.start(8011);
		try {
			DBAuthorActivity activity = Robolectric.buildActivity(DBAuthorActivity.class).setup().get();
			ListView list = activity.findViewById(R.id.book_list_listView);
			// Polls for up to 10 s, idling the main looper so posted list updates apply. On
			// timeout it prints whatever rows exist.
			long end = System.currentTimeMillis() + 10000;
			while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println(((TextView) activity.findViewById(R.id.title_TextView)).getText());
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				// A null convertView builds a fresh cell for every row, including rows off screen.
				android.view.View cell = adapter.getView(i, null, list);
				System.out.println(((TextView) cell.findViewById(R.id.caseName)).getText() + " "
						+ ((TextView) cell.findViewById(R.id.caseSize)).getText());
			}
		} finally {
			// Stops the server even if launching or printing throws, freeing the port.
			server.stop();
		}
	}
}
