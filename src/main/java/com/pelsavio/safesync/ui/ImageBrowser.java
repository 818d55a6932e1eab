/*
 * onCreate builds a WebView and loads, as page data, the ImageLoad.html asset. The asset is filled
 * with the image's file URL, rotation, decoded pixel size and a delay chosen from the width.
 * Outgoing requests go through the static messageHandler set by setHandler: next or previous
 * image, stop a pending request, and cancel a download. handleBrowserMessage reacts to incoming
 * codes for progress, closing dialogs, a file missing on the server and a new image path. Progress
 * appears in a percent dialog created in onCreateDialog and reset in onPrepareDialog, and
 * dismissDialogs closes it together with the loading dialog.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.util.TextUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/** Full-screen viewer for image files, rendered in a WebView and rotated
    according to the EXIF orientation. */
public class ImageBrowser extends Activity {
  ProgressBar progressBar;
  private TextView percentText;

  /**
   * Both slide horizontally over 300 and end at offset 0; they are built in onCreate.
   */
  Animation slideInAnimation, slideOutAnimation;
  private HandlerHost main;
  /**
   * Set by buildPageHtml from the decoded bounds; they keep their last values when a file cannot
   * be opened.
   */
  private int imageWidth = 0, imageHeight = 0;

  /**
   * Direction of the latest requestImage call.
   */
  boolean forwardLoad = true;
  /**
   * loading is set when setup starts, and initialized once the first page load has been requested.
   */
  boolean loading = false;
  boolean initialized = false;

  private Handler uiHandler = new BrowserHandler(this);


  /**
   * Static and set through setHandler; cancelDownload, requestImage and handleBack send through it
   * directly, so it must be set before they run.
   */
  static Handler messageHandler = null;
  /**
   * Set true in onCreate and false in onDestroy.
   */
  public static boolean active = false;

  /* return the rotation value in degree, based on the Orientation tag of EXIF info */
  private static int getExifRotation(String filepath) {
      int rotation = -1;  //0 for no rotation, or -1 if cannot read file

      ExifInterface exif = null;
	try {
		exif = new ExifInterface(filepath);
	} catch (IOException e) {
		Log.e("SafeSync.UI.ImageBrowser", "cannot read exif");
		// An unreadable file returns -1 directly and never reaches the clamp below.
		return rotation;
	}

      // A missing tag yields -1, which leaves rotation at -1 until the clamp.
      int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, -1 );

      if( orientation != -1 )   {
          // We only recognize a subset of orientation tag values.
          switch( orientation ) {
              case ExifInterface.ORIENTATION_ROTATE_90:
                  rotation = 90;
                  break;

              case ExifInterface.ORIENTATION_ROTATE_180:
                  rotation = 180;
                  break;

              case ExifInterface.ORIENTATION_ROTATE_270:
                  rotation = 270;
                  break;

              case ExifInterface.ORIENTATION_NORMAL:
                  rotation = 0;
                  break;

              case ExifInterface.ORIENTATION_UNDEFINED:
              default:
                  break;  // we will use the default rotation of 0
          }
      }
      // Missing, undefined and unlisted tags all end here as 0; for example
      // ORIENTATION_FLIP_HORIZONTAL falls to the default case and gives 0.
      if( rotation <= 0 )   // keep only positive values
          rotation = 0;

