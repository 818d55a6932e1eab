package com.pelsavio.safesync.datamanager;

import android.os.Handler;

import org.apache.http.client.methods.HttpDelete;

class DeleteFile extends RunTasks {

	public void runBody() throws Exception {
		humyo.deleteFile((HttpDelete)request, jobID);		
		handleSuccess(22, null);
	}
	
	/**
	 * Errno 53 and 54 become 23; errno 52 sends no message.
	 */
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, 23);
	}
	
	public DeleteFile(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpDelete(url);	
	}
}
