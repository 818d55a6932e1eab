/*
 * DataManager is a process-wide singleton that turns UI requests into jobs: listing, downloading,
 * uploading, deleting, renaming, sharing, login and account creation. Most calls generate a
 * 4-character job ID and build a full URL from SERVER_HOST_URL plus the node URI. createJobThread
 * registers the task's request in the HumyoApi request map under that ID and runs the task on a
 * daemon thread, and results come back as Messages to a Handler. Offline paths skip the network
 * and answer from CacheManager or from an in-memory map of directory pages. setContext must run
 * before anything that uses cm or prefs, and setUserUri must run before the resume-upload methods,
 * because it builds their per-user SharedPreferences keys.
 */
package com.pelsavio.safesync.datamanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.safesync.cache.CacheManager;
import com.pelsavio.safesync.humyo.FileHeaders;
import com.pelsavio.safesync.humyo.HumyoAccount;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.HumyoFile;
import com.pelsavio.safesync.humyo.HumyoNode;
import com.pelsavio.safesync.humyo.HumyoUri;
import com.pelsavio.safesync.humyo.JsonParser;
import com.pelsavio.safesync.humyo.RequestStatus;
import com.pelsavio.safesync.util.HttpManager;
import com.pelsavio.safesync.util.NetChecker;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

public class DataManager {
	private static Context mContext;
    /**
     * Alphabet for genJobID: 26 lower-case letters, 26 upper-case letters and 10 digits, 62
     * characters in all, which matches the nextInt(62) bound.
     */
    private static String strings="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static String LOG_TAG = "SafeSync.DataManager";
	private static DataManager instance=null;
	private static HumyoApi humyo=null;
	/**
	 * Static target for the result messages of most jobs, so the handler set last receives replies
	 * even for jobs started earlier.
	 */
	public static Handler uihandler = null;
    /**
     * Read here only by downloadThumbFile, to decide whether a cache miss may fall back to the
     * network.
     */
    private static boolean onLine = true;
	private static String userUri = null;
	//store dirHumyoFile in memory
    private static HashMap<String, HumyoFile> hfileMap = new HashMap<String, HumyoFile>();
    /**
     * A no-argument Handler binds to the Looper of the thread that initializes this class;
     * downloadFileFromCache posts its delayed cache refresh here.
     */
    public static Handler storeThumnailToCacheHandler = new Handler();
    //use for resume upload task
    static String UploadFileLocalPathKey = null;
    static String UploadFileRemotePathKey = null;
    static String UploadNeedDeleteLocalFileKey = null;
    static String UploadTaskAlreadyCancelledKey = null;
    static String UploadLastModifiedTimeKey = null;

    /**
     * Remembered so cancelLogin and cancelCreateUser can cancel without the caller keeping the ID.
     */
    private static String loginID = null;
    private static String createUserID = null;
    
