/*
 * Image viewer activity that builds an HTML page from the bundled ImageLoad.html template and
 * loads it into a zoomable WebView with JavaScript enabled. The template placeholders are filled
 * with a local file path, the EXIF rotation, the decoded pixel size and a delay chosen from the
 * width. The first path comes from the launching intent's extras. Later images arrive through a
 * Handler registered with a new Main instance, which either reloads the page for a downloaded file
 * or shows a dialog that closes the viewer. A progress bar in the custom title stays visible until
 * a page finishes loading.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class WV extends Activity {
	public static final String LOG_TAG = "SafeSync.UI.WV";

    private WebView mWebView;
    /**
     * Set by getImageSize for the file last passed to getImageHtml. If that file cannot be opened,
     * they keep their previous values, 0 at first.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;
	public static boolean isOpen = false;

	public static final String JS_FILE = "ImageLoad.html";
	public static final String IMAGE_PATH = "path";

	public static final String ENCODE_FORMAT = "utf-8";
	
	public static final String IMAGE_PATH_PLACEHOLDER = "#image_path#";
	public static final String IMAGE_WIDTH_PLACEHOLDER = "#image_width#";
	public static final String IMAGE_HEIGHT_PLACEHOLDER = "#image_height#";
	public static final String DEGREE_PLACEHOLDER = "#degree#";
	public static final String LOADING_IMAGE_PATH_PLACEHOLDER = "#loading_image_path#";
	public static final String TIME_DELAY = "#TimeDelay#";

	public static final String FILE_PREFIX = "file://";

	private MainInterface mainInterface;
	/**
	 * Static so that the static SetProgressBarVisibility can reach it; it holds the bar found by
	 * the most recently created instance.
	 */
	private static ProgressBar pb_bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOpen = true;
		// A custom title must be requested before setContentView, and its layout is then attached
		// with setFeatureInt after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		if (!initData()) {
			finish();
		}
		else {
			setContentView(mWebView);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			// Registering the handler lets the Main instance post image updates and deletions to
			// this screen.
			mainInterface.setWVHandle(handler);

			pb_bar = (ProgressBar) findViewById(R.id.progress);
			SetProgressBarVisibility(true);

			/* load normal image */
			Intent it = getIntent();
			// The launching intent must carry extras with the IMAGE_PATH key. The same path is
			// read twice, once for the page and once for the EXIF rotation.
			String filePath = it.getExtras().getString(IMAGE_PATH);
			int degree = getImageDegree(it.getExtras().getString(IMAGE_PATH));
			String html = getImageHtml(filePath, degree);
			loadImage(html);
		}
	}

	private boolean initData() {
		boolean flag = true;
		mainInterface = new Main();
		mWebView = new WebView(this);
		if (mainInterface == null || mWebView == null)
			flag = false;
		else {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Log.e(LOG_TAG, "receive error when load image, code:" + errorCode + " ,description:" + description + ", url:" + failingUrl);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					SetProgressBarVisibility(false);
				}   
			});

		}
		return flag;
	}

	@Override
	public void onDestroy() {
		isOpen = false;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 10 is raised by the handler on MSG_IMAGE_DELETED. Both the OK button and cancelling
		// the dialog close the viewer.
		case 10: // file not on server
			dialog = new AlertDialog.Builder(this).setMessage(R.string.file_not_on_server).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						finish();
					}
				}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Does nothing while the bar is null, for example before any onCreate has found it.
	 */
	public static void SetProgressBarVisibility(boolean isVisible) {
		if (pb_bar != null) {
			pb_bar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HumyoConstant.MSG_IMAGE_UPDATE: // file downloaded
				SetProgressBarVisibility(false);				
				// msg.obj must hold the local file path; its string form feeds both the EXIF read
				// and the page template.
				String filePath 		= msg.obj.toString();
				int 	degree 			= getImageDegree(msg.obj.toString());
				String  html 			= getImageHtml(filePath, degree);
				loadImage(html);
				break;
			case HumyoConstant.MSG_IMAGE_DELETED: // file path not found on server
				showDialog(10);
				break;
			}
		}
	};

	/**
	 * Maps the EXIF orientation tag to a rotation angle. For example, ORIENTATION_ROTATE_90 gives
	 * 90. A missing tag or any other code, such as a flip, leaves -1, which is clamped to 0. An
	 * unreadable file returns -1 directly and skips the clamp.
	 */
	private int getImageDegree(String filePath) {
		int degree = -1;
		ExifInterface exif = null;

		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot read exif");
			return degree;
		}

		if (exif != null) {
			// read EXIF data of image
			int exif_orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);

			if (exif_orientation != -1) {
				switch (exif_orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					degree = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}

		if (degree <= 0) {
			degree = 0;
		}

		return degree;
	}

	private void getImageSize(String filePath) {
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "getImageSize:" + e);
			return;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the header dimensions are read and no pixels are
		// allocated. decodeStream returns no bitmap but fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);

		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		mImageWidth = width_tmp;
		mImageHeight = height_tmp;

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getImageHtml(String filePath, int degree) {
		String html = null;
		String htmlTemplate = null;
		String imagePath = filePath;
		
		getImageSize(filePath);

		// The delay scales with width: above 2000 px gives 500, below 1000 gives 100, and 1000 to
		// 2000 inclusive gives 200. For example, width 1500 gives 200.
		int  waitingTime = 0;
		if(mImageWidth > 2000)
			waitingTime = 500;
		else if(mImageWidth < 1000)
			waitingTime = 100;
		else
			waitingTime = 200;
		
		try {
			// If the template cannot be read, html stays null and that null is what loadImage
			// receives.
			htmlTemplate = convertStreamToString(getAssets().open(JS_FILE), ENCODE_FORMAT);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (htmlTemplate != null) {
			html = htmlTemplate
			.replace(IMAGE_PATH_PLACEHOLDER, FILE_PREFIX + imagePath)
			.replace(DEGREE_PLACEHOLDER, "" + degree)
			.replace(IMAGE_WIDTH_PLACEHOLDER, "" + mImageWidth)
			.replace(IMAGE_HEIGHT_PLACEHOLDER, "" + mImageHeight)
			.replace(LOADING_IMAGE_PATH_PLACEHOLDER, "file:///sdcard/loading.gif")
			.replace(TIME_DELAY, "" + waitingTime); 
		}

		return html;
	}

	/**
	 * Reads the whole stream in 4 KB chunks, decoding it with enc. The stream is closed in
	 * finally, even when reading throws. A null stream yields an empty string.
	 */
	public static String convertStreamToString(InputStream is, String enc) throws IOException {
		String s = "";
		if (is != null) {
			Writer writer = new StringWriter(1024 * 4);
			char[] buffer = new char[1024 * 4];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, enc));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			s = writer.toString();
		}
		return s;
	}

	private void loadImage(String html) {
		// Clears the cache first so a reload with the same file path does not reuse cached
		// resources.
		mWebView.clearCache(true);
		try {
			// Exceptions from loading are only logged, and the WebView keeps whatever it showed
			// before.
			mWebView.loadDataWithBaseURL(null, html, "text/html", ENCODE_FORMAT, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "" + e);
		}
	}
}
