package com.pelsavio.safesync.ui;

/**
 * One row of LocalFileList: a local file's name, type, path and display size.
 */
public class TypeAndName {
	private String name = null;
	private String type = null;
	private String path = null;
	private String size = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
