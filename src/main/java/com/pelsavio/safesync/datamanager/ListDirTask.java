/*
 * Lists a remote folder with a GET, parses the JSON body into a HumyoFile and reports it. It then
 * stores the raw JSON in the directory cache, keyed by the folder's cache ID and page.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.cache.CacheManager;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.HumyoFile;
import com.pelsavio.safesync.humyo.JsonParser;

import org.apache.http.client.methods.HttpGet;

class ListDirTask extends RunTasks {
	
	public void runBody() throws Exception {
		HumyoApi.PostAPIHTTPResponse httpResponse = humyo.postAPI((HttpGet)request, jobID, true);
		int httpCode = httpResponse.statusCode;
		
		// 404 and any other non-200 code become ErrorExceptions that filterErrorException passes
		// on to the handler.
		if (httpCode == 404) {
			throw new ErrorException(HumyoConstant.ERR_Fodler2ListNotFound);
		} else if (httpCode != 200) { 
			throw new ErrorException(HumyoConstant.MSG_LISTDIR_FAIL);
		}
		
		String content = httpResponse.body;
		
		HumyoFile hFile = JsonParser.Json2HumyoFile(content);
		Log.d(LOG_TAG,"list dir success");
		
		// Success is reported before caching, so the listing reaches the handler even if no cache
		// entry can be created.
		handleSuccess(HumyoConstant.MSG_LISTDIR_SUCC, hFile);
		
		String uri = hFile.getCacheID();
		int page = hFile.getPage();
		CacheManager.CacheResult cacheRet = dm.cm.createCacheFile(uri, page, CacheManager.CACHE_TYPE_DIR, content);
		Log.d(LOG_TAG,"save dir to cache:"+uri+" @ "+page);
		// A null cache result skips both the cache save and the in-memory map.
		if (cacheRet != null) {
			dm.cm.saveCacheFile(uri, page, cacheRet);
			dm.saveHfile2Map(uri, page, hFile);
		}
	}
	
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, HumyoConstant.MSG_LISTDIR_FAIL);
	}
	
	public ListDirTask(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpGet(url);
	}
}
