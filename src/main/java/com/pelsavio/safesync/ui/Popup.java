package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;

/**
 * Welcome pop-up shown over Main at a remembered start. It tells Main MSG_POPUP_SHOW when shown and
 * MSG_POPUP_GONE when it goes away, by itself after a short while or on Back.
 */
public class Popup extends Activity {
	private static final long SHOW_TIME = 1500;
	private static Handler uihandler = null;
	private final Handler handler = new Handler();
	private final Runnable close = new Runnable() {
		public void run() {
			finish();
		}
	};

	public static void setUIhandler(Handler handler) {
		uihandler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);
		notifyMain(HumyoConstant.MSG_POPUP_SHOW);
		handler.postDelayed(close, SHOW_TIME);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(close);
		notifyMain(HumyoConstant.MSG_POPUP_GONE);
		super.onDestroy();
	}

	private void notifyMain(int what) {
		if (uihandler != null) {
			uihandler.sendEmptyMessage(what);
		}
	}
}
