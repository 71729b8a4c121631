/*
 * Drives the static AudioManager through Robolectric's ShadowMediaPlayer and ShadowMediaRecorder.
 * setUp makes every clip 2500 ms long with no preparation delay, appends each new MediaPlayer to
 * mps so that tests pick players by creation order, sends MTopLayout's static error listener into
 * errors, and creates an empty a.mp3 in a temporary book folder. Each test opens that folder,
 * through the activity or MTopLayout.openContent, before it plays names relative to it. tearDown
 * stops all audio and clears the static listener, because both outlive the test.
 */
package com.elmelix.hypermedia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import com.cn.pelnevo.activity.DBPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<Integer> errors = new ArrayList<>();
	private final List<MediaPlayer> mps = new ArrayList<>();
	private File dir;

	@Before
	public void setUp() throws Exception {
		// MediaInfo(2500, 0) is a 2500 ms duration and a preparation delay of 0 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> mps.add(p));
		MTopLayout.mOnErrorListener = errors::add;
		dir = tmp.newFolder("book");
		new File(dir, "a.mp3").createNewFile();
	}

	@After
	public void tearDown() {
		AudioManager.stopAllAudio();
		MTopLayout.mOnErrorListener = null;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void corePlaysPausesRecordsAndStopsAudio() throws Exception {
		ActivityController<DBPlayerActivity> c = Robolectric.buildActivity(DBPlayerActivity.class,
				new Intent().putExtra(DBPlayerActivity.EXTRA_CONTENTS_PATH, dir.getPath())).setup();
		AudioManager.playAudio("a.mp3", 0);
		// Id 7 loops. The expected currentTime of 1500 shows that 1.5f is a start position in
		// seconds, reported back in ms, and the expected 2.0 for the 2500 ms clip shows that
		// duration gives whole seconds.
		AudioManager.playAudio(7, "a.mp3", true, 1.5f, false, null);
		// Runs the main-looper tasks that are due, so the players finish preparing and start
		// before the checks.
		idleFor(0);
		ShadowMediaPlayer anon = shadowOf(mps.get(0)), looped = shadowOf(mps.get(1));
		assertTrue(anon.isReallyPlaying());
		assertTrue(mps.get(1).isLooping());
		assertEquals(1500, AudioManager.currentTime(7));
		assertEquals(2.0f, AudioManager.duration(7), 0);
		AudioManager.setVolume(7, 0.5f);
		assertEquals(0.5f, looped.getRightVolume(), 0);

		AudioManager.pauseAudio(7);
		assertFalse(looped.isReallyPlaying());
		c.pause();
		assertFalse(anon.isReallyPlaying());
		c.resume();
		assertTrue(anon.isReallyPlaying());
		// Pausing the activity pauses every clip, but resuming it restarts only the unnamed clip:
		// id 7, paused on its own, stays paused until resumeAudio(7).
		assertFalse(looped.isReallyPlaying());
		AudioManager.resumeAudio(7);
		assertTrue(looped.isReallyPlaying());
		AudioManager.pauseAllAudio();
		assertFalse(anon.isReallyPlaying() || looped.isReallyPlaying());
		AudioManager.resumeAllAudio();
		assertTrue(anon.isReallyPlaying() && looped.isReallyPlaying());

		AudioManager.startRecord("mine");
		// Recordings go to <content folder>/record/<name>record.3gp; the recorder is read from
		// AudioManager's private static field.
		String path = dir + "/record/minerecord.3gp";
		MediaRecorder recorder = ReflectionHelpers.getStaticField(AudioManager.class, "recorder");
		assertEquals(path, shadowOf(recorder).getOutputPath());
		AudioManager.endRecord();
		AudioManager.playRecorded(8, false, "mine");
		assertEquals(DataSource.toDataSource(path), shadowOf(mps.get(2)).getDataSource());
		assertTrue(shadowOf(mps.get(2)).isReallyPlaying());
		AudioManager.playRecorded(9, false, null);
		// Playing a recording with a null name reports error 2351 through the listener instead of
		// throwing.
		assertEquals(2351, (int) errors.get(0));

		AudioManager.stopAudio(7);
		assertEquals(ShadowMediaPlayer.State.END, looped.getState());
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, anon.getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mps.get(2)).getState());
		// Destroying the activity stops the recorded clip (id 8); the test sees this only through
		// the CoreLib log.
		assertTrue(ShadowLog.getLogsForTag("CoreLib").stream().anyMatch(l -> l.msg.equals("notifyAudioStopped: 8")));
	}

	/** A microphone that another app holds: prepare fails as MediaRecorder's does. */
	@Implements(MediaRecorder.class)
	public static class BusyRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			AudioManagerTest.<RuntimeException>raise(new IOException("microphone busy"));
		}
	}

	/**
	 * Throws any Throwable without declaring it. The caller fixes E as RuntimeException, so the
	 * unchecked cast lets the checked IOException out of prepare, whose overriding signature
	 * declares none.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void raise(Throwable t) throws E {
		throw (E) t;
	}

	@Test
	@Config(shadows = BusyRecorder.class)
	public void aRecordingThatCannotStartIsReleasedAndCanBeTriedAgain() {
		new MTopLayout(RuntimeEnvironment.getApplication()).openContent(dir.getPath());
		AudioManager.startRecord("mine");
		// A prepare failure reports 2353 and leaves the recorder released. After endRecord, a
		// second start builds a new recorder, which fails again here and adds a second error.
		assertEquals(2353, (int) errors.get(0));
		MediaRecorder first = ReflectionHelpers.getStaticField(AudioManager.class, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		AudioManager.endRecord();
		AudioManager.startRecord("mine");
		assertEquals(2, errors.size());
		assertNotSame(first, ReflectionHelpers.getStaticField(AudioManager.class, "recorder"));
	}

	@Test
	public void oneIdOnePlayerMissingFileIgnoredCompletedClipsRemoved() {
		// Players 0 to 4 come from the five play calls in order, the missing file included, which
		// reports no error.
		new MTopLayout(RuntimeEnvironment.getApplication()).openContent(dir.getPath());
		AudioManager.playAudio(3, "none.mp3", false, 0, false, null);
		AudioManager.playAudio(3, "a.mp3", false, 0, false, null);
		AudioManager.playAudio(3, "a.mp3", true, 0, false, null);
		// A second play on id 3 ends that id's earlier player (index 1).
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mps.get(1)).getState());
		AudioManager.playAudio(4, "a.mp3", false, 0, false, null);
		AudioManager.playAudio("a.mp3", 0);
		assertTrue(errors.isEmpty());
		// 3000 ms passes the 2500 ms clip length: the looping id 3 player still plays, while the
		// id 4 and unnamed clips have completed and been released, so duration(4) is 0.
		idleFor(3000);
		assertTrue(shadowOf(mps.get(2)).isReallyPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mps.get(3)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mps.get(4)).getState());
		assertEquals(0, AudioManager.duration(4), 0);
		assertEquals(2.0f, AudioManager.duration(3), 0);
	}
}
