/*
 * Removes the share link of a remote file or folder. runBody checks the item with a HEAD, then
 * posts to jobURL, which is used whole as the unshare endpoint, and maps HTTP and body errors to
 * user messages. Success reports MSG_SHARE_LINK_DISABLE_SUCC with a null result.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.humyo.FileHeaders;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.JsonParser;

import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;

class UnShareLinkTask extends RunTasks {
    /**
     * Selects the folder or file variant of the not-found error for the HEAD check.
     */
    private boolean isFolder = false;
    @Override
    public void runBody() throws Exception {
        int statusCode = 0;
        // check if the file exists
        FileHeaders fileheader = humyo.headFile(null, (HttpHead) request, jobID);
        statusCode = fileheader.getStatusCode();

        // A 404 here means the item itself is missing, while a 404 from the unshare post below
        // means the link was already removed.
        if (statusCode == 404) {
            if (isFolder) {
                throw new ErrorException(HumyoConstant.ERR_UNSHARELINK_DIR_NOT_FOUND);
            } else {
                throw new ErrorException(HumyoConstant.ERR_UNSHARELINK_FILE_NOT_FOUND);
            }
        } else if (statusCode != 200) {
            throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_DISABLE_FAILED_UNKNOWN);
        }

        // remove the share link
        request = new HttpPost(jobURL);
        // Registers the post under jobID so the map's entry for this job names the call now in
        // flight.
        requestMap.updateRequest(jobID, request);

        HumyoApi.PostAPIHTTPResponse response = humyo.postAPI((HttpPost) request, jobID, true);

        statusCode = response.statusCode;
        if (statusCode == 404) {
            throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_CANCELED_BEFORE);
        } else if (statusCode != 200) {
            throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_DISABLE_FAILED_UNKNOWN);
        }

        JsonParser.PostAPIResponse postApiRes = JsonParser.Json2PostAPIResponse(response.body);

        // A body status of "Error" fails the task despite HTTP 200. ENTITY_NOT_FOUND is treated
        // like the 404 case above.
        if (postApiRes.getStatus().equalsIgnoreCase("Error")) {
            String errorCode = postApiRes.getCode();
            if (errorCode.equalsIgnoreCase("PERMISSION_DENIED")) {
                throw new ErrorException(HumyoConstant.MSG_NO_PERMISSION_TO_DO);
            } else if (errorCode.equalsIgnoreCase("ENTITY_NOT_FOUND")) {
                throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_CANCELED_BEFORE);
            } else {
                Log.d(LOG_TAG, "unshare return error: " + postApiRes);
                throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_DISABLE_FAILED_UNKNOWN);
            }
        }

        handleSuccess(HumyoConstant.MSG_SHARE_LINK_DISABLE_SUCC, null);
    }

    @Override
    protected void handleCustomException(ErrorException e) {
        // Hands the error to the inherited filterErrorException together with the generic
        // disable-failure message.
        filterErrorException(e, HumyoConstant.MSG_SHARE_LINK_DISABLE_FAILED_UNKNOWN);
    }

    public UnShareLinkTask(String aJobID, Handler aCallbackHandler, String aJobURL,
            String aFileURL, boolean aIsFolder, Object aExtraObject) {
        super(aJobID, aCallbackHandler, aJobURL, aExtraObject);
        // runBody casts this initial HEAD request before replacing it with the post, so each
        // instance runs runBody once.
        request = new HttpHead(aFileURL);
        isFolder = aIsFolder;
    }

}
