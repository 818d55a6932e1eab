package com.pelsavio.safesync.ui;

/**
 * One cell of the thumbnail grid: the image's name, thumbnail URL, its index in Main's list
 * (page * 100 + position), shared flag, type and action flags.
 */
public class ImageAndText {
	private String text = null;
	private String imageUrl = null;
	private int index = 0;
	private boolean shared = false;
	private String type = null;
	private int action = 0;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
}
