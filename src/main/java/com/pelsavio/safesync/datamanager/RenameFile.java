package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import com.pelsavio.safesync.util.HttpManager;

class RenameFile extends RunTasks {

	public void runBody() throws Exception {
		humyo.moveNode((HttpManager.HttpMove)request, jobID);
		handleSuccess(20, null);
	}
	
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, 21);
	}
	
	/**
	 * scrURI is both the job URL and the move source; dstURI is the target.
	 */
	public RenameFile(String jobID, Handler handler, String scrURI, String dstURI, Object extraObj) {
		super(jobID, handler, scrURI, extraObj);
		request = new HttpManager.HttpMove(scrURI, dstURI);
	}
}
