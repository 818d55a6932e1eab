/*
 * Collects an email and password, starts an asynchronous login through Main.dm and reacts to the
 * reply message. onCreate registers this activity's handler with Main.dm and clears stored user
 * info; onDestroy sets the handler back to null. OK validates the fields, calls login and shows a
 * cancelable progress dialog whose cancel calls cancelLogin; the handler passes each reply to
 * doSomeThings, which on success saves the credentials and remember flag and opens Main. Cancel
 * and back go to Welcome when it has not been shown yet.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.util.SharedFileControl;

public class Login extends Activity {
	public static final String LOG_TAG = "SafeSync.UI.Login";
	public static boolean s_login = true;

	private String name, password;
	private boolean isRemember;

	Button btn_OK, btn_Cancel;
	CheckBox cb_Remember;
	EditText edt_UserName, edt_Password;
	private ProgressDialog mPDialog;

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				name = edt_UserName.getText().toString();
				password = edt_Password.getText().toString();
				// Both fields must be non-empty; otherwise a short toast names the empty one,
				// email checked first, and no login call is made.
				if (name != null && name.length() > 0 && password != null
						&& password.length() > 0) {
					// The remember flag is captured at submit time and written out by writeInfo
					// only after a successful login.
					isRemember = cb_Remember.isChecked();
					Main.dm.login(name, password);
					showProgressDlg();
				} else {
					if (name == null || name.length() < 1) {
						showHint(R.string.email_is_empty,Toast.LENGTH_SHORT);
					} else if (password == null || password.length() < 1) {
						showHint(R.string.password_is_empty, Toast.LENGTH_SHORT);
					}
				}
				break;

			case R.id.cancel:
				// Cancel opens the Welcome screen if it has not been shown yet, otherwise it just
				// closes this screen.
				if (!Welcome.s_welcome_shown) {
					startWelcome();
				} else {
					finish();
				}
				break;
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doSomeThings(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		widgetInflate();
		// The handler is registered before any login can start, since replies are delivered to it.
		Main.dm.setLoginUIHandler(handler);
		Main.clearUserInfo();
	}

	private void widgetInflate() {
		edt_UserName = (EditText) findViewById(R.id.username);
		edt_Password = (EditText) findViewById(R.id.password);
		btn_OK = (Button) findViewById(R.id.ok);
		btn_Cancel = (Button) findViewById(R.id.cancel);
		btn_OK.setOnClickListener(listener);
		btn_Cancel.setOnClickListener(listener);
		cb_Remember = (CheckBox) findViewById(R.id.rememberme);
	}

	@Override
	public void onDestroy() {
		Main.dm.setLoginUIHandler(null);
		super.onDestroy();
	}

	/**
	 * Persists the remember flag together with the account and password entered at submit time.
	 */
	private void writeInfo() {
		SharedFileControl.writeRemembered(isRemember);

		SharedFileControl.setAccount(name);
		SharedFileControl.setPassword(password);
	}

	/**
	 * MSG_LOGIN_SUCC stores credentials and opens Main. Known error codes map to a toast, and
	 * MSG_ACCOUNT_NOT_YET_ACTIVATED shows a dialog. The progress dialog is dismissed for every code,
	 * including unknown ones.
	 */
	private void doSomeThings(Message msg) {
		Log.d(LOG_TAG, "receive msg:" + msg.what);
		// -1 means no toast; it stays -1 for success, the not-activated dialog and unlisted codes,
		// since only values above zero are shown.
		int msgID = -1;
		switch (msg.what) {
		case HumyoConstant.MSG_LOGIN_SUCC:
			writeInfo();
			startMain(HumyoConstant.SERVER_ROOT_DIR);
			break;
		case HumyoConstant.ERR_UnknowException:
		case HumyoConstant.ERR_NetworkIOException:
		case HumyoConstant.ERR_Network_unreachable:
			msgID = R.string.net_error;
			break;

		case HumyoConstant.MSG_LOGIN_FAIL_INVALID_USER_OR_PASSWORD:
			msgID = R.string.invalid_account_or_password;
			break;

		case HumyoConstant.ERR_AccountExpired:
			msgID = R.string.account_expired;
			break;
		case HumyoConstant.MSG_LOGIN_FAIL_SERVICE_UNAVAILABLE:
			msgID = R.string.server_unavailable;
			break;
		case HumyoConstant.MSG_ACCOUNT_NOT_YET_ACTIVATED: // not activated
			showAlertDlg();
			break;
		case HumyoConstant.ERR_UnknownHost:
			msgID = R.string.err_server_not_accessible;
			break;
		default:
			break;
		}
		dismissProgressDlg();

		if (msgID > 0) {
			showHint(msgID, Toast.LENGTH_LONG);
		}
	}

	private void showAlertDlg() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.account_not_activated)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private void startMain(String dir) {
		Main.s_isLoadNormal = true;
		Main.s_isLogin = false;
		Intent i = new Intent(getApplicationContext(), Main.class);
		// FLAG_ACTIVITY_NEW_TASK goes with starting from the application context rather than from
		// this activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(HumyoConstant.DIR, dir);
		startActivity(i);
		finish();
	}

	private void startWelcome() {
		Intent intent = new Intent(getApplicationContext(), Welcome.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens Welcome if it was never shown, but the key is still passed on, so the default
		// handling closes this screen as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!Welcome.s_welcome_shown) {
				startWelcome();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showProgressDlg() {
		mPDialog = new ProgressDialog(this);
		mPDialog.setMessage(getString(R.string.loading));
		mPDialog.setIndeterminate(true);
		// Cancelable so the user can abort a login: cancelling the dialog calls cancelLogin on
		// Main.dm.
		mPDialog.setCancelable(true);
		mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Main.dm.cancelLogin();
			}
		});
		mPDialog.show();
	}

	private void dismissProgressDlg() {
		// Exceptions from dismiss are ignored; mPDialog is cleared only when dismiss succeeds.
		if (null != mPDialog && mPDialog.isShowing()) {
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e) {
			}
		}
	}

	private void showHint(int msg, int durationtime) {
		Toast.makeText(getApplicationContext(), getString(msg), durationtime)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_about:
			intent = new Intent(getApplicationContext(), About.class);
			startActivity(intent);
			break;
		case R.id.menu_help:
			intent = new Intent(getApplicationContext(), Help.class);
			startActivity(intent);
			break;
		}
		// Returns true for every item, including ones without a case, marking the menu event
		// handled.
		return true;
	}
}
