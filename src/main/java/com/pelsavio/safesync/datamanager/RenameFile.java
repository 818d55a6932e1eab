/*
 * Renames or moves a node by sending the custom MOVE request built from the source and destination
 * URIs. It reports MSG_MOVE_SUCC, or MSG_MOVE_FAIL when the response is null or empty.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.util.HttpManager;

class RenameFile extends RunTasks {

	public void runBody() throws Exception {
		humyo.moveNode((HttpManager.HttpMove)request, jobID);
		handleSuccess(HumyoConstant.MSG_MOVE_SUCC, null);
	}
	
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, HumyoConstant.MSG_MOVE_FAIL);
	}
	
	public RenameFile(String jobID, Handler handler, String scrURI, String dstURI, Object extraObj) {
		super(jobID, handler, scrURI, extraObj);
		request = new HttpManager.HttpMove(scrURI, dstURI);
	}
}
