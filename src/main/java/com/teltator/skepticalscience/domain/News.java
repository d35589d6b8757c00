/*
 * Carries one news item as five public string fields, with no behaviour.
 */
package com.teltator.skepticalscience.domain;

public final class News {

	public String guid;

	public String title;

	public String description;

	public String link;

	/**
	 * Stored as yyyy-MM-dd kk:mm:ss.
	 */
	public String publishedDate;

}
