/*
 * A bookshelf tree node: either a folder with a mutable child list, or a leaf naming one book by
 * ID. Only the two factory methods build nodes, so folders always have a null contentID.
 */
package cn.pelnevo.domainbean_model.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 书架上的文件树节点: 一个文件夹, 或者一本书籍(用书籍ID表示).
 */
public final class BookFile implements Serializable {
	private static final long serialVersionUID = 4044729707981266732L;

	// 书籍ID, 文件夹为null
	private final String contentID;
	private final boolean directory;
	// 文件夹中的节点; 书籍节点没有子节点(不可修改的空列表)
	private final List<BookFile> listFiles;

	private BookFile(String contentID, boolean directory) {
		this.contentID = contentID;
		this.directory = directory;
		// Adding children to a book node throws UnsupportedOperationException, since its list is
		// the immutable empty list.
		this.listFiles = directory ? new ArrayList<BookFile>() : Collections.<BookFile> emptyList();
	}

	/**
	 * 创建一个书籍节点
	 */
	public static BookFile createFileWithContentID(String contentID) {
		return new BookFile(contentID, false);
	}

	/**
	 * 创建一个空的文件夹节点(如书架的根目录)
	 */
	public static BookFile createDirectory() {
		return new BookFile(null, true);
	}

	public boolean isDirectory() {
		return directory;
	}

	/**
	 * 文件夹中的节点, 可以直接修改
	 */
	public List<BookFile> getListFiles() {
		return listFiles;
	}

	public String getContentID() {
		return contentID;
	}
}
