/*
 * Plays, pauses and stops audio files from the MTopLayout content directory, and records from the
 * microphone. Players live in one of two static registries: an unkeyed list for the path-only
 * playAudio overload and an id-keyed map for the id overload. Only id players report their changes
 * to CoreLib. saveAllAudio and loadAllAudio pause and later restart whatever was playing, using
 * each AudioObject's isPlaying flag. A single MediaRecorder, guarded by isRecording, writes files
 * that playRecorded can play back.
 */
package com.elmelix.hypermedia.core;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class AudioManager {
	/**
	 * Suffix added to the caller's filename by getRecordPath, so "take1" becomes
	 * record/take1record.3gp under the content directory.
	 */
	private static String RECORD_FILE = "record.3gp";
	private static MediaRecorder recorder;
	/**
	 * Players from the path-only playAudio; entries leave on completion, through
	 * deleteAudio(String), or through stopAllAudio.
	 */
	private static Vector<AudioObject> mPlayingAudio = new Vector<AudioObject>();
	/**
	 * Holds at most one player per id, because playAudio stops and replaces any player already
	 * under that id.
	 */
	private static HashMap<Integer,AudioObject> mAudioObjectList = new HashMap<Integer, AudioObject>();
	/**
	 * Lets only one recording run at a time; it is set after a successful start and cleared by
	 * endRecord.
	 */
	private static boolean isRecording = false;

	/**
	 * Plays without notifying CoreLib, and a missing file is skipped silently. The player's id is
	 * its own hashCode, so the completion listener can find this entry and release it.
	 */
	static public void playAudio (String strAudio, float startTime)
	{
		try {
			MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
			audioPlayer.setId(audioPlayer.hashCode());
			
			File file_Audio = new File(MTopLayout.getContentDir() + "/" + strAudio);
			if (file_Audio.exists()) {
				FileInputStream fis = new FileInputStream(MTopLayout.getContentDir() + "/" + strAudio);
				FileDescriptor fd = fis.getFD();
				audioPlayer.setDataSource(fd);
				// The stream can be closed once setDataSource has taken its file descriptor.
				fis.close();
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (mp instanceof MAudioMediaPlayer) {
								MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
								for (AudioObject audioObject : mPlayingAudio) {
									if (audioObject.player.getId() == audioPlayer.getId()) {
										audioObject.player.release();
										mPlayingAudio.remove(audioObject);
										break;
									}
								}
							}
						}
					});
				audioPlayer.prepare();
				audioPlayer.start();
				// startTime is in seconds, so 1.5 seeks to 1500 ms after playback has begun.
				if (startTime != 0) {
					audioPlayer.seekTo((int)(startTime * 1000));
				}
				AudioObject audioObject = new AudioObject();
				audioObject.path = strAudio;
				audioObject.player = audioPlayer;
				mPlayingAudio.add(audioObject);
			}
		} catch (IllegalArgumentException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		} catch (IllegalStateException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			// deleteAudio(String) removes the first list entry whose path matches strAudio.
			deleteAudio(strAudio);
			e.printStackTrace();
		} catch (IOException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Path-only players are released without notifying CoreLib; each id player gets
	 * notifyAudioStopped before it is released.
	 */
	static public void stopAllAudio ()
	{
		for (AudioObject audioObject : mPlayingAudio) {
			audioObject.player.release();
		}
		mPlayingAudio.clear();
		Collection<AudioObject> audioList = mAudioObjectList.values();
		// The loop ends because deleteAudio(id) removes the entry from the map and so shrinks this
		// live values view; a fresh iterator is taken on each pass.
		while(audioList.size() != 0) {
			AudioObject object = audioList.iterator().next();
			CoreLib.notifyAudioStopped(object.id);
			object.player.release();
			deleteAudio(object.id);
		}
	}
	
	static public void pauseAllAudio ()
	{
		for (AudioObject audioObject : mPlayingAudio) {
			if (audioObject.player.isPlaying()) {
				audioObject.player.pause();
			}
		}
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.player.isPlaying()) {
				object.player.pause();
				CoreLib.notifyAudioPaused(object.id);
			}
		}
	}
	
	/**
	 * Starts every player whatever its prior state, and notifies CoreLib for each id player, even
	 * one that was not paused.
	 */
	static public void resumeAllAudio ()
	{
		for (AudioObject audioObject : mPlayingAudio) {
			audioObject.player.start();
		}
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			object.player.start();
			CoreLib.notifyAudioResumed(object.id);
		}
	}
	
	/**
	 * Plays under a caller-chosen id: a recording when isRecordFile is set, otherwise a content
	 * file. For recordings strAudio is unused, and for content files filename is unused.
	 */
	static public void playAudio (final int id, String strAudio, boolean repeat, float startTime, boolean isRecordFile, String filename)
	{
		try {
			// The previous player under this id is stopped first, so two players never share an id
			// in the map.
			if (mAudioObjectList.containsKey(id)) {
				AudioManager.stopAudio(id);
				mAudioObjectList.remove(id);
			}
			
			MAudioMediaPlayer audioPlayer = new MAudioMediaPlayer();
			audioPlayer.setId(id);
			
			if (isRecordFile) {
				// The literal string "null" is treated the same as a missing name.
				if (filename == null || filename.equals("null")) {
					if (MTopLayout.mOnErrorListener != null) {
						MTopLayout.mOnErrorListener.onError(2351);
					}
					// The generic handler below catches this, so the listener receives 2351 and
					// then 2303.
					throw new Exception("NO Record File");
				}
				audioPlayer.setDataSource(getRecordPath(filename));
			} else {
				File file_Audio = new File(MTopLayout.getContentDir() + "/" + strAudio);
				if (file_Audio.exists()) {
					FileInputStream fis = new FileInputStream(MTopLayout.getContentDir() + "/" + strAudio);
					FileDescriptor fd = fis.getFD();
					audioPlayer.setDataSource(fd);
					fis.close();
				} else {
					// When the content file is missing, the player is freed and nothing is
					// registered or notified.
					audioPlayer.release();
					return;
				}
			}
			audioPlayer.setLooping(repeat);
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mp instanceof MAudioMediaPlayer) {
							MAudioMediaPlayer audioPlayer = (MAudioMediaPlayer)mp;
								// A looping player never completes, so it stays in the map until
								// it is stopped.
								CoreLib.notifyAudioStopped(audioPlayer.getId());
								audioPlayer.release();
								mAudioObjectList.remove(audioPlayer.getId());
						}
					}
				});
			audioPlayer.prepare();
			AudioObject audioObject = new AudioObject();
			audioObject.path = strAudio;
			audioObject.id = id;
			audioObject.player = audioPlayer;
			audioObject.repeat = repeat;
			audioPlayer.start();
			if (startTime != 0) {
				audioPlayer.seekTo((int)(startTime * 1000));
			}
			// Each new player takes the volume CoreLib stores for this id.
			float volume = CoreLib.getAudioVolume(id);
			audioPlayer.setVolume(volume, volume); //set audio volume
			// The player is registered only after prepare and start succeed, so a failure leaves
			// no map entry.
			mAudioObjectList.put(id, audioObject);
			CoreLib.notifyAudioPlayed(id);
		} catch (IllegalArgumentException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		} catch (IllegalStateException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			deleteAudio(id);
			e.printStackTrace();
		} catch (IOException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		} catch (Exception e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2303);
			}
			e.printStackTrace();
		}
	}
	

	/**
	 * Scans the map's values instead of looking up the key. The break is required because
	 * deleteAudio changes the map that is being iterated.
	 */
	static public void stopAudio (int id)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.id == id) {
				object.player.release();
				CoreLib.notifyAudioStopped(id);
				deleteAudio(id);
				break;
			}
		}
	}
	
	/**
	 * Only a player that is playing gets paused, so notifyAudioPaused fires once for each real
	 * pause.
	 */
	static public void pauseAudio (int id)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.id == id && object.player.isPlaying()) {
				object.player.pause();
				CoreLib.notifyAudioPaused(id);
				break;
			}
		}
	}
	
	/**
	 * Unlike pauseAudio, this starts the player and notifies without checking its state.
	 */
	static public void resumeAudio (int id)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.id == id) {
				object.player.start();
				CoreLib.notifyAudioResumed(id);
				break;
			}
		}
	}
	
	/**
	 * Stores each player's current playing state in isPlaying and pauses the ones that are
	 * playing; loadAllAudio later restarts only those. Unlike pauseAllAudio, it sends no
	 * notifications.
	 */
	static public void saveAllAudio () 
	{
		try {
			for (AudioObject audioObject : mPlayingAudio) {
				audioObject.isPlaying = audioObject.player.isPlaying();
				if (audioObject.player.isPlaying()) {
					audioObject.player.pause();
				}
			}
			Collection<AudioObject> audioList = mAudioObjectList.values();
			for (AudioObject object : audioList) {
				object.isPlaying = object.player.isPlaying();
				if (object.player.isPlaying()) {
					object.player.pause();
				}
			}
		} catch (IllegalStateException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2304);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * A call made while already recording is ignored. The microphone is recorded as AMR-NB in a
	 * 3GP container at getRecordPath(filename).
	 */
	static public void startRecord (String filename)
	{
		try {
			if (!isRecording) {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(getRecordPath(filename));
				recorder.prepare();
				recorder.start();
				// Recording counts only once it has started; a failed start releases the recorder.
				isRecording = true;
			}
		} catch (IllegalStateException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2353);
			}
			recorder.release();
			e.printStackTrace();
		} catch (IOException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2353);
			}
			recorder.release();
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the record folder on demand, so the returned path always has an existing parent
	 * directory.
	 */
	private static String getRecordPath(String filename) {
		File record_file = new File(MTopLayout.getContentDir() + "/record");
		if (!record_file.exists()) {
			record_file.mkdirs();
		}
		return record_file.getPath() + "/" + filename + RECORD_FILE;
	}
	
	/**
	 * Stops, resets and releases the recorder, then clears the flag so that the next startRecord
	 * builds a new recorder.
	 */
	static public void endRecord ()
	{
		if (isRecording) {
			recorder.stop();
			recorder.reset();
			recorder.release();
			isRecording = false;
		}
	}
	
	/**
	 * Plays from the beginning the file that startRecord wrote for the same filename.
	 */
	static public void playRecorded (int id, boolean repeat, String filename)
	{
		playAudio(id, null, repeat, 0, true, filename);
	}
	
	/**
	 * Restarts only the players that saveAllAudio found playing; players that were paused before
	 * the save stay paused.
	 */
	static public void loadAllAudio ()
	{
		try {
			for (AudioObject audioObject : mPlayingAudio) {
				if (audioObject.isPlaying) {
					audioObject.player.start();
				}
			}
			Collection<AudioObject> audioList = mAudioObjectList.values();
			for (AudioObject object : audioList) {
				if (object.isPlaying) {
					object.player.start();
				}
			}
		} catch (IllegalStateException e) {
			if (MTopLayout.mOnErrorListener != null) {
				MTopLayout.mOnErrorListener.onError(2301);
			}
			e.printStackTrace();
		}
	}
	/**
	 * Removes only the first entry with a matching path; contentEquals compares the string
	 * contents.
	 */
	static public void deleteAudio (String strAudio)
	{
		for (AudioObject object : mPlayingAudio) {
			if (object.path.contentEquals(strAudio)) {
				mPlayingAudio.remove(object);
				break;
			}
		}
	}
	
	static public void deleteAudio (int id)
	{
		if (mAudioObjectList.containsKey(id)) {
			mAudioObjectList.remove(id);
		}
	}
	
	/**
	 * Returns the position in milliseconds; an unknown id gives 0, the same as a player at its
	 * very start.
	 */
	static public int currentTime (int id) 
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.id == id) {
				return object.player.getCurrentPosition();
			}
		}
		return 0;
	}

	static public void setVolume (int id, float val)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.id == id) {
				object.player.setVolume(val, val);
				break;
			}
		}
	}
	
	static public void setAllVolume (float val)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			object.player.setVolume(val, val);
		}
	}
	
	/**
	 * getMaxAmplitude gives the peak since the previous call, up to 32767, so 16384 maps to about
	 * 0.5. The result is 0 when nothing is recording.
	 */
	static public float curRecordVolume ()
	{
		if (isRecording && recorder != null) {
			int value = recorder.getMaxAmplitude();
			return value / 32767.0f;
		}
		return 0;
	}
	
	/**
	 * The division is done on integers before conversion to float, so 2500 ms gives 2.0, not 2.5.
	 */
	static public float duration (int id)
	{
		Collection<AudioObject> audioList = mAudioObjectList.values();
		for (AudioObject object : audioList) {
			if (object.id == id) {
				return object.player.getDuration() / 1000;
			}
		}
		return 0;
	}
}
