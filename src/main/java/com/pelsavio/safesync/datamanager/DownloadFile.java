/*
 * Downloads one remote file into the cache and reuses the cached copy when the server says it is
 * unchanged. runBody starts a daemon timer for the job and sends a HEAD with the cached ETag. On a
 * 304 with an existing cached file it reports that file at once. Otherwise it checks for a partial
 * upload, the network and cache space, creates a fresh cache entry, puts a GET in the request map
 * in place of the HEAD, and streams the body into the entry. The ETag, length and MIME type are
 * saved with the entry before success is reported.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.cache.CacheManager;
import com.pelsavio.safesync.humyo.FileHeaders;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.HumyoUri;

import java.io.File;
import java.util.Timer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

class DownloadFile extends RunTasks {
	Timer timer = new Timer(true);
	/**
	 * When true, a 304 answer with a valid cached file is reported with currentNewest set to true;
	 * otherwise currentNewest stays false.
	 */
	private boolean onlySendMessageWhenNomodified = false;
	
	public void runBody() throws Exception {
		// Schedule task
		TimerTaskUpload downloadTimer = new TimerTaskUpload(timer, jobID, humyo.getReqMap());
		humyo.getReqMap().setActive(jobID, true);
		// First run after 4 seconds, then every 24 seconds (6*4*1000 ms).
		timer.schedule(downloadTimer, 4*1000, 6*4*1000);
		
		String etag = null;
		CacheManager.CacheResult cacheRet = null;
		
		cacheRet = dm.cm.getCacheFile(jobURL, CacheManager.CACHE_TYPE_FILE);
		if (cacheRet != null) {
			etag = cacheRet.getETag();
		}
		
		DataManager.DownloadFileResult downloadResult = new DataManager.DownloadFileResult();
		downloadResult.setMimeType(HumyoUri.getMimeTypeFromUri(jobURL));
		downloadResult.setCheckedWithServer(true);
		downloadResult.setCurrentNewest(false);
		
		FileHeaders fileheaders = humyo.headFile(etag, (HttpHead)request, jobID);
		int httpCode = fileheaders.getStatusCode();
		
		// The 304 shortcut needs the earlier cache result. If its file is gone, the code goes on
		// to the length checks with fresh headers.
		if (httpCode == 304 && cacheRet != null) {
			File file = cacheRet.getFile();
			if (file != null && file.exists()) {
				downloadResult.setLocalFileName(file.getAbsolutePath());
				if (onlySendMessageWhenNomodified == true) {
					downloadResult.setCurrentNewest(true);
				} else {
					downloadResult.setCurrentNewest(false);
				}
				handleSuccess(HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC, downloadResult);
				return;
			} else {
				Log.w(LOG_TAG, "Not modified but file doesn't exist now!");
				// A 304 carries no length: ask again without the ETag for the file's own headers.
				request.removeHeaders("If-None-Match");
				fileheaders = humyo.headFile(null, (HttpHead)request, jobID);
			}
		} else if (httpCode == 404) {
			throw new ErrorException(HumyoConstant.ERR_FileNotFound);
		} else if (httpCode != 200) {
			Log.w(LOG_TAG, "ErrorCode in download file!");
			throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
		}
		
		// Reached after a 200, or after a 304 whose cached file was missing.
		if (DataManager.isPartial(fileheaders) == true) {
			throw new ErrorException(HumyoConstant.ERR_FileUploadedPartially);
		}
		
		// The old entry for this URL is deleted before the size and space checks, even if they
		// then fail.
		dm.cm.deleteCacheFile(jobURL, CacheManager.CACHE_TYPE_FILE);
		long fileLength = fileheaders.getContent_Length();
		// fileLength is the size the HEAD headers declare, so both this check and requestSpace use
		// it.
		if (dm.checkFileSizeAndNetworkAvaliable(fileLength) == false) { 
			throw new ErrorException(HumyoConstant.ERR_NetSpeedSlowAndFileSizeTooBig);
		}
		
		boolean spaceEnough = dm.cm.requestSpace(fileLength);
		if (spaceEnough == false) {
			Log.w(LOG_TAG, "cache has no enough space to download file");
			throw new ErrorException(HumyoConstant.MSG_NO_ENOUGH_SPACE);
		}
		
		cacheRet = dm.cm.createCacheFile(jobURL, CacheManager.CACHE_TYPE_FILE, null);
		if (cacheRet == null) {
			Log.w(LOG_TAG, "create new cache return null!!");
			throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
		}
		
		File localFile = cacheRet.getFile();
		if (localFile == null) {
			Log.w(LOG_TAG, "cache return file is null");
			throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
		}
		
		// The GET takes the HEAD's place in the request map, so cancelling and the final abort in
		// run act on the transfer in progress.
		request = new HttpGet(jobURL);
		requestMap.updateRequest(jobID, request);
		
		humyo.downloadFile((HttpGet)request, localFile, handler, jobID);
		downloadResult.setLocalFileName(localFile.getAbsolutePath());
		
		// Cache metadata comes from the HEAD headers, not from the GET response.
		cacheRet.setETag(fileheaders.getEtag());
		cacheRet.setContentLength(fileheaders.getContent_Length());
		
		cacheRet.setMimeType(downloadResult.getMimeType());
		Log.d(LOG_TAG, "Online download locaPath: " + downloadResult.getLocalFileName() + " " + downloadResult.getMimeType() + " ");
		dm.cm.saveCacheFile(jobURL, cacheRet);
		
		handleSuccess(HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC, downloadResult);
	}
	
	/**
	 * OPERATION_CANCEL becomes MSG_DOWNLOAD_FINISH_CANCELLED, the code beforeAbort sends on cancel,
	 * and RESPONSE_NULL becomes MSG_DOWNLOAD_FINISH_FAIL; unlike filterErrorException,
	 * OPERATION_CANCEL still sends a message.
	 */
	protected void handleCustomException(ErrorException e) {
		int errno = e.errno();
		
		if (errno == HumyoConstant.OPERATION_CANCEL) {
			handleError(HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED);
		} else if (errno == HumyoConstant.RESPONSE_NULL) {
			handleError(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
		} else {
			handleError(errno);
		}
	}
	
	/**
	 * Runs from run's finally block before the request is aborted and removed. A cancelled job
	 * still tells the handler here, because handleSuccess and handleError send nothing once the
	 * job is cancelled.
	 */
	protected void beforeAbort() {
		if (requestMap.isCancelled(jobID) == true) {
			Log.d(LOG_TAG, "Cancel download job!");
			sendMessage(HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED);
		}
	}
	
	public DownloadFile(String jobID, Handler handler, String urlString, boolean onlySendMessageWhenNomodified, Object extraObj) {
		super(jobID, handler, urlString, extraObj);
		HttpHead request = new HttpHead(urlString);
		this.request = request;
		this.onlySendMessageWhenNomodified = onlySendMessageWhenNomodified;
	}
}
