/*
 * Runs one account-creation POST on a worker thread through the shared RunTasks flow. runBody
 * sends the request with the account details, and errors go through filterErrorException with
 * MSG_CREATE_USER_FAILED as the fallback code.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import com.pelsavio.safesync.humyo.HumyoAccount;
import com.pelsavio.safesync.humyo.HumyoConstant;

import org.apache.http.client.methods.HttpPost;

class CreateUserTask extends RunTasks {
	private HumyoAccount accountInfo = null;
	
	public void runBody() throws Exception {
		String status = humyo.createUser((HttpPost) request, accountInfo, jobID);
		handleSuccess(HumyoConstant.MSG_CREATE_USER_SUCC, status);
	}
	
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, HumyoConstant.MSG_CREATE_USER_FAILED);
	}
	
	public CreateUserTask(String jobID, Handler handler, String host, HumyoAccount accountInfo, Object extraObj) {
		super(jobID, handler, host, extraObj);
		request = new HttpPost(host);	
		this.accountInfo = accountInfo;		
		// Turning off the UI-handler check lets sendMessage report to whatever handler was passed
		// in.
		checkWithUIHandler = false;
	}
}