      return rotation;
  }

  /**
   * Reads the whole stream as text in 4096-char chunks with the given charset and closes the
   * stream even when reading fails; a null stream gives an empty string.
   */
  private static String readStream(InputStream is, String charset) throws IOException {
      String str = "";
      if (is != null) {
          Writer writer = new StringWriter(4096);
          char[] buffer = new char[4096];
          try {
              Reader reader = new BufferedReader(new InputStreamReader(is, charset));

              int n;
              while ((n = reader.read(buffer)) != -1) {
                  writer.write(buffer, 0, n);
              }
          } finally {
              is.close();
          }

          str = writer.toString();
      }
      return str;
  }

  /**
   * Returns the ImageLoad.html asset with its placeholders replaced, or null when the asset cannot
   * be read. Only the image bounds are decoded, so no pixels are loaded.
   */
  private String buildPageHtml(String imagePath, int degree) {

	  String html = null;

	  int timeDelay = 800;
	  // try to get image width & height, based on full path
	  InputStream fis = null;
	  try {
		  fis = new FileInputStream(imagePath);
	  } catch (FileNotFoundException e) {
		  Log.d("SafeSync.UI.ImageBrowser", "getImageSize:" + e);
	  }
	  // If the file cannot be opened, imageWidth and imageHeight keep their previous values, which
	  // are 0 on the first call.
	  if (fis != null) {
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  options.inJustDecodeBounds = true;
		  BitmapFactory.decodeStream(fis, null, options);

		  imageWidth = options.outWidth;
		  imageHeight = options.outHeight;

		  try {
			  fis.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
	  // Width picks the delay: 2400 gives 1000, 1500 gives 800 and 640 gives 400; a failed decode
	  // leaves a width of -1, which also gives 400.
	  if (imageWidth > 2000) {
		  timeDelay = 1000;
	  } else if (imageWidth < 1000) {
		  timeDelay = 400;
	  } else {
		  timeDelay = 800;
	  }

	  try {
		  html = readStream(getAssets().open("ImageLoad.html"), "utf-8");
	  } catch (IOException e1) {
		  e1.printStackTrace();
	  }
	  if (html != null) {
		  // The path is percent-encoded with slashes kept, so characters such as spaces and
		  // apostrophes appear escaped in the page.
		  String imageUrl = "file://" + toFileUrlPath(imagePath);
		  html = html.replace("#image_path#", imageUrl)
		  .replace("#degree#", "" + degree)
		  .replace("#image_width#", "" + imageWidth)
		  .replace("#image_height#", "" + imageHeight)
		  .replace("#loading_image_path#", "file:///sdcard/loading.gif")
		  .replace("#TimeDelay#", "" + timeDelay)
		  ;
	  }
	  return html;
  }

  // percent-encodes a file path for use as a file:// URL inside the page
  private static String toFileUrlPath(String path) {
      if (path == null) {
          return null;
      }
      // Uri.encode leaves apostrophes as they are, so they are replaced separately; for example /a
      // b/it's.jpg becomes /a%20b/it%27s.jpg.
      return Uri.encode(path, "/").replace("'", "%27");
  }

  static void cancelDownload() {
      // Static, so it can be called without an instance, but messageHandler must already be set.
      Message message = messageHandler.obtainMessage();
      message.what = 128;
      messageHandler.sendMessage(message);
  }

  void handleBrowserMessage(Message message) {
      switch (message.what) {
          // On the first progress message there is no bar yet, so showDialog(2) creates the
          // percent dialog and sets progressBar. The same message can then advance it: with arg1
          // 60 and arg2 45 the bar grows by 15 and shows 60%.
          case 5:
              if (progressBar == null) {
                  dismissDialogs();
                  showDialog(2);
              }
              if (message.arg1 > 0 && message.arg2 > 0 && progressBar != null) {
                  progressBar.incrementProgressBy(message.arg1 - message.arg2);
                  showPercent(message.arg1);
              }
              break;
          case 6:
          case 7:
          case 701:
              dismissDialogs();
              break;
          case 108:
              dismissDialogs();
              break;
          case 119: {
              setTitleProgressVisible(false);
              // obj holds the new image's path; the title spinner is hidden and the page is
              // rebuilt with that file's own rotation.
              String path = message.obj.toString();
              loadHtml(buildPageHtml(path, getExifRotation(path)));
              break;
          }
          case 120:
              // Shows the not-on-server dialog, whose OK and cancel both finish the activity.
              showDialog(10);
              break;
          case 1005:
              dismissDialogs();
              showDialog(2);
              break;
          default:
              break;
      }
  }

  // asks for the next (forward) or previous image
  void requestImage(boolean forward) {
      // While loadPending is set, handleBack sends a stop request instead of finishing.
      loadPending = true;
      Message message = messageHandler.obtainMessage();
      message.what = 109;
      if (forward) {
          forwardLoad = true;
          // arg1 is -1 for forward and -2 for backward in the code-109 request.
          message.arg1 = -1;
      } else {
          forwardLoad = false;
          message.arg1 = -2;
      }
      messageHandler.sendMessage(message);
      // Stored in the static progressDialog, which dismissDialogs closes when it is showing.
      progressDialog = new ProgressDialog(this);
      String string = getString(R.string.loading);
      if (string != null) {
          progressDialog.setMessage(string);
          progressDialog.setIndeterminate(true);
          progressDialog.setCancelable(true);
          progressDialog.setCanceledOnTouchOutside(false);
          progressDialog.setOnDismissListener(new LoadingDismissListener(this));
      }
  }

  /**
   * Clears the WebView cache, disk files included, before each load; load exceptions are only
   * logged.
   */
  final void loadHtml(String html) {
      webView.clearCache(true);
      try {
          webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
      } catch (Exception e) {
          Log.e("SafeSync.UI.ImageBrowser", "" + e);
      }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Views always get the event first, but the result reported is the gesture detector's.
    super.dispatchTouchEvent(ev);
    return gestureDetector.onTouchEvent(ev);
  }

  WebView webView;
  private GestureDetector.SimpleOnGestureListener gestureListener = new ImageGestureListener(this);
  GestureDetector gestureDetector = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean initOK = true;

    active = true;
    // The custom title must be requested before setContentView; the title layout is set right
    // after the content view.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    main = new Main();
    webView = new WebView(this);

    if (main == null || webView == null) {
            initOK = false;
    }

    if (initOK) {
        slideInAnimation = new TranslateAnimation(480f, 0f, 0f, 0f);
        slideInAnimation.setDuration (300);
        slideInAnimation.setFillAfter (true);
        slideOutAnimation = new TranslateAnimation(-480f, 0f, 0f, 0f);
        slideOutAnimation.setDuration(300);
        slideOutAnimation.setFillAfter (true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.BLACK);

        // Touches are passed to gestureListener through this detector.
        gestureDetector = new GestureDetector(gestureListener);
        webView.setOnTouchListener(new ImageTouchListener(this));

        webView.setWebViewClient(new ImageWebViewClient(this));
    }

    if (!initOK) {
        finish();
    } else {
        loading = true;

        setContentView(webView);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        Drawable d = getResources().getDrawable(R.drawable.bkcolor);
        getWindow().setBackgroundDrawable(d);
        main.registerHandler(uiHandler);

        // titleProgress is static, so setTitleProgressVisible acts on the latest instance's title
        // bar.
        titleProgress = (ProgressBar) findViewById(R.id.title_progress);
        setTitleProgressVisible(true);

        Intent intent = getIntent();
        // The starting intent must carry a "path" extra, which supplies both the page image and
        // its rotation.
        loadHtml(buildPageHtml(
        		intent.getExtras().getString("path"),
        		getExifRotation(intent.getExtras().getString("path"))));

        initialized = true;
    }
  }

  static ProgressDialog progressDialog;
  /**
   * progressDismissing and alertDismissing are set true by dismissDialogs just before each
   * programmatic dismiss.
   */
  static boolean progressDismissing = false;
  private static AlertDialog percentDialog;
  private View percentView;
  static boolean alertDismissing = false;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

    switch (id) {

        case 2:
    		  percentView = inflater.inflate(R.layout.progress_dialog, null);
    		  progressBar = (ProgressBar) percentView.findViewById(R.id.progressbar);
    		  progressBar.setProgress(0);
    		  progressBar.setMax(100);
    		  percentText = (TextView) percentView.findViewById(R.id.percent);

    		  percentDialog = new AlertDialog.Builder(this)
    		       .setTitle(TextUtil.formatTitle(getString(R.string.app_name)))
    		       .create();
    		  percentDialog.setView(percentView);
    		  percentDialog.setCancelable(true);
    		  percentDialog.setOnDismissListener(new ProgressDismissListener(this));
    		  dialog = percentDialog;
    		  break;

        case 10:
        	  dialog = new AlertDialog.Builder(this)
      		    .setMessage(R.string.file_not_on_server)
      		    .setPositiveButton(R.string.ok, new OnClickListener() {
      		       public void onClick(DialogInterface dialog, int which) {
                        	finish();
      		         }
      		    })
      		    .setOnCancelListener(new OnCancelListener() {
      			    public void onCancel(DialogInterface dialogInterface) {
      			    finish();
      			    }
      		    })
      		    .create();
            break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
        // Runs on every showDialog(2): the title changes to the download-progress text, and the
        // bar and percent restart at 0 of 100.
        case 2:
        	if (percentDialog != null) {
        		percentDialog.setTitle(R.string.download_progress);
        	}
        	if (progressBar != null) {
        		progressBar.setProgress(0);
        		progressBar.setMax(100);
        	}
        	if (percentText != null) {
        		showPercent(0);
        	}
        	break;
    }
  }

  private void showPercent(int percent) {
	String languages = ImageList.getLanguage();
	// When the language string contains "tr" the sign comes first, as %42; otherwise it reads 42%.
	if (languages.contains("tr")) {
        percentText.setText("%" + percent);
	} else {
        percentText.setText(percent + "%");
	}
  }

  public static void setHandler(Handler handler) {
    messageHandler = handler;
  }

  private static ProgressBar titleProgress;

  public static void setTitleProgressVisible(boolean v) {
	if (titleProgress != null)
	titleProgress.setVisibility(v? View.VISIBLE: View.INVISIBLE);
  }

  boolean loadPending = false;

  /**
   * Only dialogs that are showing are touched; each flag is set before its dismiss, and dismiss
   * failures are logged and ignored.
   */
  static void dismissDialogs() {
        if (progressDialog != null && progressDialog.isShowing()) {
          try {
            progressDismissing = true;
            progressDialog.dismiss();
          }
          catch (Exception e) {
                Log.e("SafeSync.UI.ImageBrowser", "dismiss Progress Dlg_1:" + e.toString());
          }
        }
        if (percentDialog != null && percentDialog.isShowing()) {
          try {
              alertDismissing = true;
              percentDialog.dismiss();
          }
          catch (Exception e) {
              Log.e("SafeSync.UI.ImageBrowser", "dismiss Progress Dlg_2:" + e.toString());
          }
        }
  }

  // stops a pending image request, or leaves the viewer when none is pending
  void handleBack() {
      if (loadPending) {
          // Code 110 is sent and loadPending clears, so a second back press finishes the activity.
          Message message = messageHandler.obtainMessage();
          message.what = 110;
          messageHandler.sendMessage(message);
          loadPending = false;
      } else {
          finish();
      }
  }

  @Override
  public void onDestroy() {
    active = false;
    super.onDestroy();
  }

}
