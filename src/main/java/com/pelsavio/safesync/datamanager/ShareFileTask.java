/*
 * Creates a public share link for a remote file or folder and passes the copyable link to
 * handleSuccess. runBody first sends a HEAD for the item. It then asks the account endpoint which
 * host serves the account, and logs in there when that host differs from the default server.
 * Finally it posts the share command and fetches the link to copy. Before each call, runBody
 * replaces the inherited request field and registers the new request under jobID in requestMap.
 */
package com.pelsavio.safesync.datamanager;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.humyo.FileHeaders;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.JsonParser;
import com.pelsavio.safesync.util.SharedFileControl;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

class ShareFileTask extends RunTasks {
    /**
     * Selects the folder or file variant of the not-found error. Only the constructor sets it.
     */
    private boolean isFolder = false;
    /**
     * Used for the HEAD check and for both API calls, so a 404 from an API call is also reported
     * as the file or folder not being found. Any other non-200 code gives the generic share
     * failure.
     */
    private void checkStatusCode(int statusCode) throws ErrorException {
        if (statusCode == 404) {
            if (isFolder) {
                throw new ErrorException(HumyoConstant.ERR_SHARELINK_DIR_NOT_FOUND);
            } else {
                throw new ErrorException(HumyoConstant.ERR_SHARELINK_FILE_NOT_FOUND);
            }
        } else if (statusCode != 200) {
            throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_UNKNOWN);
        }
    }
    @Override
    public void runBody() throws Exception {
        int statusCode = 0;
        FileHeaders fileheader = humyo.headFile(null, (HttpHead) request, jobID);
        statusCode = fileheader.getStatusCode();
        checkStatusCode(statusCode);

        String apiUrl = HumyoConstant.ME_URL;
        request = new HttpGet(apiUrl);
        // The job's entry is re-registered every time request changes, so the map's entry for
        // jobID names the call now in flight.
        requestMap.updateRequest(jobID, request);
        
        String hostName = null;
        String baseUrl = HumyoConstant.SERVER_HOST_URL;
        
        HumyoApi.PostAPIHTTPResponse response = humyo.postAPI((HttpGet) request, jobID, true);
        String userInfo = response.body;
        
        hostName = JsonParser.getHttpHost(userInfo);
        
        Log.d(LOG_TAG, "The host name is " + hostName);
        // The default server counts as a match when its URL ends with the returned host name.
        // Otherwise hostName itself becomes the base URL, and the stored account and password,
        // URI-encoded, are sent as a login there before sharing.
        if(HumyoConstant.SERVER_HOST_URL.endsWith(hostName)) {
            baseUrl = HumyoConstant.SERVER_HOST_URL;
        } else {
            // the account lives on another host, so log in there first
            baseUrl = hostName;
            Log.d(LOG_TAG, "Use the new domain for do sharing");
            String loginUrl = String.format(baseUrl + HumyoConstant.LOGIN_PATH, 
                    Uri.encode(SharedFileControl.getAccount()), Uri.encode(SharedFileControl.getPassword()));
            request = new HttpGet(loginUrl);
            requestMap.updateRequest(jobID, request);
            
            humyo.login((HttpGet) request, jobID);
        }

        // create the share link
        String url = String.format(baseUrl + HumyoConstant.CMD_SHARE_LINK, jobURL);
        request = new HttpPost(url);
        requestMap.updateRequest(jobID, request);

        response = humyo.postAPI((HttpPost) request, jobID, true);

        statusCode = response.statusCode;
        checkStatusCode(statusCode);

        // A body status of "Error" fails the task even on HTTP 200. The code field then chooses
        // between email verification, missing permission and the generic failure.
        JsonParser.ShareURIResponse shareObj = JsonParser.Json2ShareURLResponse(response.body);

        if (shareObj.getStatus().equalsIgnoreCase("Error")) {
            String errorCode = shareObj.getCode();
            Log.i(LOG_TAG, "share link error code: " + errorCode);
            if (errorCode.equalsIgnoreCase("VERIFICATION_REQUIRED")) {
                throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_EMAIL_NEED_VERIFY);
            } else if (errorCode.equalsIgnoreCase("PERMISSION_DENIED")) {
                throw new ErrorException(HumyoConstant.MSG_NO_PERMISSION_TO_DO);
            } else {
                throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_UNKNOWN);
            } 
        }
        String shareLink = shareObj.getShareLink();
        if (shareLink == null) {
            throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_UNKNOWN);
        }

        // Here baseUrl and the link id are both format arguments, rather than baseUrl being a
        // prefix as in the share command.
        String url2 = String.format(HumyoConstant.CMD_GET_SHARE_LINK, baseUrl, shareLink);
        request = new HttpGet(url2);
        requestMap.updateRequest(jobID, request);

        response = humyo.postAPI((HttpGet) request, jobID, true);
        statusCode = response.statusCode;
        checkStatusCode(statusCode);
        JSONObject jsonObject = new JSONObject(response.body);
        // JSONObject.getString throws JSONException when shareLinkUri is absent, and that
        // exception leaves runBody through its throws clause.
        String shareLinkToCopy = jsonObject.getString("shareLinkUri");
        if (shareLinkToCopy == null) {
            throw new ErrorException(HumyoConstant.MSG_SHARE_LINK_FAILED_UNKNOWN);
        }

        handleSuccess(HumyoConstant.MSG_SHARE_LINK_SUCC, shareLinkToCopy);
    }

    @Override
    protected void handleCustomException(ErrorException e) {
        // Hands the error to the inherited filterErrorException together with this task's generic
        // share failure message.
        filterErrorException(e, HumyoConstant.MSG_SHARE_LINK_FAILED_UNKNOWN);
    }

    public ShareFileTask(String aJobID, Handler aCallbackHandler, String aJobURL, String aFileURL,
            boolean aIsFolder, Object aExtraObject) {
        super(aJobID, aCallbackHandler, aJobURL, aExtraObject);
        // request starts as the HEAD for the item. runBody casts it to HttpHead and then
        // overwrites it, so each instance runs runBody once.
        request = new HttpHead(aFileURL);
        isFolder = aIsFolder;
    }
}