    /**
     * Null until setContext runs; downloadFileFromCache checks for that, other cache users do not.
     */
    public CacheManager cm = null;
    private SharedPreferences prefs = null;
    /**
     * Four draws from 62 characters give 62^4 = 14,776,336 possible IDs; the ID is the key that
     * cancelJob and the request map use.
     */
    public static String genJobID()
	{
		Random rd=new Random();
		StringBuilder sb=new StringBuilder(4);
		for(int i=0;i<4;i++)
			sb.append(strings.charAt(rd.nextInt(62)));
		return sb.toString();
	}
    /**
     * getInstance does not call this, so a caller must do it first; it also opens the private
     * prefs file named by TSK_ResumeTaskFile that holds the resume-upload record.
     */
    public synchronized void setContext(Context context) {
        mContext = context;
        cm = CacheManager.getInstance(mContext);
        humyo.setContext(context);
        prefs = context.getSharedPreferences(HumyoConstant.TSK_ResumeTaskFile, Context.MODE_PRIVATE);
    }
	/**
	 * Synchronized, so concurrent first callers share a single instance; the constructor only
	 * fetches the HumyoApi singleton.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}
	private DataManager() {
		humyo=HumyoApi.getInstance();
	}
	
	public void setUIhandler(Handler handler){
		uihandler = handler;
	}
	public void setLoginUIHandler(Handler handler){
		humyo.setLoginUiHandler(handler);
	}
	public void setCreateUserUIHandler(Handler handler){
		humyo.setCreateUserUiHandler(handler);
    }
	/**
	 * True when CacheManager has any entry for this directory page, even if its JSON later proves
	 * unusable.
	 */
	public boolean isDirInCache(String dirPath, int page){
	  	CacheManager.CacheResult cacheRet = cm.getCacheFile(
		                   dirPath, page, CacheManager.CACHE_TYPE_DIR);
	  	if(cacheRet != null){
	  	    return true;
	  	}
	  	return false;
	}
	//-----------------list dir
	//if dirNode == null: list root dir
    private TaskResult createTaskResult(String jobID, Object extraObj) {
        TaskResult result = new TaskResult();
        result.setExtraObject(extraObj);
        result.setJobID(jobID);
        return result;
    }
	/**
	 * Returns the job ID at once; the listing arrives later as a message on uihandler. A null
	 * dirNode always takes the online branch, even when isOnline is false.
	 */
	public String listDir(HumyoNode dirNode, int page, Object extraObj, Boolean isOnline)
	{
	    String jobID = genJobID();
	    HumyoNode node = null;
	    if (dirNode != null) {
	        node = new HumyoNode();
  	        // Offline team-space pages are cached per user, e.g. a user URI "u1" gives the key
  	        // TEAMSPACE_URI + "_u1".
  	        if (!isOnline && dirNode.getURI().equals(HumyoConstant.TEAMSPACE_URI)) {
	            node.setURI(dirNode.getURI() + "_" + getUserUri());
	        } else {
	            node.setURI(dirNode.getURI());
	        }
	    }
	    
	    // The offline lookup tries the memory map first, then the disk cache, which also refills
	    // the map; if neither has the page, MSG_LISTDIR_FAIL_OFFLINE is sent.
	    if(!isOnline && node != null) {
	        Log.d(LOG_TAG, "Offline list Dir: " + node.getURI() + " for jobID " + jobID);
            TaskResult result = createTaskResult(jobID, extraObj);
	        HumyoFile hFile = this.getHfileFromMap(node.getURI(), page);
	        try {
  	          if(hFile == null) {
 	              CheckCacheResult r = this.getHfileFromCache(node.getURI(), page);
 	              // Unparsable cached JSON arrives here as MSG_JSON_PARSE_ERROR and is reported
 	              // through the catch below.
 	              if (r.isError) {
  	                  throw new ErrorException(r.errno);
  	              } else {
 	                  hFile = (HumyoFile)r.obj;
 	              }
 	          }
  	          
  	          if(hFile != null) {
	              result.setSuccessResult(hFile);
	              sendMessageWithObj(uihandler, HumyoConstant.MSG_LISTDIR_SUCC, result);
  	          } else {
  	              Log.w(LOG_TAG, "cache doesn't contain" + node.getURI());
  	              throw new ErrorException(HumyoConstant.MSG_LISTDIR_FAIL_OFFLINE);
  	          }	          
            } catch (ErrorException e) {
                result.setIsSuccessResult(false);
                sendMessageWithObj(uihandler, e.errno(), result);
            }
	    } else {
  	        // Example: host + "/dir/a" + "?page=2"; the root uses SERVER_ROOT_DIR in place of a
  	        // node URI.
  	        StringBuilder sb = new StringBuilder(64);
		    sb.append(HumyoConstant.SERVER_HOST_URL);
		    if(node == null) {
		        sb.append(HumyoConstant.SERVER_ROOT_DIR);		        
		    } else {
		        sb.append(node.getURI());
		    }
		    sb.append("?page=");
		    sb.append(page);
		    String listDirURI=sb.toString();
		    Log.d(LOG_TAG, "Online list Dir: " + listDirURI + "for jobID " + jobID);
		    ListDirTask listDirTask = new ListDirTask(jobID,uihandler,listDirURI, extraObj);
		    createJobThread(listDirTask);
	    }	    
		return jobID;
	}

	
	public void cancelListDirJob(String ejobID){
	    cancelJob(ejobID);
	}
	
	/**
	 * A null ID is ignored; otherwise the request map cancels whatever request is registered under
	 * it.
	 */
	public void cancelJob(String ejobID){
		if(ejobID != null){
        	humyo.getReqMap().cancel(ejobID);
        }
	}

	//--------------- thread for long-time job--------------------
	private void createJobThread(RunTasks r){
	    // The request is registered before the thread starts, so a cancel that arrives right after
	    // the job ID is returned still finds it. Daemon threads do not keep the process alive.
	    RequestStatus request = new RequestStatus(r.getRequest());
    	humyo.getReqMap().put(r.getJobID(), request);
    	Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
	}
	//---------------------stream url---------------------------------
	public String composeStreamUrl(HumyoNode hnode)
	{
		// The stream task is given both the node's formats URI and its full file URL; its answer
		// goes to uihandler.
		String jobID = genJobID();
		String fileURL = HumyoConstant.SERVER_HOST_URL+hnode.getURI();
		StreamURLTask streamURLTask = new StreamURLTask(jobID,
				uihandler,hnode.getFormatsURI(), fileURL, null);
		createJobThread(streamURLTask);
		return jobID;
	}
	
	//--------------get thumbnail file from disk-----
	public File downloadThumbFile(String fileUrl, String jobID) {
		File localF = null;
	    try { //在cache里面找找，没有就去下载
            // A miss throws ErrorException, which drives the network fallback below; a hit also
            // schedules a cache refresh.
            DownloadFileResult downloadResult = downloadFileFromCache(fileUrl, false);
            localF = new File(downloadResult.getLocalFileName());//cache有
        } catch (ErrorException e) {
            if(onLine == false) { //网络不通直接返回错误
                return null;
            }
            //cache无则去服务器去拿
            HttpGet request = new HttpGet(fileUrl);
            // Registered under the caller's jobID, so cancelJob with that ID can reach this fetch.
            RequestStatus r = new RequestStatus(request);
            humyo.getReqMap().put(jobID, r);//put请求
            //http协议拿文件
            localF = DownloadThumb.syncRunBody(request, fileUrl, jobID);
        }
		return localF;
	}
	
