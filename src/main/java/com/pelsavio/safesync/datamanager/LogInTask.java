package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

class LogInTask extends RunTasks {	
	public void runBody() throws Exception {
		humyo.login((HttpGet)request, jobID);	
		handleSuccess(1, null);
	}
	
	/**
	 * Errno 53 and 54 become 10032; errno 52 sends no message.
	 */
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, 10032);
	}
	
	public LogInTask(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpGet(url);
		// Reports to any handler, not only the UI handler.
		checkWithUIHandler = false;
	}
}
