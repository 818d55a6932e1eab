/*
 * Downloads a thumbnail synchronously through the static syncRunBody; the Runnable runBody does
 * nothing. It sends a GET, checks the status and cache space, and writes the body into a new cache
 * file in 2048-byte chunks while polling for cancellation. It then posts the cache save to
 * DataManager's handler. Any exception is logged and leads to a null return, and the finally block
 * aborts the request and removes it from the request map.
 */
package com.pelsavio.safesync.datamanager;

import android.util.Log;

import com.pelsavio.safesync.cache.CacheManager;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.util.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class DownloadThumb extends RunTasks {
	public void runBody() throws Exception {

	}

	static public File syncRunBody(HttpGet request, String uri, String jobID) {
		File tmpFile = null;
		File ret = null;
		FileOutputStream outStream = null;
		InputStream in = null;
		try {
			HttpResponse response = HttpManager.execute(request, jobID);
			if (response == null) {
				Log.w(LOG_TAG, "Download file response is null!!!");
				throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
			} else {
				int httpCode = response.getStatusLine().getStatusCode();
				HumyoApi.isNoPermissionToDo(httpCode);
				if (httpCode != 200 && httpCode != 202) {
					throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
				}
			}

			HttpEntity entity = response.getEntity();

			int reportCount = 0;
			// HttpEntity reports a negative length when the server declares none; the value goes
			// unchanged to lightRequestSpace and setContentLength.
			long length = entity.getContentLength();

			boolean spaceEnough = dm.cm.lightRequestSpace(length);
			if (spaceEnough == false) {
				Log.w(LOG_TAG, "cache has no enough space to download thumb");
				throw new ErrorException(HumyoConstant.MSG_NO_ENOUGH_SPACE);
			}

			CacheManager.CacheResult cacheRet = dm.cm.createCacheFile(uri, 0L, CacheManager.CACHE_TYPE_FILE, null);
			if (cacheRet == null) {
				Log.w(LOG_TAG, "create new cache return null!!");
				throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
			}

			tmpFile = cacheRet.getFile();
			if (tmpFile == null) {
				Log.w(LOG_TAG, "cache return file is null");
				throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
			}

			outStream = new FileOutputStream(tmpFile);
			in = entity.getContent();

			byte[] tempbytes = new byte[2048];
			int status = in.read(tempbytes);
			while (status != -1) {
				reportCount += 1;

				// Check for cancellation every second chunk
				if (reportCount % 2 == 0) {
					if (requestMap.isCancelled(jobID) == true) {
						throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED);
					}
					// Resetting keeps the counter cycling 1, 2, 1, 2, so cancellation is checked
					// after reads 2, 4, 6. The cancel exception is caught below, so a cancelled
					// download returns null.
					reportCount = 0;
				}

				outStream.write(tempbytes, 0, status);
				status = in.read(tempbytes);
			}

			// The length recorded is the header value, not the count of bytes actually written.
			cacheRet.setContentLength(length);
			// The save runs later on the handler's thread; the file is returned without waiting
			// for it.
			saveThumbnailOnMainThread(cacheRet, uri);
			ret = tmpFile;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LOG_TAG", "Download thumbnail error!!");
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			// Cleanup happens here because this path does not go through RunTasks.run.
			requestMap.abort(jobID);
			requestMap.remove(jobID);
		}

		return ret;
	}

	protected void handleCustomException(ErrorException e) {

	}

	private static void saveThumbnailOnMainThread(CacheManager.CacheResult cacheResult, String cacheKey) {
		DataManager.storeThumnailToCacheHandler.postDelayed(new storeThumbnailToCache(cacheResult, cacheKey), 400);
	}

	private static class storeThumbnailToCache implements Runnable {
		private CacheManager.CacheResult cacheResult = null;
		private String key = null;

		public storeThumbnailToCache(CacheManager.CacheResult cacheResult, String cacheKey) {
			this.cacheResult = cacheResult;
			this.key = cacheKey;
		}

		public void run() {
			// Every thumbnail gets the same fixed ETag and a JPEG MIME type before it is stored
			// under the request URI.
			cacheResult.setETag("ThumbnailEtag");
			cacheResult.setMimeType("image/jpeg");

			dm.cm.saveCacheFile(key, cacheResult);
		}
	}

	/**
	 * The two-argument super constructor leaves handler and message unset, so sendMessage sends
	 * nothing for this task.
	 */
	public DownloadThumb(String jobID, String url, Object extraMessage) {
		super(jobID, url);
		this.request = new HttpGet(url);
	}
}
