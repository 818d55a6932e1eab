package com.pelsavio.safesync.ui;

/**
 * A folder path with one of its pages that Main has already listed.
 */
public class PathAndPage {
	private String path = null;
	private int page = 0;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