	/**
	 * Files below SIZE10M always pass; larger ones pass only on a high-speed network, and that
	 * check uses mContext, so setContext must have run.
	 */
	public boolean checkFileSizeAndNetworkAvaliable(long fileSize)
	{
		boolean isNetAvaliable=true;		
		if (fileSize< HumyoConstant.SIZE10M)
		{
		//do nothing
		}
		else
		{
			NetChecker nc = new NetChecker(mContext);
			isNetAvaliable = nc.isHighSpeedNetwork();
		}
		return isNetAvaliable;
	}
	//---------------create folder-----------------------
	public String createFolder(HumyoFile hfile, String folderName)
	{
		// Example: folder "My Docs" under "/dir" gives host + "/dir?action=Create&name=My%20Docs",
		// since Uri.encode turns a space into %20.
		String jobID = genJobID();
		StringBuilder sb = new StringBuilder(100);
		sb.append(HumyoConstant.SERVER_HOST_URL);
	     sb.append(hfile.getURI());
		sb.append("?action=Create&name=");
		String encodedFolderName=Uri.encode(folderName);
		sb.append(encodedFolderName);
		String createFolderUrl = sb.toString();
		
		Log.d(LOG_TAG, "create folder url is : " + createFolderUrl);
        MkDirTask mkDirTask = new MkDirTask(jobID,uihandler,createFolderUrl, null);
        createJobThread(mkDirTask);
        return jobID;
	}
	
	//----------------------delete node----------------------
	public String deleteNode(HumyoNode hnode)
	{
		String jobID = genJobID();
		String fullUrl = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
		DeleteFile deleteFileTask = new DeleteFile(jobID,uihandler,fullUrl, null);
		// Cache entries are dropped before the server request starts, so the local view forgets
		// the node whatever the server replies.
		deleteDirFromCache(hnode);//delete from cache
		createJobThread(deleteFileTask);
		return jobID;
	}
	
	/**
	 * Files are cached under the full URL at page 0, directories under the bare URI per page, the
	 * same keys that downloadFileFromCache and listDir use.
	 */
	private void deleteDirFromCache(HumyoNode hnode) {
        Log.d(LOG_TAG, "deleteNodeFromCache");
        if (hnode == null) {
            Log.w(LOG_TAG, "deleteDirFromCache: hnode is null!");
            return;
        }
        if (!hnode.isContainer()) {
            String key = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
            deleteFileFromCache(key);
        } else {
            deleteDirFromCache(hnode.getURI());
        }
	}
	private void deleteFileFromCache(String key) {
	    cm.deleteCacheFile(key, 0, CacheManager.CACHE_TYPE_FILE);
	}
	/**
	 * Page 1 is read only to learn the page count; then pages 1 to pages are removed from disk and
	 * from the memory map. If page 1 is absent or its JSON fails to parse, nothing is removed.
	 */
	private void deleteDirFromCache(String dirPath) {
      Log.d(LOG_TAG, "deleteDirFromCache: " + dirPath);
      CacheManager.CacheResult cacheRet = cm.getCacheFile(
                       dirPath, 1, CacheManager.CACHE_TYPE_DIR);
      if(cacheRet != null){
          String jsonString = cacheRet.getJson();
          if(jsonString == null){
              Log.w(LOG_TAG, "deleteDirFromCache failed: Dir (jsonString) not in cache");
              return;
          }
          HumyoFile hfile = null;
          try {
              hfile = JsonParser.Json2HumyoFile(jsonString);
          } catch (JSONException e) {
              return;
          }
          int pages = hfile.getPages();
          for(int page = 1; page <= pages; ++page) {
              cm.deleteCacheFile(dirPath, page, CacheManager.CACHE_TYPE_DIR);
              deleteHfileFromMap(dirPath, page);
          }          
      }
  }
	
	//-----------------------move node-------------------
	//here just support rename
	public String moveNode(HumyoNode  hnode, String destName)
	{
		// Only the last path segment is replaced, so the node is renamed in place. For a file, the
		// extension of its current name is appended unless destName already ends with it;
		// containers get an empty extension, and since every string ends with "" the name is kept
		// as given.
		String jobID = genJobID();
		String fullSrcUrl = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
		// Splitting "/a/b/old" gives ["", "a", "b", "old"]; the empty first segment is dropped
		// when the path is rebuilt.
		String splitByGang[] = hnode.getURI().split("/");
		String extension = hnode.isContainer() ? "" : HumyoUri.getExtension(hnode.getNameForShow());
		String encodeName = Uri.encode(destName.endsWith(extension) ? destName : destName + extension);
		splitByGang[splitByGang.length - 1] = encodeName;

		//re-compose url, avoid there is one null
		StringBuilder sb = new StringBuilder(16);
		// Rejoins with single slashes and skips empty segments, e.g. "/a//b/old" becomes
		// "/a/b/new".
		for(int i = 0 ; i < splitByGang.length;i++){
			if(!splitByGang[i].equals("")){
				sb.append("/").append(splitByGang[i]);
				
			}
		}
		
		String fullDestUrl = HumyoConstant.SERVER_HOST_URL + sb.toString();
		RenameFile renameTask = new RenameFile(jobID,uihandler,fullSrcUrl,fullDestUrl, null);
        createJobThread(renameTask);
        // Here the cache is cleared after the rename thread has started, the reverse of
        // deleteNode's order.
        deleteDirFromCache(hnode);
		return jobID;
	}
	
	
	
