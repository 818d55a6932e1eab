/*
 * Wraps one grid cell's base view and finds its icon and share icon only on the first getter call,
 * then reuses them.
 */
package com.pelsavio.safesync.ui;

import android.view.View;
import android.widget.ImageView;

import com.pelsavio.safesync.R;

/**
 * Holds the views of one grid_item cell, looked up once.
 */
public class ViewCache {
	private View baseView;
	private ImageView imageView = null;
	private ImageView shareIcon = null;

	public ViewCache(View baseView) {
		this.baseView = baseView;
	}

	public ImageView getImageView() {
		// Null means not looked up yet, so a lookup that found nothing is tried again on the next
		// call.
		if (imageView == null) {
			imageView = (ImageView) baseView.findViewById(R.id.icon);
		}
		return imageView;
	}

	public ImageView getShareIcon() {
		if (shareIcon == null) {
			shareIcon = (ImageView) baseView.findViewById(R.id.share_icon);
		}
		return shareIcon;
	}
}
