package com.pelsavio.safesync.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelsavio.safesync.datamanager.DataManager;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.io.File;

/**
 * Fetches thumbnails off the main thread through DataManager, which reads them from the cache or
 * the server, and shows each one if its view still waits for that URL.
 */
public class ImageDownloader {
	/**
	 * While set, the first thumbnail shown sends MSG_IMAGE_GET_SUCCESS to the image list's handler,
	 * then it clears.
	 */
	public static boolean isNeedNotify = true;
	private static Handler imageListHandler = null;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void setImageListhandler(Handler handler) {
		imageListHandler = handler;
	}

	public void download(final String url, String type, final ImageView imageView) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				File file = DataManager.getInstance().downloadThumbFile(url, DataManager.genJobID());
				final Bitmap bitmap = (file == null) ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
				mainHandler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
							notifyFirstShown();
						}
					}
				});
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void notifyFirstShown() {
		if (isNeedNotify && imageListHandler != null) {
			isNeedNotify = false;
			imageListHandler.sendEmptyMessage(HumyoConstant.MSG_IMAGE_GET_SUCCESS);
		}
	}
}
