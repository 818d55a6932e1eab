/*
 * Creates a remote folder with a POST. It checks both the HTTP status and the JSON status in the
 * body, because a 200 reply can still describe an error.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.JsonParser;

import org.apache.http.client.methods.HttpPost;

class MkDirTask extends RunTasks {
	
	public void runBody() throws Exception {
		HumyoApi.PostAPIHTTPResponse httpResponse = humyo.postAPI((HttpPost)request, jobID, true);
		int httpCode = httpResponse.statusCode;
		
		// A 404 here and the body code NOT_FOUND below both map to ERR_ParentFolderNotExist.
		if (httpCode == 404) {
			throw new ErrorException(HumyoConstant.ERR_ParentFolderNotExist);
		}
		else if (httpCode != 200) { 
			throw new ErrorException(HumyoConstant.MSG_CREATE_FAIL);
		}
		
		String content = httpResponse.body;
		JsonParser.PostAPIResponse response = JsonParser.Json2PostAPIResponse(content);
		// Only a status of Error, compared without case, counts as failure; any other status is
		// treated as created.
		if (response.getStatus().equalsIgnoreCase("Error")) {
			String code = response.getCode();
			if (code.equalsIgnoreCase("NAME_TAKEN")) {
				throw new ErrorException(HumyoConstant.ERR_CreateFolderConfilicted);
			} else if (code.equalsIgnoreCase("NOT_FOUND")) {
				throw new ErrorException(HumyoConstant.ERR_ParentFolderNotExist);
			} else if (code.equalsIgnoreCase("PERMISSION_DENIED")) {
				throw new ErrorException(HumyoConstant.MSG_NO_PERMISSION_TO_DO);
			} else {
				// Error codes not matched above are logged and fall back to MSG_CREATE_FAIL.
				Log.d(LOG_TAG, "mkdir return error: " + response);
				throw new ErrorException(HumyoConstant.MSG_CREATE_FAIL);
			}
		}

		handleSuccess(HumyoConstant.MSG_CREATE_SUCC, null);
	}
	
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, HumyoConstant.MSG_CREATE_FAIL);
	}
	
	public MkDirTask(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpPost(url);
	}
}
