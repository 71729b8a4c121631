/*
 * Models one book as an Observable that moves through purchase, download and install states.
 * startDownloadBook checks free space and starts a thread that waits for the previous download
 * thread; download then streams the zip beside the book directory and reports percent progress.
 * Whichever thread downloadThread holds is the current download; stopDownloadBook clears it, and
 * the worker checks it between reads and under the lock before changing state. A finished download
 * sets NotInstalled and saves the local book list, and unzipBook then extracts on another thread.
 */
package cn.pelnevo.domainbean_model.book;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.toolutils.DebugLog;

import com.cn.pelnevo.activity.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 书籍模型: 书籍信息, 状态, 下载进度, 下载和解压.
 * 观察者收到 ObserverEnum: kBookState 在主线程, kBookDownloadProgress 在下载线程.
 */
public final class Book extends Observable implements Serializable {
	private static final long serialVersionUID = 8992981510705731833L;
	private static final String TAG = Book.class.getSimpleName();

	// 书籍状态
	public static enum BookStateEnum {
		kBookStateEnum_Free, // 免费
		kBookStateEnum_Unpaid, // 未付费
		kBookStateEnum_Paid, // 已付费
		kBookStateEnum_WaitForDownload, // 等待下载
		kBookStateEnum_Downloading, // 下载中
		kBookStateEnum_Pause, // 暂停
		kBookStateEnum_NotInstalled, // 已下载, 未安装(未解压)
		kBookStateEnum_Unziping, // 解压中
		kBookStateEnum_Installed, // 已安装, 可以阅读
		kBookStateEnum_Update; // 有新版本
	}

	// 通知观察者的事件
	public static enum ObserverEnum {
		kBookState, // 状态改变
		kBookDownloadProgress; // 下载进度改变
	}

	/**
	 * 存储空间不足时的回调
	 */
	public interface NoSpaceListener {
		void noSpace(String error);
	}

	/**
	 * Set when a download finishes. DBAuthorBookCell clears it again.
	 */
	public static boolean downloadCompleted;

	private BookInfo info;
	private volatile BookStateEnum state;
	private LogonNetRespondBean bindAccount;
	// 下载进度 0..100
	private volatile int downloadProgress;

	/**
	 * The thread of the current download, null when none runs. stopDownloadBook clears it, and a
	 * download thread that is no longer the current one stops.
	 */
	private transient volatile Thread downloadThread;
	// The last download thread started, kept after a stop so that the next download can wait for it.
	private transient Thread lastDownloadThread;

	public Book(BookInfo info) {
		this.info = info;
		// A new book starts only as Free or Unpaid, chosen by info.isFree(); the download states
		// come later.
		this.state = info.isFree() ? BookStateEnum.kBookStateEnum_Free : BookStateEnum.kBookStateEnum_Unpaid;
	}

	public BookInfo getInfo() {
		return info;
	}

	public void setInfo(BookInfo info) {
		this.info = info;
	}

	public BookStateEnum getState() {
		return state;
	}

