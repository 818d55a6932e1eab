/*
 * Turns a remote media file into a streamable URL that carries a session token. runBody checks the
 * file with a HEAD and finds the account's host through the account endpoint. It always logs in to
 * obtain the token, then requests the online-view URL for jobURL and checks that URL with another
 * HEAD. Last, it appends the token as the _auth query parameter. Before each call, the inherited
 * request is replaced and registered under jobID in requestMap.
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

class StreamURLTask extends RunTasks {

    @Override
    public void runBody() throws Exception {
        int statusCode = 0;
        FileHeaders fileheader = humyo.headFile(null, (HttpHead) request, jobID);
        statusCode = fileheader.getStatusCode();

        // Only a 404 on this first HEAD gives ERR_FileNotFound. Later failures map to media
        // errors.
        if (statusCode == 404) {
            throw new ErrorException(HumyoConstant.ERR_FileNotFound);
        }

        if (statusCode != 200) {
            throw new ErrorException(HumyoConstant.ERR_MEDIANOTFOUND);
        }

        String apiUrl = HumyoConstant.ME_URL;
        request = new HttpGet(apiUrl);
        requestMap.updateRequest(jobID, request);
        
        String hostName = null;
        String baseUrl = HumyoConstant.SERVER_HOST_URL;
        
        HumyoApi.PostAPIHTTPResponse response = humyo.postAPI((HttpGet) request, jobID, true);
        String userInfo = response.body;
        hostName = JsonParser.getHttpHost(userInfo);
        Log.d(LOG_TAG, "The host name is " + hostName);
        
        // Unlike sharing, login runs on both branches, because the string it returns is the token
        // appended to the media URL at the end.
        if(HumyoConstant.SERVER_HOST_URL.endsWith(hostName)) {
            baseUrl = HumyoConstant.SERVER_HOST_URL;
        } else {
            baseUrl = hostName;
            Log.d(LOG_TAG, "Use the new domain for do stream");
        }

        String loginUrl = String.format(baseUrl + HumyoConstant.LOGIN_PATH, 
                Uri.encode(SharedFileControl.getAccount()), Uri.encode(SharedFileControl.getPassword()));
        request = new HttpGet(loginUrl);
        requestMap.updateRequest(jobID, request);
        
        String _auth = humyo.login((HttpGet) request, jobID);

        String url2 = String.format(HumyoConstant.CMD_ONLINE_VIEW, baseUrl, jobURL);
        request = new HttpGet(url2);
        requestMap.updateRequest(jobID, request);

        response = humyo.postAPI((HttpGet) request, jobID, true);

        statusCode = response.statusCode;
        // Both branches raise the same error, so every non-200 reply from the online-view call
        // ends as ERR_MEDIANOTFOUND.
        if (statusCode == 404) {
            throw new ErrorException(HumyoConstant.ERR_MEDIANOTFOUND);
        } else if (statusCode != 200) {
            throw new ErrorException(HumyoConstant.ERR_MEDIANOTFOUND);
        }

        String mediaUrl = JsonParser.Json2StreamURL(response.body);
        if (mediaUrl == null) {
            throw new ErrorException(HumyoConstant.ERR_MEDIANOTFOUND);
        }

        Log.d(LOG_TAG, "The media url is " + mediaUrl);
        request = new HttpHead(mediaUrl);
        requestMap.updateRequest(jobID, request);

        FileHeaders mediaFileheader = humyo.headFile(null, (HttpHead) request, jobID);
        statusCode = mediaFileheader.getStatusCode();
        // The media HEAD tells 406 and 415 apart, so they give not-acceptable or unsupported-type
        // errors rather than the plain media-not-found error.
        if (statusCode == 406) {
            throw new ErrorException(HumyoConstant.ERR_NOT_ACCEPTABLE);
        } else if (statusCode == 415) {
            throw new ErrorException(HumyoConstant.ERR_UNSUPPORTED_MEDIA_TYPE);
        } else if (statusCode != 200) {
            throw new ErrorException(HumyoConstant.ERR_MEDIANOTFOUND);
        }

        // the session token authorizes the player to fetch the stream
        if (mediaUrl.contains("?")) {
            // Example: a media URL ending "v?x=1" becomes "v?x=1&_auth=T" for token T, while one
            // ending "v" becomes "v?_auth=T".
            mediaUrl += "&_auth=" + _auth;
        } else {
            mediaUrl += "?_auth=" + _auth;
        }

        Log.d(LOG_TAG, "stream media url with session token is ready");

        handleSuccess(HumyoConstant.MSG_GET_MEDIA_STREAM_SUCC, mediaUrl);
    }

    @Override
    protected void handleCustomException(ErrorException e) {
        filterErrorException(e, HumyoConstant.ERR_MEDIANOTFOUND);
    }

    public StreamURLTask(String aJobID, Handler aCallbackHandler, String aJobURL, String aFileURL,
            Object aExtraObject) {
        super(aJobID, aCallbackHandler, aJobURL, aExtraObject);
        // runBody casts this initial HEAD request before overwriting it, so each instance runs
        // runBody once.
        request = new HttpHead(aFileURL);
    }
}
