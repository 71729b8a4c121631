/*
 * Immutable value for one bookstore category: ID, display name and image URL, all set in the
 * constructor and only read afterwards.
 */
package cn.pelnevo.domainbean_model.book_categories;

import java.io.Serializable;

/**
 * 书城中的一个书籍分类
 */
public final class BookCategory implements Serializable {
	private static final long serialVersionUID = 1898256471780080446L;

	// 分类ID
	private final String identifier;
	// 分类名称
	private final String name;
	// 分类图片URL
	private final String thumbnailUrl;

	public BookCategory(String identifier, String name, String thumbnailUrl) {
		this.identifier = identifier;
		this.name = name;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
