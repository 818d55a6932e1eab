/*
 * Logs in with a GET through humyo.login and reports MSG_LOGIN_SUCC with no payload when that call
 * returns normally.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import com.pelsavio.safesync.humyo.HumyoConstant;

import org.apache.http.client.methods.HttpGet;

class LogInTask extends RunTasks {	
	public void runBody() throws Exception {
		humyo.login((HttpGet)request, jobID);	
		handleSuccess(HumyoConstant.MSG_LOGIN_SUCC, null);
	}
	
	/**
	 * RESPONSE_NULL and RESPONSE_EMPTYENTITY become ERR_UNKNOWN; OPERATION_CANCEL sends no message.
	 */
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, HumyoConstant.ERR_UNKNOWN);
	}
	
	public LogInTask(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpGet(url);
		// Lets sendMessage report to any handler, not only DataManager.uihandler.
		checkWithUIHandler = false;
	}
}
