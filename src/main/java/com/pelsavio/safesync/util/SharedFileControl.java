/*
 * A static wrapper around one private SharedPreferences file. It holds the EULA flag, a cookie
 * string and its flag, cache size, picture quality, home name, remember-me flag, and the login
 * account and password. setContext must run before any other method, since they all read
 * mSharedPreferences. The account and password go through Encryption with the current Key, so the
 * same key must be in place when they are written and when they are read. Every setter commits at
 * once.
 */
package com.pelsavio.safesync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedFileControl {
	/**
	 * Name of the preferences file; changing it would leave every saved value behind in the old
	 * file.
	 */
	public static final String	SHARE_PREFERENCE		= "share_preference";
	
	
	public static final String 	EulaAcceptKey			= "EulaAccept";
	public static final String	CacheSize				= "CacheSize";
	public static final String	HomeName				= "HomeName";
	public static final String	Account					= "Account";
	public static final String	Password				= "Password";
	public static final String	PictureQuality			= "PictureQuality";
	public static final String  RememberMe              = "RememberMe";
	
	public static final String  HASCOOKIES	= "hascookies";
	public static final String  COOKIES		= "cookies";
	
	private static final int	Default_Cache_Size		= 100;
	
	
	private static Context		s_Context		  		= null;
	/**
	 * Key passed to Encryption for the account and password; setKey replaces it for all later
	 * calls.
	 */
	private static String Key = "<ENCRYPTION_KEY>"; 
	private static SharedPreferences mSharedPreferences = null;
	
	/**
	 * Opens the file in MODE_PRIVATE; calling this again with another context reopens the same
	 * file.
	 */
	public static void setContext(Context c){
		s_Context = c;
		
		mSharedPreferences = s_Context.getSharedPreferences(SHARE_PREFERENCE, Context.MODE_PRIVATE);
	}
	
	public static void setKey(String key)
	{
		Key = key;
	}
	
	private SharedFileControl(){
	}
	
	/**
	 * Turns a stored empty string, or a missing entry, into null, so callers test only one case.
	 */
	public static String getCookiesFromFile()
	{
		String cookies = mSharedPreferences.getString(COOKIES,"");
		if (!cookies.equalsIgnoreCase(""))
		{
			return cookies;
		}
		else 
		{
			return null;
		}
	}
	
	/**
	 * commit writes synchronously and returns after the value is saved.
	 */
	public static void changeCookies(String newCookies)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putString(COOKIES, newCookies);
		editor.commit();
	}
	
	public static boolean isEulaAccepted()
	{
		return mSharedPreferences.getBoolean(EulaAcceptKey, false);
		
	}
	
	public static void writeEula(boolean inputBoolean)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(EulaAcceptKey, inputBoolean);
		editor.commit();
	}
	
	/**
	 * HASCOOKIES is a separate flag kept by setCookiesStatusInFile; it is not derived from whether
	 * COOKIES holds anything.
	 */
	public static boolean isCookiesInFile()
	{
		return mSharedPreferences.getBoolean(HASCOOKIES, false);
		
	}
	
	public static void setCookiesStatusInFile(boolean inputBoolean)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(HASCOOKIES, inputBoolean);
		editor.commit();
	}
	
	/**
	 * Defaults to 100 when never set.
	 */
	public static int getCacheSize()
	{
		int cacheSize = mSharedPreferences.getInt(CacheSize, Default_Cache_Size);
		return  cacheSize;
	}
	
	/**
	 * Defaults to 1 when never set.
	 */
	public static int getPictureQuality()
	{
		
		int pictureQuality = mSharedPreferences.getInt(PictureQuality, 1);
		return  pictureQuality;
	}
	
	public static void setCacheSize(int value)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putInt(CacheSize, value);
		editor.commit();
	}
	
	public static void setPictureQulity(int value)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putInt(PictureQuality, value);
		editor.commit();
	}
	
	/**
	 * Null until setHomeName has been called.
	 */
	public static String getHomeName()
	{
		return  mSharedPreferences.getString(HomeName, null);
	}
	
	public static void setHomeName(String home)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putString(HomeName,home);
		editor.commit();
	}
	
	/**
	 * When no account was stored, null is what goes to decrypt.
	 */
	public static String getAccount()
	{
		String sName = mSharedPreferences.getString(Account, null);
		
		return  Encryption.decrypt(Key, sName);
	}
	
	/**
	 * Only the encrypted form is saved, so getAccount needs the same Key to read it back.
	 */
	public static void setAccount(String name)
	{
		String sName = Encryption.encrypt(Key, name);
		
		Editor editor = mSharedPreferences.edit();
		editor.putString(Account,sName);
		editor.commit();
	}
	
	public static String getPassword()
	{
		String sPassword = mSharedPreferences.getString(Password, null);
		
		return Encryption.decrypt(Key, sPassword);
	}
	
	/**
	 * As with the account, the stored value is the encrypted form under the current Key.
	 */
	public static void setPassword(String password)
	{
		String sPassword = Encryption.encrypt(Key, password);
		Editor editor = mSharedPreferences.edit();
		editor.putString(Password, sPassword);
		editor.commit();
	}
	
	/**
	 * Defaults to false when never written.
	 */
	public static boolean isRemembered()
	{
		return mSharedPreferences.getBoolean(RememberMe, false);
		
	}
	
	public static void writeRemembered(boolean inputBoolean)
	{
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(RememberMe, inputBoolean);
		editor.commit();
	}

}
