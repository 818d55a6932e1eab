/*
 * Launcher activity that configures the shared-file helper with the application context and a key,
 * then routes the user. When IsLogged reports a remembered login, it opens Main at the server root
 * directory; otherwise it opens Welcome. The alternative path, showEula, shows a bundled HTML
 * agreement in a WebView with accept and refuse buttons. The button choice is stored through
 * SharedFileControl before the screen continues or closes.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.util.SharedFileControl;

public class SafeSync extends Activity{
	public static final String LOG_TAG="SafeSync.UI.SafeSync";
	static final String EULA_URL = "file:///android_asset/eula.html";

	boolean eula_accept = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configured first because IsLogged and both agreement buttons later call the same static
        // helper.
        SharedFileControl.setContext(getApplicationContext());
        SharedFileControl.setKey("2130903055");
               
        // A window feature must be requested before any content view is set, and showEula sets
        // one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
         eula_accept = true;
         if(!eula_accept)
             showEula();
         else
             showWelcome();         
    }

    public static boolean IsLogged() {    	    	
        return SharedFileControl.isRemembered();
    }

    private void showWelcome() 
    {
    	Intent nextActivity;
    	
        // Main's flags are static fields, so they are set here before the intent starts and are in
        // place when Main is created.
        if (IsLogged()) {
        	Main.s_isLoadNormal = true; 
        	Main.s_isLogin = true;
            nextActivity = new Intent(getApplicationContext(), Main.class);
            nextActivity.putExtra(HumyoConstant.DIR, HumyoConstant.SERVER_ROOT_DIR);
        } else {
        	nextActivity = new Intent(getApplicationContext(), Welcome.class);
        }
        startActivity(nextActivity);
        // Finishing removes this launcher from the back stack, so pressing back from the next
        // screen does not return here.
        finish();
    }

    private void showEula() 
    {
        setContentView(R.layout.eula_page);
        
        WebView mWebView = (WebView) findViewById(R.id.webview);
        // A fully transparent colour (alpha zero) lets the layout background show behind the
        // agreement page.
        mWebView.setBackgroundColor(0x00000000);
        mWebView.loadUrl(EULA_URL);
        Button accept = (Button) findViewById(R.id.btn_accept);
        Button refuse = (Button) findViewById(R.id.btn_refuse);
        accept.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Accepting stores true and continues to the same routing as a normal start;
        		// refusing stores false and closes without routing anywhere.
        		SharedFileControl.writeEula(true);
                showWelcome();
              }
        });
        refuse.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		SharedFileControl.writeEula(false);
        		finish();
        	}
        });
        
    }
}
