/*
 * Deletes one remote file with an HTTP DELETE built in the constructor. A normal return from
 * deleteFile is reported as MSG_DELETE_SUCC with no result object, and failures go through
 * filterErrorException.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import com.pelsavio.safesync.humyo.HumyoConstant;

import org.apache.http.client.methods.HttpDelete;

class DeleteFile extends RunTasks {

	public void runBody() throws Exception {
		humyo.deleteFile((HttpDelete)request, jobID);		
		handleSuccess(HumyoConstant.MSG_DELETE_SUCC, null);
	}
	
	/**
	 * RESPONSE_NULL and RESPONSE_EMPTYENTITY become MSG_DELETE_FAIL; OPERATION_CANCEL sends no
	 * message.
	 */
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, HumyoConstant.MSG_DELETE_FAIL);
	}
	
	public DeleteFile(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpDelete(url);	
	}
}
