/*
 * Collects sign-up details, checks them locally, asks the user to accept the license, and then
 * hands a HumyoAccount to DataManager to create the account. initData registers handler with
 * DataManager and loads the country list before widgetInflate binds the views and fills the
 * location spinner. Pressing OK runs the checks and shows the license dialog; accepting it starts
 * createUser and shows a cancelable progress dialog. Result messages arrive in doSomeThings, which
 * on success stores the credentials and opens Main after a short delay, and otherwise shows an
 * error toast. onDestroy unregisters the handler.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.datamanager.DataManager;
import com.pelsavio.safesync.datamanager.TaskResult;
import com.pelsavio.safesync.humyo.HumyoAccount;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.util.CountryXmlReader;
import com.pelsavio.safesync.util.HttpManager;
import com.pelsavio.safesync.util.SharedFileControl;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccount extends Activity {

    public static final String LOG_TAG = "SafeSync.UI.CreateAccount";
    public static final int DLG_EULA_ACCEPT = 1;
    EditText edt_Email;
    EditText edt_Password1;
    EditText edt_Password2;
    EditText edt_Name1;
    EditText edt_Name2;
    Spinner sp_Location;
    CheckBox cb_Subscribe;
    Button btn_OK;
    Button btn_Cancel;
    TextView tx_Eula;
    TextView tx_SB;

    View mEulaView;
    CountryXmlReader mXR;
    /**
     * These fields hold a snapshot of the form taken when OK is pressed; the license accept
     * handler reads them later, so they must be set before the dialog is shown.
     */
    String mail;
    String password1;
    String password2;
    String name1;
    String name2;
    String countryID;

    ProgressDialog mPDialog;
    private DataManager dm = DataManager.getInstance();

    /**
     * The credentials of the account being created are copied at acceptance and saved only once
     * creation succeeds.
     */
    private String mAccount;
    private String mPassword;

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ok:
                mail = edt_Email.getText().toString();
                password1 = edt_Password1.getText().toString();
                password2 = edt_Password2.getText().toString();
                name1 = edt_Name1.getText().toString();
                name2 = edt_Name2.getText().toString();
                // The spinner shows country names, and the reader maps the selected name back to
                // the ID passed into HumyoAccount.
                countryID = mXR.getCountryID(sp_Location.getSelectedItem()
                        .toString());

                Log.d(LOG_TAG, "country ID:" + countryID);

                // Every field must be non-empty; one short hint covers all of them, and the format
                // checks are skipped.
                if (mail == null || mail.length() <= 0 || password1 == null
                        || password1.length() <= 0 || password2 == null
                        || password2.length() <= 0 || name1 == null
                        || name1.length() <= 0 || name2 == null
                        || name2.length() <= 0) {

                    showHint(R.string.all_info_needed, Toast.LENGTH_SHORT);
                    break;
                }

                if (!isAllFieldsValid(mail, password1, password2, name1, name2)) {
                    break;
                }

                // No account is created here; creation starts only from this dialog's accept
                // button.
                showDialog(DLG_EULA_ACCEPT);

                break;
            case R.id.cancel:
                // When the welcome screen has not been shown, cancel opens it and closes this
                // screen; otherwise cancel only closes this screen.
                if (!Welcome.s_welcome_shown) {
                    startWelcome();
                } else {
                    finish();
                }

                break;
            default:
                break;
            }

        }
    };

    /**
     * Receives create-user results once initData registers it with DataManager, and passes each
     * message to doSomeThings on the thread that created the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            doSomeThings((Message) msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // must be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.create_account);
        getWindow()
                .setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        // Without a country list the form cannot be filled, so the screen closes before any view
        // is bound.
        if (!initData()) {
            Log.e(LOG_TAG, "init data failed");
            finish();
        } else {
            widgetInflate();
        }
    }

    /**
     * Returns false when the country reader cannot be obtained or its XML yields no entries.
     */
    private boolean initData() {
        dm.setContext(getApplicationContext());
        dm.setCreateUserUIHandler(handler);

        // read xml to get country info
        mXR = CountryXmlReader.getInstance(getApplicationContext());
        if (null == mXR) {
            return false;
        }
        if (CountryXmlReader.XMLReader().size() <= 0) {
            return false;
        }

        return true;
    }

    private void widgetInflate() {
        edt_Email = (EditText) findViewById(R.id.username);
        edt_Password1 = (EditText) findViewById(R.id.password);
        edt_Password2 = (EditText) findViewById(R.id.confirm_password);
        edt_Name1 = (EditText) findViewById(R.id.first_name);
        edt_Name2 = (EditText) findViewById(R.id.last_name);
        btn_OK = (Button) findViewById(R.id.ok);
        btn_Cancel = (Button) findViewById(R.id.cancel);
        sp_Location = (Spinner) findViewById(R.id.location);
        cb_Subscribe = (CheckBox) findViewById(R.id.subscribe);
        tx_SB = (TextView) findViewById(R.id.sb_link);

        tx_SB.setMovementMethod(LinkMovementMethod.getInstance());

        // The spinner lists CountryXmlReader.s_Country in order, and getCountryID later converts
        // the chosen entry back to an ID.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, CountryXmlReader.s_Country);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_Location.setAdapter(adapter);

        btn_OK.setOnClickListener(listener);
        btn_Cancel.setOnClickListener(listener);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        Dialog dlg = null;
        switch (id) {
        case DLG_EULA_ACCEPT:
            mEulaView = factory.inflate(R.layout.eula_dialog, null);
            tx_Eula = (TextView) mEulaView.findViewById(R.id.eula_link);
            tx_Eula.setMovementMethod(LinkMovementMethod.getInstance());
            dlg = new AlertDialog.Builder(CreateAccount.this).setTitle(
                    R.string.license_agreement).setView(mEulaView)
                    .setPositiveButton(R.string.accept,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    String mSubscribe = null;

                                    // The subscribe checkbox is read at acceptance time and sent
                                    // as "Y" or "N".
                                    if (cb_Subscribe.isChecked()) {
                                        mSubscribe = "Y";
                                    } else {
                                        mSubscribe = "N";
                                    }

                                    // Language and country are joined by a hyphen, so en and US
                                    // give "en-US", and an empty country gives "en-".
                                    String locale = Locale.getDefault()
                                            .getLanguage()
                                            + "-"
                                            + Locale.getDefault().getCountry();
                                    Log.d(LOG_TAG, "locale:" + locale);
                                    mAccount = mail;
                                    mPassword = password1;
                                    HumyoAccount account = new HumyoAccount(
                                            mail, password1, name1, name2,
                                            countryID, locale, mSubscribe);
                                    // The outcome is handled in doSomeThings from messages on
                                    // handler, so nothing is read back from this call.
                                    dm.createUser(account);

                                    showProgressDlg();

                                }
                            }).setNegativeButton(R.string.decline,
                            new DialogInterface.OnClickListener() {
                                // Declining only closes the dialog, and the form keeps its values.
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).create();
        }
        return dlg;
    }

    @Override
    public void onDestroy() {
        // Unregistering stops DataManager from posting results to a destroyed screen.
        dm.setCreateUserUIHandler(null);
        super.onDestroy();
    }

    private void doSomeThings(Message msg) {
        Log.d(LOG_TAG, "receive msg:" + msg.what);
        // A value of -1 means no toast. Each error case below sets a string resource ID, and the
        // hint is shown once after the switch.
        int msgID = -1;
        switch (msg.what) {

        case HumyoConstant.MSG_CREATE_USER_SUCC: {
            // writeInfo runs first, so the remembered account and password are stored before Main
            // is opened.
            writeInfo();
            dismissProgressDlg();
            Toast
                    .makeText(
                            getApplicationContext(),
                            getString(R.string.account_createed_sucessful)
                                    + ((TaskResult) msg.obj).getSuccessResult(),
                            Toast.LENGTH_LONG).show();
            // Main is opened 1000 ms later through the same handler, after the success toast is
            // shown.
            handler.postDelayed(new Runnable() {
                public void run() {
                    startMain();
                }
            }, 1000);
            break;
        }

        case HumyoConstant.MSG_CREATE_USER_USER_EXISTED: {
            dismissProgressDlg();
            msgID = R.string.account_exist;
            break;
        }

        case HumyoConstant.MSG_CREATE_USER_FAILED: {
            dismissProgressDlg();
            msgID = R.string.account_createed_failed;
            break;
        }

        // Unknown errors, JSON parse errors and an unreachable network all share the generic
        // network error text.
        case HumyoConstant.ERR_UnknowException:
        case HumyoConstant.ERR_ParseJsonException:
        case HumyoConstant.ERR_Network_unreachable: {
            dismissProgressDlg();
            msgID = R.string.net_error;
            break;
        }

        case HumyoConstant.ERR_NetworkIOException: {
            msgID = R.string.net_error;
            dismissProgressDlg();
            break;
        }

        case HumyoConstant.ERR_UnknownHost: {
            dismissProgressDlg();
            msgID = R.string.err_server_not_accessible;
            break;
        }

        case HumyoConstant.MSG_LOGIN_FAIL_SERVICE_UNAVAILABLE: {
            dismissProgressDlg();
            msgID = R.string.server_unavailable;
            break;
        }
        default:
            break;
        }

        if (msgID > 0) {
            showHint(msgID, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears stored HTTP cookies, then saves the new account and password as the remembered login.
     */
    private void writeInfo() {

        HttpManager.clearCookieStore();
        SharedFileControl.writeRemembered(true);
        SharedFileControl.setAccount(mAccount);
        SharedFileControl.setPassword(mPassword);
    }

    private void startMain() {

        // Main reads these static flags, so they are set before the intent is sent; DIR points it
        // at the server root folder.
        Main.s_isLoadNormal = true;
        Main.s_isLogin = false;
        Intent intent = new Intent(getApplicationContext(), Main.class);
        intent.putExtra(HumyoConstant.DIR, HumyoConstant.SERVER_ROOT_DIR);
        startActivity(intent);
        finish();
    }

    private void startWelcome() {
        Intent intent = new Intent(getApplicationContext(), Welcome.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the welcome screen only when it has not been shown yet. The event still goes
        // to the superclass, which closes this screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !Welcome.s_welcome_shown) {
            startWelcome();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showProgressDlg() {
        // A new dialog is made on each call; cancelling it asks DataManager to cancel the pending
        // creation.
        mPDialog = new ProgressDialog(this);
        mPDialog.setMessage(getString(R.string.loading));
        mPDialog.setIndeterminate(true);
        mPDialog.setCancelable(true);
        mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dm.cancelCreateUser();
            }

        });
        // Exceptions from show are ignored, and the creation request already started keeps
        // running.
        try {
            mPDialog.show();
        } catch (Exception e) {
            // ignore
        }
    }

    private void dismissProgressDlg() {
        // Only a visible dialog is dismissed, and the field is cleared after a successful dismiss.
        if (mPDialog != null && mPDialog.isShowing()) {
            try {
                mPDialog.dismiss();
                mPDialog = null;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void showHint(int msg, int durationtime) {
        Toast.makeText(getApplicationContext(), getString(msg), durationtime)
                .show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.login_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.menu_help:
            intent = new Intent(getApplicationContext(), Help.class);
            startActivity(intent);
            break;
        case R.id.menu_about:
            intent = new Intent(getApplicationContext(), About.class);
            startActivity(intent);
            break;
        default:
            break;
        }
        // Every item is reported as handled, including unknown ones.
        return true;
    }

    private void resetPassword() {
        edt_Password1.setText("");
        edt_Password2.setText("");
        edt_Password1.requestFocus();
    }

    public static boolean isEmail(String strEmail) {
        String strPattern = "^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    public static boolean isPassword(String strPasswrod) {
        // Accepts 8 to 50 characters drawn only from letters, digits and the listed symbols.
        // "abc12345" passes, "abc1234" is too short, and a space or any unlisted symbol fails.
        String strPattern = "^[a-zA-Z0-9~!#\\^*_\\-=\\[\\]{}:,./?]{8,50}$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strPasswrod);
        return m.matches();
    }

    /**
     * True when no character of the name is in the excluded class (slashes, colon, asterisk,
     * question mark, angle brackets, pipe, ampersand and the others listed). An empty string also
     * matches, but onClick rejects empty names before this runs.
     */
    public static boolean isName(String strName) {
        String strPattern = "^[^\\/\\\\:\\*\\?\ufffd\ufffd<>\\|&]*$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strName);
        return m.matches();
    }

    /**
     * The checks run in this order and stop at the first failure, so only one hint is shown; a
     * password mismatch also clears both password fields and focuses the first.
     */
    private boolean isAllFieldsValid(String mail, String password1,
            String password2, String name1, String name2) {
        if (!isEmail(mail)) {
            showHint(R.string.account_invalid, Toast.LENGTH_LONG);
            return false;
        } else if (!isPassword(password1)) {
            showHint(R.string.password_invalid, Toast.LENGTH_LONG);
            return false;
        } else if (!password1.equals(password2)) {
            showHint(R.string.password_not_same, Toast.LENGTH_SHORT);
            resetPassword();
            return false;
        } else if (!isName(name1)) {
            showHint(R.string.first_name_is_invalid, Toast.LENGTH_LONG);
            return false;
        } else if (!isName(name2)) {
            showHint(R.string.last_name_is_invalid, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }
}
