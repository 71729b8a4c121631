/*
 * Holds the server's data for one bookstore book. Most fields are final and set by the
 * nineteen-argument constructor; only author and book_version change later, through setters. Book
 * reads content_id for paths, size for the space check and progress fallback, and free for its
 * first state.
 */
package cn.pelnevo.domainbean_model.booklist_in_bookstores;

import java.io.Serializable;

/**
 * 书城中一本书籍的基本信息(来自服务器的书籍列表)
 */
public final class BookInfo implements Serializable {
	private static final long serialVersionUID = 3900930260700361097L;

	// 书籍ID
	private final String content_id;
	// 书籍名称
	private final String name;
	// 出版时间
	private final String published;
	// 过期时间
	private final String expired;
	// 作者
	private String author;
	// 价格
	private final String price;
	// 商品ID
	private final String productid;
	// 所属分类ID
	private final String category_id;
	// 出版社
	private final String publisher;
	// 封面图片URL
	private final String thumbnail_url;
	// 书籍描述
	private final String description;
	// 书籍zip包的大小(字节数)
	private final String size;
	// 是否免费
	private final boolean free;
	// 下载次数
	private final int download_num;
	// 书籍zip包的下载地址
	private final String download_path;
	// 评分
	private final int score;
	// 排名
	private final int ranking;
	// 书籍版本号
	private String book_version;
	// 是否推荐
	private final boolean recommended;

	/**
	 * Many adjacent String parameters: swapping two still compiles, so callers must keep this
	 * exact order.
	 */
	public BookInfo(String content_id, String name, String published, String expired, String author, String price,
			String productid, String category_id, String publisher, String thumbnail_url, String description,
			String size, boolean free, int download_num, String download_path, int score, int ranking,
			String book_version, boolean recommended) {
		this.content_id = content_id;
		this.name = name;
		this.published = published;
		this.expired = expired;
		this.author = author;
		this.price = price;
		this.productid = productid;
		this.category_id = category_id;
		this.publisher = publisher;
		this.thumbnail_url = thumbnail_url;
		this.description = description;
		this.size = size;
		// Decides whether a new Book starts as Free or Unpaid.
		this.free = free;
		this.download_num = download_num;
		this.download_path = download_path;
		this.score = score;
		this.ranking = ranking;
		this.book_version = book_version;
		this.recommended = recommended;
	}

	public String getContent_id() {
		return content_id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getThumbnail_url() {
		return thumbnail_url;
	}

	/**
	 * 字节数的字符串, 可能为空.
	 */
	public String getSize() {
		// A decimal byte count as text; Book parses it with Long.parseLong, treating null or empty
		// as 0 and throwing on any other non-digits.
		return size;
	}

	public boolean isFree() {
		return free;
	}

	public String getDownload_path() {
		return download_path;
	}

	public String getBook_version() {
		return book_version;
	}

	public void setBook_version(String book_version) {
		this.book_version = book_version;
	}

	@Override
	public String toString() {
		// Lists only selected fields; price, dates and scores are left out.
		return "BookInfo [content_id=" + content_id + ", name=" + name + ", author=" + author + ", size=" + size
				+ ", free=" + free + ", download_path=" + download_path + ", book_version=" + book_version + "]";
	}
}