	/**
	 * 修改状态, 在主线程通知观察者 kBookState
	 */
	public void setState(BookStateEnum state) {
		this.state = state;
		// The field changes at once but observers hear later on the main thread, so they see
		// whatever state is current when the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				notifyObserversWith(ObserverEnum.kBookState);
			}
		});
	}

	public void setBindAccount(LogonNetRespondBean bindAccount) {
		this.bindAccount = bindAccount;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	/**
	 * 书籍解压后所在的目录(书籍目录下以书籍ID命名)
	 */
	public String bookSaveDirPath() {
		return new File(MyApplication.getBookFolder(), info.getContent_id()).getPath();
	}

	/**
	 * 书籍zip包保存的路径(在书籍目录旁边)
	 */
	private File bookZipFile() {
		// For content ID 42 the zip is <book folder>/42.zip, a sibling of the extraction
		// directory.
		return new File(bookSaveDirPath() + ".zip");
	}

	private long bookSize() {
		// A null or empty size counts as 0, which always passes the space check; a non-numeric
		// string throws NumberFormatException.
		return TextUtils.isEmpty(info.getSize()) ? 0 : Long.parseLong(info.getSize());
	}

	/**
	 * setChanged and notifyObservers are paired under the lock, so a notification from the
	 * download thread and one from the main thread cannot swallow each other.
	 */
	private synchronized void notifyObserversWith(ObserverEnum observerEnum) {
		// notifyObservers skips observers unless the changed flag is set, and clears it; the lock
		// keeps threads from clearing each other's flag.
		setChanged();
		notifyObservers(observerEnum);
	}

	/**
	 * 开始下载书籍. 存储空间不足时回调 noSpaceListener, 不下载.
	 */
	public synchronized void startDownloadBook(NoSpaceListener noSpaceListener, final String url) {
		StatFs statFs = new StatFs(MyApplication.getBookFolder().getPath());
		// Free bytes = available blocks times block size, compared with the declared zip size.
		long freeSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		if (freeSpace < bookSize()) {
			// Returns before any state change, so the book keeps its previous state.
			noSpaceListener.noSpace("存储空间不足，书籍无法下载，请清除部分空间后重新下载！");
			return;
		}

		setState(BookStateEnum.kBookStateEnum_WaitForDownload);
		// A stopped download may still be finishing its last read; the new one waits for it, so
		// the two never write the package at the same time.
		final Thread previousThread = lastDownloadThread;
		downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (previousThread != null) {
					try {
						previousThread.join();
					} catch (InterruptedException e) {
						// An interrupt while waiting, as stopDownloadBook sends, ends this thread
						// without downloading.
						return;
					}
				}
				download(url);
			}
		}, "BookDownload-" + info.getContent_id());
		// Kept after stops and completions, so each new thread joins the one started just before
		// it.
		lastDownloadThread = downloadThread;
		downloadThread.start();
	}

	/**
	 * 在下载线程中下载书籍zip包
	 */
	private void download(String url) {
		final Thread currentThread = Thread.currentThread();
		synchronized (this) {
			// A stop or a newer start after this thread began has replaced downloadThread; this
			// thread then leaves without touching state.
			if (downloadThread != currentThread) {
				return;
			}
			setState(BookStateEnum.kBookStateEnum_Downloading);
		}

		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " : " + url);
			}
			// getContentLengthLong is -1 when the server sends no length; the declared size then
			// becomes the divisor.
			long totalSize = connection.getContentLengthLong();
			if (totalSize <= 0) {
				totalSize = bookSize();
			}

			inputStream = connection.getInputStream();
			// FileOutputStream truncates the zip, so every start downloads from byte 0.
			outputStream = new FileOutputStream(bookZipFile());
			downloadProgress = 0;
			// Progress notifications run on this download thread, not the main thread.
			notifyObserversWith(ObserverEnum.kBookDownloadProgress);

			byte[] buffer = new byte[8192];
			long downloadedSize = 0;
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				// Read without the lock; the volatile field makes a stop visible here once the
				// current read returns.
				if (downloadThread != currentThread) {
					// 已暂停
					return;
				}
				outputStream.write(buffer, 0, length);
				downloadedSize += length;
				if (totalSize > 0) {
					// Example: 4,200,000 of 10,000,000 bytes gives 420,000,000 / 10,000,000 = 42;
					// the long product avoids overflow, and min caps at 100 when more bytes arrive
					// than declared.
					int progress = (int) Math.min(100, downloadedSize * 100 / totalSize);
					if (progress != downloadProgress) {
						downloadProgress = progress;
						notifyObserversWith(ObserverEnum.kBookDownloadProgress);
					}
				}
			}
			// Closed before the final check so the complete zip is on disk before NotInstalled is
			// announced.
			outputStream.close();
			outputStream = null;

			synchronized (this) {
				// A stop that came after the last read wins: the zip stays on disk and the state
				// stays Pause.
				if (downloadThread != currentThread) {
					return;
				}
				downloadThread = null;
				// Forces 100 when no size was known, or when fewer bytes than expected arrived.
				if (downloadProgress != 100) {
					downloadProgress = 100;
					notifyObserversWith(ObserverEnum.kBookDownloadProgress);
				}
				setState(BookStateEnum.kBookStateEnum_NotInstalled);
				downloadCompleted = true;
			}
			// Outside the lock; adds this book to the local list if its ID is missing, then writes
			// the whole list.
			GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(this);
		} catch (Exception e) {
			DebugLog.e(TAG, "书籍下载失败 " + info.getContent_id() + " : " + e);
			synchronized (this) {
				// Only the current thread reports failure; a thread already replaced by a stop or
				// a new start stays silent.
				if (downloadThread == currentThread) {
					downloadThread = null;
					setState(BookStateEnum.kBookStateEnum_Pause);
				}
			}
		} finally {
			closeQuietly(outputStream);
			closeQuietly(inputStream);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 暂停下载. 再次 startDownloadBook 时重新下载.
	 */
	public synchronized void stopDownloadBook() {
		// Clearing first tells the running worker it is no longer current; the interrupt breaks a
		// thread still waiting in join. Pause is set even if no download ran.
		Thread thread = downloadThread;
		downloadThread = null;
		if (thread != null) {
			thread.interrupt();
		}
		setState(BookStateEnum.kBookStateEnum_Pause);
	}

	/**
	 * 在后台线程把书籍zip包解压到 bookSaveDirPath(), 成功后为已安装, 失败为未安装.
	 */
	public void unzipBook() {
		setState(BookStateEnum.kBookStateEnum_Unziping);
		new Thread(new Runnable() {

			@Override
			public void run() {
				File zipFile = bookZipFile();
				try {
					unzip(zipFile, new File(bookSaveDirPath()));
				} catch (Exception e) {
					DebugLog.e(TAG, "书籍解压失败 " + info.getContent_id() + " : " + e);
					// A failure leaves the zip for another try; files already extracted stay in
					// the directory.
					setState(BookStateEnum.kBookStateEnum_NotInstalled);
					return;
				}
				// 解压完成后zip包已没有用处
				zipFile.delete();
				setState(BookStateEnum.kBookStateEnum_Installed);
				GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(Book.this);
			}
		}, "BookUnzip-" + info.getContent_id()).start();
	}

	/**
	 * 解压; 路径跑出目标目录的条目(如 "../x")被拒绝.
	 */
	private static void unzip(File zipFile, File targetDir) throws IOException {
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			throw new IOException("无法创建目录 " + targetDir);
		}
		// The trailing separator makes the prefix test exact: for /books/42 the prefix is
		// /books/42/, so entry ../42x/a, resolving to /books/42x/a, is refused.
		String targetDirPath = targetDir.getCanonicalPath() + File.separator;
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				File file = new File(targetDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(targetDirPath)) {
					throw new IOException("zip条目在书籍目录之外: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!file.isDirectory() && !file.mkdirs()) {
						throw new IOException("无法创建目录 " + file);
					}
					continue;
				}
				File parent = file.getParentFile();
				// Parents are created here because a zip need not list directory entries before
				// their files.
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("无法创建目录 " + parent);
				}
				OutputStream outputStream = new FileOutputStream(file);
				try {
					int length;
					while ((length = zipInputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, length);
					}
				} finally {
					outputStream.close();
				}
			}
		} finally {
			zipInputStream.close();
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// 忽略
			}
		}
	}

	/**
	 * The download and unzip threads are not saved with the book, so a book saved while
	 * downloading comes back paused, and one saved while unzipping comes back not installed.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The threads are transient and come back null, so the next start joins nothing.
		if (state == BookStateEnum.kBookStateEnum_WaitForDownload || state == BookStateEnum.kBookStateEnum_Downloading) {
			state = BookStateEnum.kBookStateEnum_Pause;
		} else if (state == BookStateEnum.kBookStateEnum_Unziping) {
			state = BookStateEnum.kBookStateEnum_NotInstalled;
		}
	}

	@Override
	public String toString() {
		return "Book [info=" + info + ", state=" + state + ", downloadProgress=" + downloadProgress + "]";
	}
}
