package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.cache.CacheManager;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoFile;
import com.pelsavio.safesync.humyo.JsonParser;

import org.apache.http.client.methods.HttpGet;

class ListDirTask extends RunTasks {
	
	public void runBody() throws Exception {
		HumyoApi.PostAPIHTTPResponse httpResponse = humyo.postAPI((HttpGet)request, jobID, true);
		int httpCode = httpResponse.statusCode;
		
		// 404 gives 10031; any other non-200 code gives 4.
		if (httpCode == 404) {
			throw new ErrorException(10031);
		} else if (httpCode != 200) { 
			throw new ErrorException(4);
		}
		
		String content = httpResponse.body;
		
		HumyoFile hFile = JsonParser.Json2HumyoFile(content);
		Log.d(LOG_TAG,"list dir success");
		
		// Success is reported before caching; if createCacheFile returns null the listing is just
		// not cached.
		handleSuccess(3, hFile);
		
		String uri = hFile.getCacheID();
		int page = hFile.getPage();
		// Each page of a directory is cached under the same cache ID with its page number.
		CacheManager.CacheResult cacheRet = dm.cm.createCacheFile(uri, page, CacheManager.CACHE_TYPE_DIR, content);
		Log.d(LOG_TAG,"save dir to cache:"+uri+" @ "+page);
		if (cacheRet != null) {
			dm.cm.saveCacheFile(uri, page, cacheRet);
			dm.saveHfile2Map(uri, page, hFile);
		}
	}
	
	protected void handleCustomException(ErrorException e) {
		filterErrorException(e, 4);
	}
	
	public ListDirTask(String jobID, Handler handler, String url, Object extraObj) {
		super(jobID, handler, url, extraObj);
		request = new HttpGet(url);
	}
}
