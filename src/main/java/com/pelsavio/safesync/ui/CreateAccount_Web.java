/*
 * Shows a remote page in a WebView with JavaScript, a script interface and a custom client.
 * onCreate builds the page URL from the device GUID, the converted locale, the URL-encoded device
 * model and parameter names and values taken from string resources. A load timer and a cancelable
 * progress dialog run while the page loads. Cancelling the dialog stops the timer and finishes the
 * activity, and onDestroy also cancels the timer.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.common.Constants;
import com.pelsavio.safesync.util.GuidUtil;
import com.pelsavio.safesync.util.LocaleUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateAccount_Web extends Activity {
	ProgressDialog loadingDialog;
	private CountDownTimer timer = null;

	/**
	 * Any exception is swallowed, so this can run even when no timer was created, as when onCreate
	 * finished early without a GUID.
	 */
	final void cancelTimer() {
		try {
			timer.cancel();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Only a showing dialog is dismissed, and the field is cleared only after a successful
	 * dismiss; errors are ignored.
	 */
	void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
				loadingDialog = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_account_web);
		String guid = GuidUtil.getGuid(getApplicationContext());
		// Without a GUID the activity closes before any view setup or timer start.
		if (guid == null) {
			Log.e("CreateAccount_Web", "can not get guid");
			finish();
		} else {
			String locale = LocaleUtil.convert(getResources().getConfiguration().locale.toString());
			String model = Build.MODEL;
			WebView view = (WebView) findViewById(R.id.browser);
			view.getSettings().setJavaScriptEnabled(true);

			// Page scripts reach the interface under the name CallbackObj, which needs the
			// JavaScript enabled just above.
			view.addJavascriptInterface(new AccountJsInterface(this), "CallbackObj");
			view.setWebViewClient(new AccountWebViewClient(this));

			Log.d("CreateAccount_Web", "model:" + model);
			// If encoding fails, the raw model string goes into the URL unchanged.
			try {
				model = URLEncoder.encode(model, "utf-8");
				Log.d("CreateAccount_Web", "encode model:" + model);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			timer = new AccountLoadTimer(this);
			timer.start();
			
			// Parameter names come from string resources and are concatenated directly with their
			// values; only the model was URL-encoded.
			String url = Constants.webBaseUrl + "/TERRA/MOSA?" +
					getString(R.string.url_parameter_SN) + getString(R.string.url_parameter_SN_value) +
					getString(R.string.url_parameter_PID) + getString(R.string.url_parameter_PID_value) +
					getString(R.string.url_parameter_LOCALE) + locale +
					getString(R.string.url_parameter_VID) + getString(R.string.url_parameter_VID_value) +
					getString(R.string.url_parameter_UID) + guid +
					getString(R.string.url_parameter_MODEL) + model +
					getString(R.string.url_parameter_APPVER) + "1.6.0.1079";
			Log.d("CreateAccount_Web", "url:" + url);
			view.loadUrl(url);

			loadingDialog = new ProgressDialog(CreateAccount_Web.this);
			loadingDialog.setMessage(getResources().getString(R.string.loading));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);

			// Back can still cancel the dialog, but a touch outside it cannot.
			loadingDialog.setCanceledOnTouchOutside(false);
			
            // Cancelling leaves the page: the timer stops and the activity finishes.
            loadingDialog.setOnCancelListener(new OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface dialogInterface) {
            		// cancel and back to the previous activity
            		try
                    {
            			loadingDialog.cancel();
                    }catch (Exception e)
                    {
                    }
            		cancelTimer();
            		finish();    		
            	}            	
            });
            
			// A failure to show the dialog is ignored so setup still completes.
			try
			{
	            loadingDialog.show();
			}
			catch (Exception e)	{}
			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}
}
