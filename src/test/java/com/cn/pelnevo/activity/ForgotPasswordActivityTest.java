/*
 * Tests ForgotPasswordActivity's request by user name or email. A blank entry shows a toast
 * without sending; an absent server gives a network toast; server replies either show a toast
 * message or add a "SuccessDialog" fragment whose button closes the screen. The activity is built
 * for each test as a field, and the server is started only by tests that need replies and stopped
 * afterwards if it was started. One test stops the screen while replies arrive and checks that the
 * dialog appears after resume, counting replies from the xUtils log line.
 */
package com.cn.pelnevo.activity;

import static com.cn.pelnevo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cn.pelnevo.stubserver.BookStoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
	private BookStoreServer server;
	/**
	 * Built when JUnit creates the test instance, before any server exists; tests that need
	 * replies start the server before sending.
	 */
	private final ForgotPasswordActivity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void send(String entry) {
		((EditText) activity.findViewById(R.id.forgotUserInformationEditText)).setText(entry);
		activity.findViewById(R.id.forgotButton).performClick();
	}

	private String toastAfter(String entry) throws InterruptedException {
		// Taking the count before sending makes the wait end on this entry's toast, not on an
		// earlier one.
		int shown = ShadowToast.shownToastCount();
		send(entry);
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void blankEntrySendsNothingAndServerDownGivesNetworkToast() throws Exception {
		assertEquals("请输入用户名或邮箱。", toastAfter("  "));
		// no server: a request from the blank entry would have toasted too
		assertEquals("当前网络异常!", toastAfter("reader01"));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void accountWithEmailShowsSuccessDialogWhoseButtonClosesAll() throws Exception {
		server = BookStoreServer.start(8011);
		send("Reader01@example.com");
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SuccessDialog") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SuccessDialog");
		assertTrue(dialog.getDialog().isShowing());
		dialog.getDialog().findViewById(R.id.successButton).performClick();
		waitFor(() -> true);
		assertFalse(dialog.isAdded());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void repliesWhileTheScreenIsAwayShowTheDialogOnReturnAndNoneOnceClosed() throws Exception {
		server = BookStoreServer.start(8011);
		ActivityController<ForgotPasswordActivity> c = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		((EditText) c.get().findViewById(R.id.forgotUserInformationEditText)).setText("Reader01@example.com");
		// Two clicks send two requests, and the screen saves its state and stops before the
		// replies arrive. Both replies are handled while it is away, and resuming must still show
		// the dialog.
		c.get().findViewById(R.id.forgotButton).performClick();
		c.get().findViewById(R.id.forgotButton).performClick();
		c.pause().saveInstanceState(new Bundle()).stop();
		waitFor(() -> replies() == 2);
		c.restart().start().resume();
		waitFor(() -> true);
		DialogFragment dialog = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("SuccessDialog");
		assertTrue(dialog.getDialog().isShowing());
		// a reply to a screen that was closed and destroyed shows nothing
		ActivityController<ForgotPasswordActivity> closed = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		((EditText) closed.get().findViewById(R.id.forgotUserInformationEditText)).setText("Reader01@example.com");
		closed.get().findViewById(R.id.forgotButton).performClick();
		closed.get().findViewById(R.id.forgotCancelButton).performClick();
		closed.pause().stop().destroy();
		// No assertion follows: the test only needs the late reply to be handled against the
		// destroyed screen without throwing.
		waitFor(() -> replies() == 3);
	}

	/**
	 * Counts success-callback log lines, one for each reply handled as a success.
	 */
	private static long replies() {
		return ShadowLog.getLogsForTag("xUtils").stream()
				.filter(l -> l.msg.equals("Goto Retrieve password  success method")).count();
	}

	@Test
	public void accountWithoutEmailOrUnknownToastsServerMsg() throws Exception {
		server = BookStoreServer.start(8011);
		assertEquals("该账号没有绑定邮箱，请联系管理员。", toastAfter("noemail"));
		assertEquals("用户名或邮箱不存在。", toastAfter("nobody"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cancelAndBackCloseTheScreen() {
		activity.findViewById(R.id.forgotCancelButton).performClick();
		assertTrue(activity.isFinishing());
		// A second activity is needed because the first is already finishing after the cancel
		// click.
		ForgotPasswordActivity other = Robolectric.setupActivity(ForgotPasswordActivity.class);
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}
}
