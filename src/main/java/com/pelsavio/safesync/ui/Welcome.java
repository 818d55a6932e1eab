/*
 * Start screen with a sign-in button leading to Login and a create-account button leading to
 * CreateAccount; either tap finishes this screen. The create-account button is hidden when the
 * default locale is Japanese in Japan. That check runs when the layout is built and again on every
 * resume. The static s_welcome_shown is true from creation until destruction.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.safesync.R;

import java.util.Locale;

public class Welcome extends Activity {
	Button btn_signin;
	Button btn_createAccount;
	public static boolean s_welcome_shown = false;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        widgetInflate();        
        s_welcome_shown=true;
    }

    private void widgetInflate()
    {                
		setContentView(R.layout.welcome);
		
		btn_signin = (Button) findViewById(R.id.enter);
		btn_createAccount = (Button) findViewById(R.id.create_newer);
		
		btn_signin.setOnClickListener(listener);
		btn_createAccount.setOnClickListener(listener);         

		checkLocale();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView replaces the old views, so rebuilding re-finds the buttons, re-attaches
		// the listener and reapplies the locale check.
		widgetInflate();
	}

    @Override
    protected void onDestroy() {
        s_welcome_shown=false;
        super.onDestroy();
    }
    
    private void checkLocale()
    {
        // Builds a tag such as ja-JP and compares it ignoring case. Only that exact pair hides the
        // button; ja with another or an empty country keeps it visible.
        String loc = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();        
        btn_createAccount.setVisibility(loc.equalsIgnoreCase("ja-JP")?View.GONE:View.VISIBLE);
    }
    
    @Override
    public void onResume()
    {    	
    	super.onResume();
		checkLocale();
    }

    View.OnClickListener listener=new View.OnClickListener() {
        public void onClick(View v) {
            Intent nextActivity = null;
             
            switch(v.getId())
            {
            	case R.id.enter:
            		// Sets Login's static flag before its intent is started.
            		Login.s_login = true; 
                	nextActivity = new Intent(getApplicationContext(), Login.class);
            		break;                            
            	case R.id.create_newer:
            		nextActivity = new Intent(getApplicationContext(), CreateAccount.class);
            		break;
            }

            // finish runs even for an unmatched id, closing the screen without starting anything.
            if (nextActivity!=null) startActivity(nextActivity);
            finish();
        }
    };
}
