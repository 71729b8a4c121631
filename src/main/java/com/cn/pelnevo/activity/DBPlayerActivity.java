/*
 * Opens a content package in an MTopLayout and shows it as the screen, unpacking it first when
 * needed. A .zip or .dbz path is unpacked on a background AsyncTask into a sibling folder, unless
 * that folder already holds a document file. A .dbx, .st or .dbplayer path opens its parent
 * folder. Any other path is treated as a folder, and an other.zip inside it is unpacked there
 * first. contentsPath must be set before the task starts, because unzipFile writes into it and
 * onPostExecute opens it. Quitting goes through a confirmation dialog and uninitDB. onDestroy adds
 * the seconds spent to the read record kept under content_id.
 */
package com.cn.pelnevo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.cn.pelnevo.toolutils.DataUtils;
import com.elmelix.hypermedia.core.CoreLib;
import com.elmelix.hypermedia.core.MTopLayout;
import com.elmelix.hypermedia.core.VideoManager;
import com.elmelix.hypermedia.dreambookplayer.FileSearchActivity;
import com.elmelix.hypermedia.interfaces.OnCloseListener;
import com.elmelix.hypermedia.interfaces.OnQuestionJsonListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DBPlayerActivity extends Activity {
	private static final String ASSET_FILE = "document.zip";
	private static final String DOC_FILE_ST = "document.st";
	private static final String DOC_FILE_DBX = "document.dbx";
	private static final String DOC_FILE_DBPLAYER = "document.dbplayer";
	/**
	 * Intent extra holding the path; its suffix chooses which of the three opening paths onCreate
	 * takes.
	 */
	public static final String EXTRA_CONTENTS_PATH = "content_root_path"; // Intent

	public static final String actionFinish = "finish_dbPlayer";
	public static final String KEY_ACTION_FINISH_PARAMS = "KEY_ACTION_FINISH_PARAMS";

	private MTopLayout mLayout;
	private Context context = this;
	public static final String EXTRA_FILE_SEARCH = "file_search";

	/**
	 * Folder that archives unpack into and that the task opens afterwards; it stays empty for
	 * .dbx, .st and .dbplayer paths, which open their parent folder directly.
	 */
	private String contentsPath = "";
	private String contentsPathDir = "";

	private ProgressDialog progressDialog;

	/**
	 * Set in onCreate; onDestroy turns the difference with stopTimeLong into seconds of reading.
	 */
	private long startTimeLong = 0;
	private long stopTimeLong = 0;


	/**
	 * Stays 0 when the launching intent has no content_id extra, so such reads all share the
	 * record kept under "0".
	 */
	private int content_id = 0;

	private String params;

	@Override
	protected void onCreate(Bundle icicle) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(icicle);
		startTimeLong = System.currentTimeMillis();
		mLayout = new MTopLayout(context);
		mLayout.setOnCloseListener(new OnCloseListener() {
			@Override
			public void onClose() {
				new AlertDialog.Builder(DBPlayerActivity.this)
						.setTitle(R.string.notification)
						.setMessage(R.string.really_quit)
						.setPositiveButton(
								R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										uninitDB();
										finish();
									}
								}).setNegativeButton(R.string.no, null).show();

			}
		});

		Intent intent = getIntent();
		// The result is set up front, so every way out of the screen returns RESULT_OK with the
		// launching intent.
		setResult(RESULT_OK, intent);
		String intentContentsPath = intent.getStringExtra(EXTRA_CONTENTS_PATH);// .dbz
																				// 文件路径

		params = getIntent().getExtras().getString(KEY_ACTION_FINISH_PARAMS);

		// DBAuthorActivity sends the book's id, so the read record is kept under it.
		if (intent.getStringExtra("content_id") != null) {
			// The extra must be a decimal integer string; otherwise Integer.valueOf throws
			// NumberFormatException.
			content_id = Integer.valueOf(intent.getStringExtra("content_id"));
		}

		if (intentContentsPath.endsWith(".zip")
				|| intentContentsPath.endsWith(".dbz")) {

			// For "/sdcard/book.dbz" this yields "/sdcard/book", the folder the archive unpacks
			// into.
			int lastDotPos = intentContentsPath.lastIndexOf(".");
			contentsPath = intentContentsPath.substring(0, lastDotPos);

			File zipFile = new File(intentContentsPath);
			// Unpacking is skipped when any one of the three document files already exists in the
			// target folder, so an archive unpacked earlier opens at once.
			if (!(new File(contentsPath + "/" + DOC_FILE_ST).exists())
					&& !(new File(contentsPath + "/" + DOC_FILE_DBX).exists())
					&& !(new File(contentsPath + "/" + DOC_FILE_DBPLAYER)
							.exists())) {
				new File(contentsPath).mkdir();

				// Free bytes are the block size times the available blocks; for example, 4096 ×
				// 1000 = 4,096,000 bytes, so a 5,000,000-byte archive is refused. The check uses
				// the compressed size of the archive.
				StatFs stat = new StatFs(FileSearchActivity.root);

				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				long totalSDCardUseMemorySize = blockSize * availableBlocks;
				if (totalSDCardUseMemorySize < zipFile.length()) {
					Toast.makeText(this, "SDcard is out of memory.",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					// The layout is attached only in onPostExecute, once unpacking has finished.
					new ExtractZipFileTaskInSdcard(zipFile).execute();
				}
			} else {
				mLayout.openContent(contentsPath);
				setContentView(mLayout);

			}
		} else if (intentContentsPath.endsWith(".dbx")
				|| intentContentsPath.endsWith(".st")
				|| intentContentsPath.endsWith(".dbplayer")) {

			File f = new File(intentContentsPath);
			mLayout.openContent(f.getParent());
			setContentView(mLayout);

		} else {
			// contentsPath is the folder itself here, so other.zip unpacks beside itself and is
			// deleted afterwards.
			File other = new File(intentContentsPath, "other.zip");
			contentsPath = intentContentsPath;
			if (other.exists()) {
				new ExtractZipFileTaskInSdcard(other).execute();
			} else {
				mLayout.openContent(intentContentsPath);
				setContentView(mLayout);
			}
		}

		mLayout.setOnQuestionJsonListener(new OnQuestionJsonListener() {

			@Override
			public void onQuestionJsonToString(String json) {
				Log.e("test", "JSonString = " + json);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLayout != null) {
				// While a video plays full screen, Back only stops it; the quit dialog appears on
				// the next Back.
				if (VideoManager.isPlayingFullscreenVideo()) {
					mLayout.stopVideo();
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.notification)
							.setMessage(R.string.really_quit)
							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											uninitDB();
											finish();
										}
									}).setNegativeButton(R.string.no, null)
							.show();
				}
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.notification)
						.setMessage(R.string.really_quit)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								uninitDB();
								finish();
							}
						}).setNegativeButton(R.string.no, null).show();
			}
			// Back is always consumed, so the system never finishes the activity without the
			// dialog.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLayout != null) {
			mLayout.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLayout != null) {
			mLayout.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uninitDB();

		stopTimeLong = System.currentTimeMillis();
		// Integer division drops the fraction; for example, 125,900 ms gives 125 seconds.
		int timeOpenDB = (int) ((stopTimeLong - startTimeLong) / 1000);
		updateReadRecord(timeOpenDB);

	}

	/**
	 * Synchronized and nulling mLayout, so the dialog path followed by onDestroy calls
	 * MTopLayout.onDestroy only once. onPause, onResume and onPostExecute rely on the null to skip
	 * a released layout.
	 */
	synchronized private void uninitDB() {
		if (mLayout != null) {
			mLayout.onDestroy();
			mLayout = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decodes the picked image at full size first. After OutOfMemoryError it retries with
		// inSampleSize 4, which is a quarter of the width and height. The result is re-encoded as
		// JPEG at quality 100 into a fixed file on external storage, and that path goes to
		// CoreLib.photoSetFileName.
		if (requestCode == 111 && data != null) {
			Bitmap bm = null;
			Uri uri = data.getData();
			try {
				AssetFileDescriptor fileDescriptor = this.getContentResolver()
						.openAssetFileDescriptor(uri, "r");
				BitmapFactory.Options options = new BitmapFactory.Options();
				try {
					options.inSampleSize = 1;
					bm = BitmapFactory.decodeFileDescriptor(
							fileDescriptor.getFileDescriptor(), null, options);
				} catch (OutOfMemoryError e) {
					try {
						Log.e("test",
								"retry decode Image File in onActivityResult");
						options.inSampleSize = 4;
						bm = BitmapFactory.decodeFileDescriptor(
								fileDescriptor.getFileDescriptor(), null,
								options);
					} catch (Exception e2) {
						e2.printStackTrace();
						Toast.makeText(getBaseContext(),
								"Image File need too large memory.",
								Toast.LENGTH_SHORT).show();
					}
				}
				fileDescriptor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e("test", "in onActivityResult PhotoUri : " + uri.toString());
			Log.e("test", "in onActivityResult Path : " + uri.getPath());
			Log.e("test", "in onActivityResult Query : " + uri.getQuery());

			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/player4uxCameraCapture.jpg");

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// When both decodes fail, bm stays null, and the exception raised here is caught
				// below, so no path reaches CoreLib.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// write the bytes in file
				byte[] data1 = baos.toByteArray();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data1);
				fos.close();
				Log.e("test", file.getPath());
				CoreLib.photoSetFileName(file.getPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 1999) {
			// CoreLib receives the question photo path only if a file exists there; otherwise it
			// receives an empty string.
			File picture = new File(mLayout.getQuestionCameraPath());

			if (picture.exists()) {

				CoreLib.setQuestionPhotoPath(picture.getPath());
			} else {
				CoreLib.setQuestionPhotoPath("");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onFinish() {
		Intent broadcast = new Intent(actionFinish);
		broadcast.putExtra(KEY_ACTION_FINISH_PARAMS, params);
		sendBroadcast(broadcast);
	}

	/**
	 * Shows a horizontal progress dialog, unpacks on a background thread, then opens the content
	 * or toasts and finishes on failure.
	 */
	private class ExtractZipFileTaskInSdcard extends
			AsyncTask<String, Void, String> {
		private static final long INTERVAL = 500;
		private File zipFile;
		private int entryCount = 0;
		private long lastCall = 0;

		public ExtractZipFileTaskInSdcard(File zipFile) {
			this.zipFile = zipFile;
		}

		@Override
		protected String doInBackground(String... params) {
			// Any exception thrown while unpacking leaves the result as "Fail", which
			// onPostExecute turns into a toast and finish().
			String result = "Fail";
			try {
				createDocumentFileInSdCard(zipFile);
				result = "Success";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progressDialog is an activity field, created here on the UI thread and dismissed in
			// onPostExecute.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("UNZIPING");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if (!result.contentEquals("Success")) {
				Toast.makeText(DBPlayerActivity.this, "Unziping fail",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// The user quit while the archive was unpacking: the layout is already released.
			if (mLayout == null) {
				return;
			}
			mLayout.openContent(contentsPath);
			setContentView(mLayout);

			if (mLayout != null) {
				mLayout.onPause();
				mLayout.onResume();
			}
		}

		/**
		 * Splits the progress bar between archives. other.zip alone fills 0–100. A main archive
		 * fills 0–50, and an other.zip unpacked from it fills 50–100. When there is no nested
		 * other.zip, the bar stops at 50.
		 */
		private void createDocumentFileInSdCard(File zipFile) throws Exception {
			if (zipFile.getName().equals("other.zip")) {
				unzipFile(zipFile, 0, 100);
				// Deleting other.zip after unpacking keeps the next open from unpacking it again.
				zipFile.delete();
			} else {
				unzipFile(zipFile, 0, 50);
				File other = new File(contentsPath + "/other.zip");
				if (other.exists()) {
					unzipFile(other, 50, 50);
					other.delete();
				}
			}
		}

		private void unzipFile(File zipFile, int start, int percentCount)
				throws Exception {
			ZipFile zFile = new ZipFile(zipFile);
			// The entry count comes from the central directory through ZipFile, while the entries
			// are read as a stream.
			entryCount = zFile.size();
			zFile.close();
			ZipInputStream zipFileStream = new ZipInputStream(
					new FileInputStream(zipFile));
			ZipEntry entry = null;
			int index = 0;
			String zipFileParent = zipFile.getParent();
			while ((entry = zipFileStream.getNextEntry()) != null) {
				String entryName = entry.getName();
				index++;
				// Integer arithmetic; for example, with 20 entries, percentCount 50 and start 50,
				// the 10th entry gives 10*50/20+50 = 75.
				int percent = index * percentCount / entryCount + start;
				// reject entries that would be written outside the contents folder
				String basePath = new File(contentsPath).getCanonicalPath();
				String targetPath = new File(contentsPath + "/" + entryName)
						.getCanonicalPath();
				if (!targetPath.equals(basePath)
						&& !targetPath.startsWith(basePath + File.separator)) {
					throw new IOException("Invalid zip entry " + entryName);
				}
				// Parent folders are created for nested names, because an archive can list a file
				// before any entry for its folder.
				if (entry.getName().indexOf("/") != -1) {
					File file = new File(contentsPath + "/" + entryName);
					File parent = new File(file.getParent());
					if (!parent.exists()) {
						boolean result = parent.mkdirs();
						if (!result) {
							throw new IOException("Unable to create folder "
									+ parent);
						}
					}
				}
				// Directory entries, whose names end with "/", are created as folders; every other
				// entry is a file.
				if (!entry.isDirectory()) {// file
					FileOutputStream fileOutputstream;
					// For archives under /data, entries are made readable by all once written into
					// contentsPath.
					if (zipFileParent.startsWith("/data")) {
						File entryFile = new File(contentsPath + "/" + entryName);
						fileOutputstream = new FileOutputStream(entryFile);
						// setReadable(true, false) grants read access to every user, not only the
						// owner, after the file has been created.
						entryFile.setReadable(true, false);
					} else {
						fileOutputstream = new FileOutputStream(contentsPath
								+ "/" + entryName);
					}
					byte[] buffer = new byte[2048];
					int count = -1;
					BufferedOutputStream out = new BufferedOutputStream(
							fileOutputstream);
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((count = zipFileStream.read(buffer)) != -1) {
						out.write(buffer, 0, count);

						callPublishProgress(false);
					}
					// 关闭当前的zip文件
					zipFileStream.closeEntry();
					out.close();
					fileOutputstream.close();
				} else {// folder
					File file = new File(contentsPath + "/" + entryName);
					if (!file.exists()) {
						file.mkdirs();
					}
					zipFileStream.closeEntry();
				}
				// percent reflects the entries processed so far, including directory entries.
				progressDialog.setProgress(percent);
				callPublishProgress(true);
			}
			zipFileStream.close();
		}

		/**
		 * Updates lastCall after each finished entry, and otherwise at most once every INTERVAL
		 * milliseconds.
		 */
		private void callPublishProgress(boolean isFileCompleted) {
			long current = System.currentTimeMillis();
			if (isFileCompleted || current > lastCall + INTERVAL) {
				lastCall = current;
			}
		}

		/**
		 * Get number of entries in zip file. It get data from the "End of
		 * central directory record".
		 */
		private int getZipEntryCount() throws IOException {
			FileInputStream fis = DBPlayerActivity.this.getAssets().openFd(
					ASSET_FILE).createInputStream();

			int size = fis.available();
			long ret = fis.skip(size - 12);
			if (ret != size - 12) {
				throw new IOException("file skip fail");
			}
			int ch1 = fis.read();// low byte of the entry count
			if (ch1 == -1) {
				throw new IOException("read fail");
			}
			int ch2 = fis.read();// high byte of the entry count
			if (ch2 == -1) {
				throw new IOException("read fail");
			}
			return (ch2 << 8) | ch1;
		}
	}

	/**
	 * A record is three strings: the read flag, the open count and the total seconds. For example,
	 * ["true","2","300"] plus 60 seconds becomes ["true","3","360"]. A one-element result starts a
	 * new record at count 1, and any other length leaves the record unchanged.
	 */
	public void updateReadRecord(int timeOpenDBSeconds) {

		boolean hadRead = true;

		String[] readRecordOriginal = DataUtils.getReadRecordByUserId(
				String.valueOf(content_id), context);
		if (readRecordOriginal.length == 3) {
			int readNumSave = Integer.valueOf(readRecordOriginal[1]);
			int readTimeSave = Integer.valueOf(readRecordOriginal[2]);

			String[] readRecord = new String[] {
					Boolean.toString(hadRead),
					String.valueOf(readNumSave + 1),
					String.valueOf(readTimeSave + timeOpenDBSeconds) };

			DataUtils.setReadRecordByUserId(String.valueOf(content_id),
					readRecord, context);

		} else if (readRecordOriginal.length == 1) {
			String[] readRecord = new String[] { Boolean.toString(hadRead),
					String.valueOf(1), String.valueOf(timeOpenDBSeconds) };

			DataUtils.setReadRecordByUserId(String.valueOf(content_id),
					readRecord, context);
		}
	}

}
