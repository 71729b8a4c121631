/*
 * Holds the local book list and the bookshelf root in memory for the whole process. The enum
 * constructor runs on the first use of getInstance, reads both saved files, and uses an empty list
 * or an empty root folder when a read returns null.
 */
package cn.pelnevo.global_data_cache;

import android.content.Context;

import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.BookList;

import com.cn.pelnevo.activity.MyApplication;

/**
 * 内存中的全局数据(单例). 第一次使用时从文件系统读回保存的数据, 没有则为空.
 */
public enum GlobalDataCacheForMemorySingleton {
	/**
	 * Enum class initialisation makes the constructor run once, even under concurrent first
	 * access.
	 */
	getInstance;

	// 本地书籍列表(已下载或正在下载的书籍)
	private final BookList localBookList;
	// 书架的根目录, 不会为null
	private volatile BookFile rootDirectory;

	private GlobalDataCacheForMemorySingleton() {
		BookList savedBookList = GlobalDataCacheForNeedSaveToFileSystem.readLocalBookListFromFileSystem();
		localBookList = savedBookList != null ? savedBookList : new BookList();
		BookFile savedRootDirectory = GlobalDataCacheForNeedSaveToFileSystem.readBookFileFromFileSystem();
		rootDirectory = savedRootDirectory != null ? savedRootDirectory : BookFile.createDirectory();
	}

	public BookList getLocalBookList() {
		return localBookList;
	}

	public BookFile getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * A null directory is ignored, so the root is never null.
	 */
	public void setRootDirectory(BookFile rootDirectory) {
		if (rootDirectory != null) {
			this.rootDirectory = rootDirectory;
		}
	}

	/**
	 * 当前登录账号的公司名称(登录页面和账号一起保存), 没有时为空字符串
	 */
	public String getCompanyName() {
		// Reads SharedPreferences on every call; nothing is cached here.
		return MyApplication.getApplication()
				.getSharedPreferences(GlobalConstant.APP_GLOBAL_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString("companyName", "");
	}
}
