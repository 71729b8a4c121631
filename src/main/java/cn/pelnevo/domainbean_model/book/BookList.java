/*
 * Keys books by content ID in a LinkedHashMap, so order follows first insertion and a replaced
 * book keeps its slot.
 */
package cn.pelnevo.domainbean_model.book;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍列表, 按加入的顺序保存, 每个书籍ID只有一本书.
 * 下载线程完成时也会保存本地书籍列表, 所以各方法是同步的.
 */
public final class BookList implements Serializable {
	private static final long serialVersionUID = 525656495082253547L;

	// key 是书籍ID
	private final Map<String, Book> bookMap = new LinkedHashMap<String, Book>();

	/**
	 * 加入一本书籍; 已有同一书籍ID的书籍时, 替换成这本(位置不变).
	 */
	public synchronized void addBook(Book book) {
		bookMap.put(book.getInfo().getContent_id(), book);
	}

	/**
	 * 没有这本书籍时返回null
	 */
	public synchronized Book bookByContentID(String contentID) {
		return bookMap.get(contentID);
	}

	/**
	 * 书籍列表的拷贝
	 */
	public synchronized List<Book> getCloneBookList() {
		// A snapshot: later additions do not reach it, but the Book objects are the same ones.
		return new ArrayList<Book>(bookMap.values());
	}

	public synchronized int getSizeBookList() {
		return bookMap.size();
	}

	/**
	 * 反注册列表中每一本书籍的所有观察者
	 */
	public synchronized void deleteObservers() {
		for (Book book : bookMap.values()) {
			book.deleteObservers();
		}
	}

	/**
	 * Serialization holds the same lock, so no book is added while the map is being written.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
