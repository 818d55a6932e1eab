/*
 * Holds the status code and the ETag, Last-Modified and Content-Length headers that headFile reads
 * from a HEAD response. Each header is kept as the text received, except the length, which is
 * parsed to a long.
 */
package com.pelsavio.safesync.humyo;

import android.util.Log;

public class FileHeaders {

	private static final String LOG_TAG = "SafeSync.FileHeaders";

	private String Last_Modified = null;
	private String Etag = null;
	private long Content_Length = 0;
	/**
	 * Stays -1 until setStatusCode runs.
	 */
	private int statusCode = -1;

	public FileHeaders() {
		super();
	}

	public void setLast_Modified(String last_Modified) {
		Last_Modified = last_Modified;
	}

	public String getLast_Modified() {
		return Last_Modified;
	}

	public void setEtag(String etag) {
		Etag = etag;
	}

	public String getEtag() {
		return Etag;
	}

	/**
	 * A length that fails to parse is logged and dropped, so the field keeps its earlier value,
	 * which is 0 if it was never set.
	 */
	public void setContent_Length(String content_Length) {
		try {
			Content_Length = Long.parseLong(content_Length);
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, "getFileOnLine: fileLength error:FileLength="
					+ content_Length);
		}

	}

	public long getContent_Length() {
		return Content_Length;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

}
