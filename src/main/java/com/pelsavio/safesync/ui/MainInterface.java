/*
 * Handler setters for several screens, plus a thumbnail list fetch starting at a given index.
 */
package com.pelsavio.safesync.ui;

import android.os.Handler;

import java.util.ArrayList;

interface MainInterface
{  
	public void setImageHandle(Handler h);
	public void setLocalFileHandle(Handler h);
	public void setWVHandle(Handler h);
	public void setOfflineHandle(Handler h);
	public ArrayList<ImageAndText> getThumbnail(int start);
}
