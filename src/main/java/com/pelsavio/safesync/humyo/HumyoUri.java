/*
 * Static string helpers that unescape HTML entities, add a page query, join a folder URI with a
 * child URI and look up a MIME type from an extension.
 */
package com.pelsavio.safesync.humyo;

import android.webkit.MimeTypeMap;

public class HumyoUri {
	public static String htmlUnescape(String in) {
		// &amp; is replaced last so that an escaped entity such as &amp;lt; ends up as the text
		// &lt; instead of becoming <.
		return in.replace("&gt;", ">")
				.replace("&lt;", "<").replace("&#39;", "\'")
				.replaceAll("&quot;", "\"").replace("&amp;", "&");
	}

	public static String combineDirAndPage(String dir, int page) {
		return dir + "?page=" + page;
	}

	public static String composeRelativeFolderUrl(HumyoFile hfile,
			String hnodeUri) {
		StringBuilder builder = new StringBuilder();
		builder.append(hfile.getURI());
		builder.append(hnodeUri);
		if (!builder.toString().endsWith("/")) {
			builder.append("/");
		}
		return builder.toString();
	}
	
	public static String getExtension(final String path) {
		int dot = path.lastIndexOf('.');
		// Having no dot, or only a dot at index 0, gives "", so .hidden has no extension;
		// photo.JPG gives .JPG, which getMimeTypeFromUri turns into jpg before the lookup.
		return (dot > 0) ? path.substring(dot) : "";
	}
	
	public static String getMimeTypeFromUri(String path) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path).replace(".", "").toLowerCase());
	}
}
