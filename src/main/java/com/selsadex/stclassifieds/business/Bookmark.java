package com.selsadex.stclassifieds.business;

/**
 * One row of the BOOK_MARK table. iconLocalPath holds the ad's photo URL as stored; checked is the
 * row's selection in the bookmark list.
 */
public class Bookmark {
	private String id;
	private String title;
	private String postedDate;
	private String iconLocalPath;
	private boolean checked = false;

	public Bookmark() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPostedDate() {
		return postedDate;
	}

	public void setPostedDate(String postedDate) {
		this.postedDate = postedDate;
	}

	public String getIconLocalPath() {
		return iconLocalPath;
	}

	public void setIconLocalPath(String iconLocalPath) {
		this.iconLocalPath = iconLocalPath;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
