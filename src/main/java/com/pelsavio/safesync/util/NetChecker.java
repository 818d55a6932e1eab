/*
 * Reports on the device's active network through ConnectivityManager and logs its details on every
 * lookup. Each check fetches fresh info. A null context, a missing connectivity service or no
 * active network all count as unavailable.
 */
package com.pelsavio.safesync.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetChecker {
	private String LOG_TAG = "SafeSync.NetChecker";
	private Context context;

	public NetChecker( Context context_ ){
		context = context_;
	}

	/**
	 * Returns null when the context, the service or an active network is missing; otherwise it
	 * returns the active network's info after logging it.
	 */
	public NetworkInfo getNetworkInfo(){
		NetworkInfo NInfo=null;
		
		if(context == null) return null;
		
		ConnectivityManager csManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( csManager == null ) return null;
		
		NInfo = csManager.getActiveNetworkInfo();
		if(NInfo == null) return null;

	
		Log.i(LOG_TAG, "ExtraInfo = " + NInfo.getExtraInfo()   );
		Log.i(LOG_TAG, "Reason = " + NInfo.getReason()      );
		Log.i(LOG_TAG, "Subtype = " + NInfo.getSubtype()     );
		Log.i(LOG_TAG, "SubtypeName = " + NInfo.getSubtypeName() );
		Log.i(LOG_TAG, "Type = " + NInfo.getType()        );
		Log.i(LOG_TAG, "TypeName = " + NInfo.getTypeName()    );

		return NInfo;
	}
	
	public boolean isAvailable(){	
		NetworkInfo NInfo = getNetworkInfo();
		
		return (NInfo==null ? false : NInfo.isAvailable());
	}
	
	public boolean isHighSpeedNetwork(){
		NetworkInfo NInfo = getNetworkInfo();
		
		// Only a network whose type name is WIFI, in any letter case, counts as high speed; any
		// other type gives false.
		return (NInfo==null ? false : NInfo.getTypeName().equalsIgnoreCase("WIFI") );
	}
}
