package com.pelsavio.safesync.ui;

/**
 * This class is mainly used to record version information of this product.
 */
public class VersionInfo {
	public static final String VERSION_NO="1.2.0";
	public static final String BUILD_NO="1053";
	
	public static String getFullVerString(){
		return VERSION_NO + "." + BUILD_NO;
	}
}
