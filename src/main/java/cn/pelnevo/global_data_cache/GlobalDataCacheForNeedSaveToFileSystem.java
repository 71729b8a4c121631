package cn.pelnevo.global_data_cache;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;
import cn.pelnevo.toolutils.DebugLog;

import com.cn.pelnevo.activity.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 需要保存到文件系统的全局数据(Java序列化, 保存在应用的 files 目录中):
 * 本地书籍列表和书架的文件树. GlobalDataCacheForMemorySingleton 启动时读回.
 */
public final class GlobalDataCacheForNeedSaveToFileSystem {
	private static final String TAG = GlobalDataCacheForNeedSaveToFileSystem.class.getSimpleName();

	// 本地书籍列表的文件名
	private static final String LOCAL_BOOK_LIST_FILE_NAME = "LocalBookList.ser";
	// 书架文件树的文件名
	private static final String ROOT_BOOK_FILE_FILE_NAME = "RootBookFile.ser";

	private GlobalDataCacheForNeedSaveToFileSystem() {
	}

	/**
	 * 保存书架的文件树
	 */
	public static synchronized void saveBookFileToFileSystem(BookFile rootBookFile) {
		// The class lock makes every save run one at a time, so two saves never write the same
		// file together.
		writeObject(ROOT_BOOK_FILE_FILE_NAME, rootBookFile);
	}

	/**
	 * 本地书籍列表中没有这本书籍时加入, 然后保存整个本地书籍列表.
	 * Also called from the download and unzip threads.
	 */
	public static synchronized void saveLocalBookToFileSystem(Book book) {
		// The first access builds the singleton, which reads the files. The reads take no lock, so
		// this works while this lock is held.
		BookList localBookList = GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList();
		// A book already listed under this id is not replaced, even by a different object. The
		// listed object is the one that gets written.
		if (localBookList.bookByContentID(book.getInfo().getContent_id()) == null) {
			localBookList.addBook(book);
		}
		writeObject(LOCAL_BOOK_LIST_FILE_NAME, localBookList);
	}

	/**
	 * 读取保存的本地书籍列表, 没有(或读取失败)时返回null.
	 * Only the memory singleton's initialisation reads, so the read methods take no lock (a save
	 * running on another thread may be waiting for that initialisation).
	 */
	static BookList readLocalBookListFromFileSystem() {
		return (BookList) readObject(LOCAL_BOOK_LIST_FILE_NAME);
	}

	/**
	 * 读取保存的书架文件树, 没有(或读取失败)时返回null
	 */
	static BookFile readBookFileFromFileSystem() {
		return (BookFile) readObject(ROOT_BOOK_FILE_FILE_NAME);
	}

	private static File fileNamed(String fileName) {
		return new File(MyApplication.getApplication().getFilesDir(), fileName);
	}

	private static void writeObject(String fileName, Object object) {
		ObjectOutputStream out = null;
		try {
			// Overwrites the file in place. A partial file left by a failed write fails to
			// deserialise later and is read back as nothing saved.
			out = new ObjectOutputStream(new FileOutputStream(fileNamed(fileName)));
			out.writeObject(object);
		} catch (IOException e) {
			// Failures are only logged, and the caller is not told.
			DebugLog.e(TAG, "保存 " + fileName + " 失败: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "保存 " + fileName + " 失败: " + e);
				}
			}
		}
	}

	private static Object readObject(String fileName) {
		File file = fileNamed(fileName);
		// An absent file means nothing was saved, and it is not logged.
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			// A damaged file or one from an incompatible version counts as nothing saved.
			DebugLog.e(TAG, "读取 " + fileName + " 失败: " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// 忽略
				}
			}
		}
	}
}
