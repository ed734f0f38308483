/*
 * A value for one book-list row: four final fields set once by the constructor and only read back.
 * Nothing checks the strings, so any of them may be null.
 */
package com.zalvanor.android.view.loadlilst;

/**
 * 图书列表一行的数据：图书ID(封面按它加载)、书名、作者、出版社
 */
public class ImageAndText {

	private final int id;
	private final String bookName;
	private final String author;
	private final String publisher;

	public ImageAndText(int id, String bookName, String author, String publisher) {
		this.id = id;
		this.bookName = bookName;
		this.author = author;
		this.publisher = publisher;
	}

	public int getID() {
		return id;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getPublisher() {
		return publisher;
	}
}
