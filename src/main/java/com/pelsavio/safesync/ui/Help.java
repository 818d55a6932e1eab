/*
 * Loads a help HTML page from the app's assets into a WebView under a custom title bar, choosing
 * the page by the device locale. onCreate asks getHelpFile for a file name. getHelpFile builds a
 * language-specific name, adding the country for Chinese, and keeps it only if checkExist finds it
 * among the APK's "assets/" entries. Otherwise the English page is used, and the chosen name is
 * appended to the android_asset URL prefix.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.pelsavio.safesync.R;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Help extends Activity{
	private static final String APK_FILE_PREFIX = "assets/";
	private static final String HELP_FILE_EN = "TMSafeSync_Help.html";
	private static final String HELP_FILE_PATH = "file:///android_asset/";
	private static final String HELP_FILE_PRIFIX = "TMSafeSync_Help_";
	private static final String HELP_FILE_SUFFIX = ".html";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires window features to be requested before any content is set, so
        // this line runs before setContentView and the title layout is applied afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
        
        // load asset
        webView.loadUrl(HELP_FILE_PATH+getHelpFile());
    }
    
    //en first, then display the same language as sdk language
    private String getHelpFile()
    {
	    // Locale.getLanguage gives a lowercase code such as "zh"; the toUpperCase comparisons
	    // below make the checks case-insensitive.
	    String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
	    
	    if( language == null || language.toUpperCase().equals("EN") )
	    {
	    	return HELP_FILE_EN;
	    }
	    else
	    {
	    	String file = HELP_FILE_PRIFIX + language + HELP_FILE_SUFFIX;
	    	if(language.toUpperCase().equals("ZH"))
	    	{
	    		String country = getApplicationContext().getResources().getConfiguration().locale.getCountry();
	    		if( country != null )
	    		{
	    			// For example, language "zh" with country "tw" gives
	    			// "TMSafeSync_Help_zh_TW.html".
	    			file = HELP_FILE_PRIFIX + language + "_" + country.toUpperCase() + HELP_FILE_SUFFIX;
	    		}
	    	}
	    	
	    	//check whether exist or not
	    	if(checkExist(getPackageCodePath(), file))	    		
	    	{
	    		return file;
	    	}
	    	
	    	return HELP_FILE_EN;
	    }
    }
    
    /**
     * Scans the entries of the APK zip at apkFilePath for one named "assets/" plus htmlFile. It
     * returns true on the first match, and false when no entry matches, the path is null or
     * opening the zip throws; finally closes the zip on every path.
     */
    private boolean checkExist( String apkFilePath, String htmlFile )
    {
    	if( apkFilePath == null )
    	{
    		return false;
    	}
    	
    	ZipFile ZipFile = null;

		try
		{
			ZipFile = new ZipFile(apkFilePath);

			Enumeration extrator = ZipFile.entries();

			String name = null;
			while (extrator.hasMoreElements())
			{
				final ZipEntry entry = (ZipEntry) extrator.nextElement();
				final String entryName = entry.getName();

				if( !entryName.startsWith( APK_FILE_PREFIX ) )
				{
				    continue;
				}

				// For example, "assets/TMSafeSync_Help_de.html" becomes "TMSafeSync_Help_de.html",
				// so it can be compared with the bare file name.
				name = entryName.substring(APK_FILE_PREFIX.length());

				if( name.equals( htmlFile ) )
				{
					return true;
				}
				
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			try {

				if (ZipFile != null)
				{
					ZipFile.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return false;
    }

}
