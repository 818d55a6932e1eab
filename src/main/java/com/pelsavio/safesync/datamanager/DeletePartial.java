/*
 * Deletes a remote file only when a HEAD probe shows a partial upload. If DataManager.isPartial
 * says so, runBody replaces the HEAD with a DELETE for the same URL, and it reports success
 * whether or not anything was deleted.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.humyo.FileHeaders;
import com.pelsavio.safesync.humyo.HumyoConstant;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;

class DeletePartial extends RunTasks {
	public void runBody() throws Exception {
		FileHeaders fileheader = humyo.headFile(null, (HttpHead)request, jobID);
		int httpCode = fileheader.getStatusCode();
		boolean isPartial = false;
		
		if (httpCode == 404) {
			throw new ErrorException(HumyoConstant.ERR_Node2DeleteNotFound);
		}
		
		if (httpCode == 200) {
			isPartial = DataManager.isPartial(fileheader);
		}
		
		Log.d(LOG_TAG, "deletePartial " + isPartial);
		
		if (isPartial == true) {
			request = new HttpDelete(jobURL);
			// The map entry must point at the new DELETE so that cancelling and the final abort in
			// run reach the live request.
			requestMap.updateRequest(jobID, request);
			humyo.deleteFile((HttpDelete)request, jobID);
		}
		
		handleSuccess(HumyoConstant.MSG_DELETE_SUCC, null);
	}
	
	/**
	 * Every ErrorException, including the 404 thrown by runBody, ends the task without sending a
	 * message.
	 */
	protected void handleCustomException(ErrorException e) {
		
	}
	
	public DeletePartial(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpHead(url);
	}
}