	public synchronized void saveCancelUploadFileTask(String filePath, String remotePath)
	{
		// The cancel flag is set only when both paths match the stored record; a mismatch leaves
		// prefs untouched. A set flag later makes getResumeUploadFileTask clean up the remote
		// partial.
		String localPath = prefs.getString(UploadFileLocalPathKey, "");
		String remoteTarget = prefs.getString(UploadFileRemotePathKey, "");

		if (filePath.equals(localPath) && remotePath.equals(remoteTarget)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(UploadTaskAlreadyCancelledKey, true);
			editor.commit();
			Log.d(LOG_TAG, "cancelResumeUploadTask " + filePath);
		} else {
			Log.d(LOG_TAG, "conflict upload task " + filePath);
		}
	}
	public synchronized void saveUploadFileTask(String filePath,String remotePath,
			boolean needDeleteLocalFile) {
		// Overwrites any earlier record for this user, so at most one pending upload is kept per
		// user.
		File file = new File(filePath);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(UploadFileLocalPathKey, filePath);
		editor.putString(UploadFileRemotePathKey, remotePath);
		// Stays 0 when the file does not exist; the modification check in getResumeUploadFileTask
		// compares against this value.
		long lastModified = 0;
		if (file.exists()) {
			lastModified = file.lastModified();
		}
		editor.putLong(UploadLastModifiedTimeKey, lastModified);
		editor.putBoolean(UploadNeedDeleteLocalFileKey, needDeleteLocalFile);
		// A fresh record always starts as not cancelled; commit writes it before returning.
		editor.putBoolean(UploadTaskAlreadyCancelledKey, false);
		editor.commit();

		Log.d(LOG_TAG,"saveUploadFileTask:local: " + filePath
						+ " remote: " + remotePath + " needDeleteLocal: "
						+ needDeleteLocalFile);
	}
	// return remote file absolute path
	public synchronized String removeUploadFileTask() {
		SharedPreferences.Editor editor = prefs.edit();
		// Read before the keys are removed; null when no record was stored.
		String filePath = prefs.getString(UploadFileRemotePathKey, null);

		editor.remove(DataManager.UploadFileLocalPathKey);
		editor.remove(DataManager.UploadFileRemotePathKey);
		editor.remove(DataManager.UploadLastModifiedTimeKey);
		editor.remove(DataManager.UploadNeedDeleteLocalFileKey);
		editor.remove(DataManager.UploadTaskAlreadyCancelledKey);
		editor.commit();
		return filePath;
	}
	
	/**
	 * Plain concatenation, e.g. "u1" plus a key suffix; a null user URI yields keys that begin
	 * with "null".
	 */
	static private String makeUserKey(String suri, String key){
		return suri + key;
	}
	
