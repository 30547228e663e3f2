/*
 * Holds parsed news as five parallel string lists read back by index. An index refers to one item
 * only when each add method is called once per item, in item order.
 */
package com.tallevio.clouditalia.dataclasses;

import java.util.Vector;

/**
 *         The class that holds the data relative to the news
 */

public class NewsData {

	private Vector<String> url = new Vector<String>();
	private Vector<String> title = new Vector<String>();
	private Vector<String> preview = new Vector<String>();
	private Vector<String> date = new Vector<String>();
	private Vector<String> text = new Vector<String>();

	public NewsData() {
	}

	public void addUrl(String url) {
		this.url.add(url);
	}

	public void addTitle(String title) {
		this.title.add(title);
	}

	public void addPreview(String preview) {
		this.preview.add(preview);
	}

	public void addDate(String date) {
		this.date.add(date);
	}

	public void addText(String text) {
		this.text.add(text);
	}

	public String getUrl(int i) {
		return this.url.get(i);
	}

	public String getTitle(int i) {
		return this.title.get(i);
	}

	public String getPreview(int i) {
		return this.preview.get(i);
	}

	public String getDate(int i) {
		return this.date.get(i);
	}

	public String getText(int i) {
		return this.text.get(i);
	}

	/**
	 * A linear scan over the stored urls using u.equals, so u must be non-null.
	 */
	public boolean checkUrl(String u) {
		for (int i = 0; i < url.size(); i++)
			if (u.equals(url.get(i)))
				return true;
		return false;
	}

	/**
	 * The count comes from the url list alone; the other lists can hold a different number of
	 * entries.
	 */
	public int getSizeData() {
		return url.size();
	}
}
