/*
 * Plain holder for one row of Main's file list; each field starts null, or false for the shared
 * flag, and its getter returns whatever its setter last stored, with no checks.
 */
package com.pelsavio.safesync.ui;

/**
 * One row of Main's file list: the node's name, type, date, size, path and shared flag.
 */
public class TypeAndText {
	private String text = null;
	private String type = null;
	private String date = null;
	private String size = null;
	private String path = null;
	/**
	 * False until setShared is called, so a row built without that call counts as not shared.
	 */
	private boolean shared = false;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
}