	/**
	 * True only when external storage is mounted, even read-only, and a ".safesync" directory
	 * exists on it.
	 */
	private boolean checkSDMount() {
		String state = Environment.getExternalStorageState();
		Log.v(LOG_TAG, "storage state is " + state);
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File sdDir = Environment.getExternalStorageDirectory();
			File uriDir = new File(sdDir, "/.safesync");
			return uriDir.exists();
		}
		return false;
	}

	public synchronized ResumeUploadFileInfo resumeInfo() {
		// Any value not stored comes back as its default: null paths, time 0, both flags false.
		ResumeUploadFileInfo resumeInfo = new ResumeUploadFileInfo();
		// contain absolute file path of sdcard
		resumeInfo.uploadLocalPath = prefs
				.getString(DataManager.UploadFileLocalPathKey, null);
		resumeInfo.uploadRemotePath = prefs.getString(
				DataManager.UploadFileRemotePathKey, null);
		resumeInfo.uploadModifiedTime = prefs
				.getLong(DataManager.UploadLastModifiedTimeKey, 0);
		resumeInfo.uploadNeedDeleteLocal = prefs.getBoolean(
				DataManager.UploadNeedDeleteLocalFileKey, false);
		resumeInfo.uploadAlreadyCancel = prefs.getBoolean(
				DataManager.UploadTaskAlreadyCancelledKey, false);

		return resumeInfo;
	}

	public void removeResumeUploadTask() {
		// The record is cleared at once; the remote partial is then deleted on a daemon thread
		// registered under its own job ID.
		String path = removeUploadFileTask();

		Log.d(LOG_TAG, "in removeResumeUploadTask " + path);
		
		final String jobID = genJobID();
		final DeletePartial delRemote = new DeletePartial(jobID, uihandler, path, null);
		RequestStatus request = new RequestStatus(delRemote.getRequest());
		humyo.getReqMap().put(jobID, request);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					delRemote.runBody();
				} catch (Exception e) {
					e.printStackTrace();
					Log.w(LOG_TAG, "in removeResumeUploadTask error");
				}finally{
		        	// Runs whether or not the delete succeeds, so the job's request-map entry is
		        	// always aborted and removed.
		        	humyo.getReqMap().abort(jobID);
		            humyo.getReqMap().remove(jobID);
				}
			}
		});
		t.setDaemon(true);
		t.start(); 
	}

    public ResumeUploadFileInfo getResumeUploadFileTask(String username) { 
        // Returns null without touching prefs when no user name is given.
        if (username == null || "".equals(username)) {
            Log.e(LOG_TAG, "userUri is empty");
            return null;
        }
		ResumeUploadFileInfo resumeInfo;
        // Rebuilds the prefs keys first, so resumeInfo reads this user's record.
        setUserUri(username);
        
        resumeInfo = resumeInfo();        
        String uploadFileLocalPath = resumeInfo.uploadLocalPath;
        // An absent or empty local path means no upload is pending.
        if (uploadFileLocalPath == null || uploadFileLocalPath.length() <= 0) {
            Log.w(LOG_TAG, "no resume job detected!");
            return null;
        }

        if (!checkSDMount()) {
            return null;
        }
        
        long localFileLastModified = 0;
        boolean needDeleteRemote = false;

        // A cancelled record goes straight to cleanup, without the checks on the local file.
        if(resumeInfo.uploadAlreadyCancel)
        {
            Log.w(LOG_TAG, "canceled job need to delete remote");
            needDeleteRemote = true;
        }
        File file = new File(uploadFileLocalPath);
        // A missing local file is reported to the UI with its path and leads to cleanup.
        if (!needDeleteRemote && !file.isFile()) {
            Log.w(LOG_TAG, "local file not exist " + uploadFileLocalPath);
            sendMessageWithObj(DataManager.uihandler, HumyoConstant.ERR_ResumeFail_LocalFileNotExist, uploadFileLocalPath);
            needDeleteRemote = true;
        }
        
        //check file last modified
        localFileLastModified = resumeInfo.uploadModifiedTime;
        // Only a newer file counts as modified; a difference of exactly 28,800,000 ms (8 * 3600 *
        // 1000) is still accepted, and any other positive difference triggers cleanup.
        if (!needDeleteRemote && file.lastModified() > localFileLastModified) {
            long diff = file.lastModified() - localFileLastModified;
            if(diff != 28800000) {//diff 8 hour
                Log.w(LOG_TAG, "checkResumeUploadFileTask modified:last:localFileLastModified=" +  localFileLastModified + 
                        " recent:file.lastModified()=" + file.lastModified()  );
                sendMessage(DataManager.uihandler, HumyoConstant.ERR_ResumeFail_LocalFileModified);
                needDeleteRemote = true;
            }
        }
        
        // Cleanup deletes the local copy when the record asks for it, clears the record and
        // deletes the remote partial; returning null tells the caller not to resume.
        if (needDeleteRemote) {
            if(resumeInfo.uploadNeedDeleteLocal) {
                try{
                    file.delete();
                }catch (Exception e) {
                    Log.w(LOG_TAG, "delete file error");
                }
            }
            removeResumeUploadTask();
            resumeInfo = null;
        } 
        
        return resumeInfo;
	}
	
	/**
	 * A partial upload is recognized by the PARTIAL_FILE_TIME marker inside the Last-Modified
	 * header; a missing header gives false.
	 */
	public static boolean isPartial(FileHeaders fileheaders) {

		return fileheaders.getLast_Modified() != null
				&& fileheaders.getLast_Modified().contains(HumyoConstant.PARTIAL_FILE_TIME);
	}

	/**
	 * Runs the cancel action on a daemon thread, waits waitTime ms, then tries abort. When abort
	 * succeeds, expired connections on the shared HttpManager client are closed so the aborted
	 * transfer's connection is released.
	 */
	private static void createThreadToCancel(final Runnable r, final String jobID, final int waitTime) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				r.run();
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
				}
				// if the job is already finished, would return false
				if (humyo.getReqMap().abort(jobID)) {
					// if abort success, manually close the connection
					Log.w(LOG_TAG, "abort job by remote!");
					HttpManager.sClient.getConnectionManager()
							.closeExpiredConnections();
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void cancelUploadTask(final String jobID)
	{
		// Uploads get a 2000 ms grace period, downloads 4000 ms.
		final int WAIT_TIME = 2000;
		if (jobID != null) {
			createThreadToCancel(new Runnable() {
				public void run(){
					cancelJob(jobID);
				}
			}, jobID, WAIT_TIME);
		}
	}
	public void cancelUploadTaskWithoutDeleteRemote(final String jobID)
	{
		// Same grace and abort sequence as cancelUploadTask, but it calls the request map's
		// cancelWithoutDelete instead of cancel.
		final int WAIT_TIME = 2000;
		if (jobID != null) {
			createThreadToCancel(new Runnable() {
				public void run(){
					humyo.getReqMap().cancelWithoutDelete(jobID);
				}
			}, jobID, WAIT_TIME);
		}
	}
	//-----------------download file form humyo------------------	
    public String downloadFile(HumyoNode  hnode, boolean isOnline, 
            boolean isCheckServerWithCache, Object extraObj)
	{
	    
		String jobID = genJobID();
        String fileUrl = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
        Log.v(LOG_TAG, "download:" + fileUrl + " for " + jobID);
        TaskResult taskResult = createTaskResult(jobID, extraObj);
        // Set only for images when the caller asked to check the server; DownloadFile receives it.
        boolean checkServerWithCache = false; // for images
        if(isOnline) {// online download
            // An online image already in cache is answered at once, with no thread, unless the
            // caller asked to check the server.
            if(hnode.isImage() && !isCheckServerWithCache) {
                try {
                    DownloadFileResult downloadResult = downloadFileFromCache(fileUrl, false);
                    taskResult.setSuccessResult(downloadResult);
                    sendMessageWithObj(uihandler, HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC, taskResult);
                    return jobID;
                } catch (ErrorException e) {
                    Log.v(LOG_TAG, "Cache doesn't contain the image");
                }             
            }
        
            if(isCheckServerWithCache && hnode.isImage()) {
                checkServerWithCache = true;
            }
            DownloadFile downloadTask = new DownloadFile(jobID, uihandler, fileUrl, checkServerWithCache, extraObj);
            createJobThread(downloadTask);
        } else { //offline download
            DownloadFileResult downloadResult;
            try {
                downloadResult = downloadFileFromCache(fileUrl, false);
                taskResult.setSuccessResult(downloadResult);
            } catch (ErrorException e) {
                taskResult.setIsSuccessResult(false);
                sendMessageWithObj(uihandler, e.errno(), taskResult); 
                return jobID;
            }
            taskResult.setSuccessResult(downloadResult);
            sendMessageWithObj(uihandler, HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC, taskResult);
        }
	    return jobID;
	}
    
    public DownloadFileResult downloadFileFromCache(final String fileUrl,
            boolean isCheckedFromServer) throws ErrorException {
        // The same offline error is thrown whether the cache manager is missing or the file is not
        // cached.
        if(cm == null) {
            throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL_OFFLINE);
        }
        // Files are looked up under the full URL with page 0.
        CacheManager.CacheResult cacheRet = cm.getCacheFile(fileUrl, 0, CacheManager.CACHE_TYPE_FILE);
        if (cacheRet == null || cacheRet.getFile() == null) {
            throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL_OFFLINE);
        }
        DownloadFileResult downloadFileResult = new DownloadFileResult(
                cacheRet.getFile().getAbsolutePath(), cacheRet.getMimeType(), isCheckedFromServer, false);
        // The cache entry is refreshed 100 ms later on storeThumnailToCacheHandler's thread, not
        // inline.
        storeThumnailToCacheHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                cm.updateCacheFile(fileUrl, CacheManager.CACHE_TYPE_FILE);
            }
        }, 100);      
        return downloadFileResult;
    }

    /**
     * Describes a downloaded file: its local path, MIME type, whether the server was checked and
     * whether it is the newest copy. downloadFileFromCache always sets isCurrentNewest to false.
     */
    public static class DownloadFileResult {
        
        private String localFileName = null;
        private String mimeType = null;
        /**
         * True by default, so an instance built with the no-argument constructor reads as
         * server-checked until changed.
         */
        private boolean isCheckedWithServer = true;
        private boolean isCurrentNewest = false;
        
        public DownloadFileResult() {
            
        }
        public DownloadFileResult(String localFileName,
                String mimeType, boolean isCheckedWithServer, boolean isCurrentNewest) {
            this.localFileName = localFileName;
            this.mimeType = mimeType;
            this.isCheckedWithServer = isCheckedWithServer;
            this.isCurrentNewest = isCurrentNewest;
        }
       
        public boolean isCurrentNewest() {
            return isCurrentNewest;
        }
        public void setCurrentNewest(boolean isCurrentNewest) {
            this.isCurrentNewest = isCurrentNewest;
        }
        
        public String getLocalFileName() {
            return localFileName;
        }
        public void setLocalFileName(String localFileName) {
            this.localFileName = localFileName;
        }
        public String getMimeType() {
            return mimeType;
        }
        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public boolean isCheckedWithServer() {
            return isCheckedWithServer;
        }

        public void setCheckedWithServer(boolean isCheckedWithServer) {
            this.isCheckedWithServer = isCheckedWithServer;
        }       
        
    }
	public void cancelDownloadTask(final String jobID) {
        // Twice the upload grace period before the job is aborted.
        final int WAIT_TIME = 4000;
		if(jobID != null){
			createThreadToCancel(new Runnable() {
				public void run() {
					cancelJob(jobID);
				}
			}, jobID, WAIT_TIME);
		}
	}

	//---------------------upload file--------------------------
	public String uploadFile(String localFilePath, HumyoFile dstDir, String newName, boolean isDeleteOriginal, Object extraObj)
	{
		String jobID = genJobID();
		File file = null;
		String fileName = newName;
		// Without newName, the local file's own name is used; either way it is URL-encoded before
		// use.
		if (fileName == null)
		{
			file = new File(localFilePath);
			fileName = file.getName();
		}
		fileName = Uri.encode(fileName);
		StringBuilder sb = new StringBuilder(64);
		sb.append(HumyoConstant.SERVER_HOST_URL);
		sb.append(dstDir.getURI());
		String parentURI=sb.toString();
		Log.d(LOG_TAG, "Upload parent url: " + parentURI + " local Path: " + localFilePath + "for jobID " + jobID);
		// A new upload passes true in the same position where resumeUploadFile passes false.
		UploadFileTask uploadFileTask = new UploadFileTask(jobID, uihandler, localFilePath, parentURI, fileName, true, isDeleteOriginal, extraObj);
		createJobThread(uploadFileTask);
		return jobID;
	}
	
	public String resumeUploadFile(ResumeUploadFileInfo resumeInfo, Object extraObj) {
		String jobID = null;
		// A null info starts no task and returns a null job ID.
		if (resumeInfo == null) {
			return jobID;
		}
		
		jobID = genJobID();
		String localFilePath = resumeInfo.uploadLocalPath;
		String resumeRemotePath = resumeInfo.uploadRemotePath;
		Log.d(LOG_TAG, "Resume upload remote url: " + resumeRemotePath + " local Path: " + localFilePath + " for jobID " + jobID);
		// A resume targets the stored remote path directly and passes no file name.
		UploadFileTask uploadFileTask = new UploadFileTask(
				jobID, uihandler, localFilePath, resumeRemotePath, null, 
				false,resumeInfo.uploadNeedDeleteLocal, extraObj);
		createJobThread(uploadFileTask);
		return jobID;		
	}
	
	/**
	 * Mirrors one stored resume-upload record, as read by resumeInfo.
	 */
	public static class ResumeUploadFileInfo {
		public String uploadLocalPath = null;
		public String uploadRemotePath = null;
		public boolean uploadNeedDeleteLocal = false;
		public boolean uploadAlreadyCancel = false;
		public long uploadModifiedTime = 0;
	}
	
	//--------------------share link-------------------------------
	public String shareLink(HumyoNode hnode)
	{
		String jobID = genJobID();
		String fileURL = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
	        ShareFileTask shareFileTask = null;
                // The share task gets the node's sharing URI, its full URL and whether it is a
                // container.
                shareFileTask = new ShareFileTask(jobID, uihandler,hnode.getSharingURI(),
                			fileURL, hnode.isContainer(),null);
		createJobThread(shareFileTask);
		return jobID;
	}
	
	public String unShareLink(HumyoNode hnode)
	{   
		String jobID = genJobID();
		String unShareID = hnode.getSharingPublicId();
		// Without a public sharing ID the method answers at once with MSG_NO_PERMISSION_TO_DO and
		// starts no thread.
		if(unShareID == null){
			TaskResult taskResult = createTaskResult(jobID, null);
			taskResult.setIsSuccessResult(false);
            sendMessageWithObj(uihandler, HumyoConstant.MSG_NO_PERMISSION_TO_DO, taskResult);
            return jobID;
		}

		// The public ID is prefixed with API_VERSION and placed into the CMD_SHARE_LINK_DISABLE
		// format.
		String unShareURL = String.format(HumyoConstant.CMD_SHARE_LINK_DISABLE, HumyoConstant.API_VERSION + unShareID);
		String fileURL = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
		UnShareLinkTask unshareTask = new UnShareLinkTask(jobID, uihandler, unShareURL, fileURL, hnode.isContainer(), null);
		createJobThread(unshareTask);
		return jobID;
	}
	
	//------------cache: save-download dirHumyoFiles in memory
	public void saveHfile2Map(String dirPath, int page, HumyoFile hfile) {
	    synchronized(hfileMap) {
	        String key = HumyoUri.combineDirAndPage(dirPath, page);
            // The whole map is cleared once it holds more than 200 entries: with 201 stored, the
            // next put clears it and leaves 1.
            if (hfileMap.size() > 200) {
                hfileMap.clear();
            }
            Log.d(LOG_TAG, "put key: " + key);
            hfileMap.put(key, hfile);    
	    }      
	}
	
	private HumyoFile getHfileFromMap(String dirPath, int page) {
	    // Locks on the map itself, as do the other two map accessors, so puts, gets and removes
	    // are serialized.
	    synchronized(hfileMap) {
	        String key = HumyoUri.combineDirAndPage(dirPath, page);
	        Log.d(LOG_TAG, "get key: " + key);
	        return hfileMap.get(key);
	    }
	}
	
	private void deleteHfileFromMap(String dirPath, int page) {
        synchronized(hfileMap) {
            String key = HumyoUri.combineDirAndPage(dirPath, page);
            hfileMap.remove(key);
        }
    }
	
	/**
	 * Either obj holds the parsed HumyoFile, or isError is set with errno. When the cache has no
	 * usable entry, obj stays null and isError false.
	 */
	private static class CheckCacheResult {
	    public Object obj = null;
	    public boolean isError = false;
	    public int errno = 0;
	}
	
	private CheckCacheResult getHfileFromCache(String dirPath, int page) {
        CheckCacheResult checkResult = new CheckCacheResult();
        CacheManager.CacheResult cacheRet = cm.getCacheFile(
                        dirPath, page, CacheManager.CACHE_TYPE_DIR);
        // A miss or null JSON returns an empty result, which listDir turns into
        // MSG_LISTDIR_FAIL_OFFLINE.
        if(cacheRet != null){
            String jsonString = cacheRet.getJson();
            if(jsonString == null){
                Log.w(LOG_TAG, "getDir failed: Dir (jsonString) not in cache");
            }else{
                try {
                    HumyoFile hfile = JsonParser.Json2HumyoFile(jsonString);
                    // A successful parse also fills the memory map, so the next offline listing of
                    // this page skips the disk.
                    saveHfile2Map(dirPath, page, hfile);
                    checkResult.obj = hfile;
                    
                } catch (JSONException e) {
                    checkResult.isError = true;
                    checkResult.errno = HumyoConstant.MSG_JSON_PARSE_ERROR;
                    Log.e("JSON", "There was an error parsing the JSON", e);
                    }
            }
        }
        return checkResult;
        
    }	
	public static void setOnLine(boolean f) {
        Log.d(LOG_TAG, "setOnline:" + f);
        // A global flag; in this class only downloadThumbFile reads it.
        onLine = f;
    }

    public static boolean isOnLine() {
        Log.d(LOG_TAG, "isOnline:" + onLine);
        return onLine;
    }    
    
    public static void setUserUri(String uri) {
        // After this call, every resume-upload method reads and writes this user's record.
        userUri = uri;

        //for resume upload task
        UploadFileLocalPathKey = makeUserKey(userUri, HumyoConstant.TSK_UploadFileLocalPath);
        UploadFileRemotePathKey = makeUserKey(userUri, HumyoConstant.TSK_UploadFileRemotePath);
        UploadNeedDeleteLocalFileKey = makeUserKey(userUri, HumyoConstant.TSK_UploadNeedDeleteLocalFile);
        UploadTaskAlreadyCancelledKey = makeUserKey(userUri, HumyoConstant.TSK_UploadTaskAlreadyCancelled);
        UploadLastModifiedTimeKey = makeUserKey(userUri, HumyoConstant.TSK_UploadFileLocalLastModified);
        
    }

    public static String getUserUri() {
        return userUri;
    }

    public void setCacheThreshold(long max) {
        if(cm != null){
            // max is in megabytes and is converted to bytes, e.g. 50 becomes 52,428,800.
            cm.setCacheThreshold(max*1024*1024);
        }else{
            Log.e(LOG_TAG, "CacheMangager is null!");
        }
    }
    //--------------------------LOGuserIn--------------------------------------
    public String login(String username,String pwd)
    {
	// Stored for cancelLogin; the reply goes to HumyoApi.loginuiHandler, not uihandler.
	loginID = genJobID();
	// Username and password are URL-encoded and placed into the LOGIN_URL format.
	String url = String.format(
		HumyoConstant.LOGIN_URL,
		Uri.encode(username),Uri.encode(pwd));
    LogInTask loginTask = new LogInTask(loginID,HumyoApi.loginuiHandler, url, null);
    createJobThread(loginTask);
    return loginID;
    }
    
    public void cancelLogin() {
        if (loginID != null) {
            cancelJob(loginID);
            // Clearing the ID makes a second cancelLogin do nothing.
            loginID = null;
        }
    }
    
    public String createUser(HumyoAccount account) { 
        // The request goes to the TERRA_SaaS_GetToken endpoint with the account, and replies go to
        // HumyoApi.createHandler.
        createUserID = genJobID();
        CreateUserTask createUserTask = new CreateUserTask(createUserID,
                HumyoApi.createHandler, HumyoConstant.TERRA_SaaS_GetToken, account, null);
        createJobThread(createUserTask);
        return createUserID;
    }
    
    public void cancelCreateUser() {
        if (createUserID != null) {
            cancelJob(createUserID);
            // Clearing the ID makes a repeated cancel do nothing.
            createUserID = null;
        }
        
    }
    
    //------------check if there is file in cache
	public boolean isImageInCache(HumyoNode hnode) {
        // Checked through downloadFileFromCache, so a hit also schedules the cache refresh.
        boolean inCache = false;
        String fileUrl = HumyoConstant.SERVER_HOST_URL + hnode.getURI();
        try {
            downloadFileFromCache(fileUrl, false);
            inCache = true;
        } catch (ErrorException e) {
            inCache = false;
        }
        return inCache;
    }
	
	private void sendMessage(Handler handler, int i) {
        // With a null handler the message is dropped without notice; it carries only the what
        // code.
        if(handler != null) {
                handler.obtainMessage(i).sendToTarget();
        }
	}

	/**
	 * Static, so code without the instance can send to any handler; obj usually carries a
	 * TaskResult, but getResumeUploadFileTask sends a path string.
	 */
	public static void sendMessageWithObj(Handler handler, int msgAction, Object object) {
        if(handler != null) {
            Message m = handler.obtainMessage(msgAction);
            m.obj = object;
            m.sendToTarget();
    }
    }	
}
