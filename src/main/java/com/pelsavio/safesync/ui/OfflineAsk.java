/*
 * Shows an offline prompt when NetChecker reports no network and closes at once otherwise. Its OK
 * button sends MSG_OFFLINE_SET to the static handler set through setUIhandler and then finishes,
 * so that handler must be set before OK is pressed. Its own handler, given to a new Main through
 * setOfflineHandle, finishes the prompt on MSG_EXIT, and s_shown is true from onCreate until
 * onDestroy.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.util.NetChecker;

public class OfflineAsk extends Activity {
	public static final int MSG_EXIT = 257;
	public static boolean s_shown = false;
	Button btn_Ok;
	MainInterface mainInterface;

	/**
	 * Static, so one handler serves every prompt instance; it is null until setUIhandler is
	 * called.
	 */
	private static Handler uihandler = null;
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Message msg = uihandler.obtainMessage();
            // LocalFileList's handler treats MSG_OFFLINE_SET as close.
            msg.what = HumyoConstant.MSG_OFFLINE_SET;
            uihandler.sendMessage(msg);
            finish();
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_EXIT:
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_shown = true;

		NetChecker mNetCh = new NetChecker(getApplicationContext());
		if (mNetCh != null && mNetCh.isAvailable()) {
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_ask);

		btn_Ok = (Button) findViewById(R.id.ok);
		btn_Ok.setOnClickListener(listener);
		
		mainInterface = new Main();
		if (mainInterface == null) {
			finish();
			return;
		}
		
		mainInterface.setOfflineHandle(handler);
	}

	@Override
	public void onDestroy() {
		s_shown = false;
		super.onDestroy();
	}

	public static void setUIhandler(Handler handler) {
        uihandler = handler;
    }
}
