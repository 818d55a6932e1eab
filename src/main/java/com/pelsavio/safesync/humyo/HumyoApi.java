/*
 * Runs the HTTP calls of the sync client against its storage service: download, ranged upload,
 * delete, HEAD, move, JSON posts, login and account creation. Each call is keyed by a job ID, and
 * a static RequestMap holds one RequestStatus per job. Methods poll that map before and after
 * HttpManager.execute, and during long reads, so a cancelled job ends with an ErrorException
 * carrying a call-specific code. HTTP statuses become HumyoConstant error codes, with 401, 402 and
 * 403 handled in one place by isNoPermissionToDo. postAPI is the shared path for JSON calls;
 * login, getToken and createUser build on it, and createUser runs getToken first.
 */
package com.pelsavio.safesync.humyo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.safesync.datamanager.DataManager;
import com.pelsavio.safesync.datamanager.ErrorException;
import com.pelsavio.safesync.datamanager.TaskResult;
import com.pelsavio.safesync.util.FileEntityWithRange;
import com.pelsavio.safesync.util.HttpManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HumyoApi {

	static private String LOG_TAG = "SafeSync.HumyoApi";

	/**
	 * Status and body of a postAPI call. postAPI always overwrites statusCode, and body stays
	 * empty for any status other than 200 or 500.
	 */
	static public class PostAPIHTTPResponse {
		public String body = "";
		public int statusCode = 200;
	};

	/**
	 * Registry from job ID to RequestStatus. Every method locks this object, so a check and the
	 * action that follows it on the same job cannot interleave with another thread. For an unknown
	 * job ID, isAborted, isCancelled and isCancelWithoutDelete report true, while isActive and
	 * abort report false.
	 */
	public static class RequestMap {
		private Map<String, RequestStatus> map = new HashMap<String, RequestStatus>();

		synchronized public RequestStatus put(String jobID,
				RequestStatus request) {
			Log.d(LOG_TAG, "reqMap.put:" + jobID);
			// Returns the previous status for that job, or null. A duplicate job ID replaces the
			// earlier entry.
			return map.put(jobID, request);
		}

		synchronized public RequestStatus get(String jobID) {
			Log.d(LOG_TAG, "reqMap.get:" + jobID);
			return map.get(jobID);
		}

		synchronized public RequestStatus remove(String jobID) {
			Log.d(LOG_TAG, "reqMap.remove:" + jobID);
			return map.remove(jobID);
		}

		synchronized public boolean contain(String jobID) {
			return map.containsKey(jobID);
		}

		/**
		 * 
		 * @param jobID
		 * @return true is abort success, if false, user need to check jobID is
		 *         exist or not.
		 */
		synchronized public boolean abort(String jobID) {
			boolean result = false;
			if (map.containsKey(jobID)) {
				Log.w(LOG_TAG, jobID + " is been aborted!");
				result = map.get(jobID).abort();
			}
			return result;
		}

		synchronized public boolean isAborted(String jobID) {
			// A job that is not in the map counts as aborted.
			boolean result = true;
			if (map.containsKey(jobID)) {
				result = map.get(jobID).isAborted();
			}

			return result;
		}

		synchronized public void cancel(String jobID) {
			if (map.containsKey(jobID)) {
				map.get(jobID).cancel();
			} else {
				Log.d(LOG_TAG, jobID + " already be cancelled");
			}

		}

		synchronized public boolean isCancelled(String jobID) {
			// A job that is no longer in the map counts as cancelled, so isCanceled stops any call
			// whose job was removed.
			boolean result = true;
			if (map.containsKey(jobID)) {
				result = map.get(jobID).isCancelled();
			} else {
				Log.d(LOG_TAG, jobID + " already be cancelled");
			}

			return result;
		}

		/**
		 * Swaps in a new HTTP request for a job. If the job is already aborted, the new request is
		 * aborted before it is stored, so it cannot run. Otherwise abort is called on the job's
		 * status first, and then the new request is stored. The nested calls to isAborted and
		 * abort re-enter this object's lock, which Java allows for synchronized methods.
		 */
		synchronized public void updateRequest(String jobID,
				HttpRequestBase request) {
			Log.w(LOG_TAG, jobID + " is been updated!");
			if (map.containsKey(jobID)) {
				if (isAborted(jobID)) {
					Log.d(LOG_TAG, jobID + " send key to already aborted!");
					request.abort();
				} else {
					abort(jobID);
				}
				map.get(jobID).setHttpReq(request);
			} else {
				Log.d(LOG_TAG, jobID + " already be cancelled");
			}

		}

		synchronized public void setActive(String jobID, boolean status) {
			if (map.containsKey(jobID)) {
				map.get(jobID).setActive(status);
			} else {
				Log.d(LOG_TAG, jobID + " already be cancelled");
			}
		}

		synchronized public boolean isActive(String jobID) {
			boolean status = false;
			if (map.containsKey(jobID)) {
				status = map.get(jobID).isActive();
			} else {
				Log.d(LOG_TAG, jobID + " already be cancelled");
			}
			return status;
		}

		/**
		 * The no-delete flag is set before cancel, so isCancelWithoutDelete is already true when
		 * the cancel takes effect.
		 */
		synchronized public void cancelWithoutDelete(String jobID) {
			if (map.containsKey(jobID)) {
				map.get(jobID).setNotDeleteUpload(true);
				map.get(jobID).cancel();
			} else {
				Log.d(LOG_TAG, jobID + " already be cancelled");
			}

		}

		synchronized public boolean isCancelWithoutDelete(String jobID) {
			// An unknown job gives true. A known job needs both the no-delete flag and the cancel
			// flag.
			boolean result = true;
			if (map.containsKey(jobID)) {
				result = map.get(jobID).isNotDeleteUpload()
						&& isCancelled(jobID);
			}

			return result;
		}

	};

	/**
	 * Static, so the singleton and the static isCanceled share the same job states.
	 */
	private static RequestMap reqMap = new RequestMap();

	/**
	 * Returns the shared static map, so every caller sees the same object.
	 */
	public RequestMap getReqMap() {
		return reqMap;
	}

	private static HumyoApi instance = null;
	private Context mContext;
	static public Handler loginuiHandler = null;
	static public Handler createHandler = null;

	/**
	 * Number of 2 KB reads between download progress messages: 18 reads, about 36 KB when each
	 * read fills the buffer.
	 */
	private static final int downloadNeedReportProgress = 2 * 9;

	/**
	 * Constructor
	 */
	private HumyoApi() {
		super();
	}

	/**
	 * Creates the single instance on first use. The lock stops two threads from each building one.
	 */
	public static synchronized HumyoApi getInstance() {
		if (instance == null) {
			instance = new HumyoApi();
		}
		return instance;
	}

	/**
	 * Must be set before getToken, which fetches the telephony service from this context.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	public void setLoginUiHandler(Handler handler) {
		HumyoApi.loginuiHandler = handler;
	}

	public void setCreateUserUiHandler(Handler handler) {
		HumyoApi.createHandler = handler;
	}

	/**
	 * A null response from HttpManager becomes error RESPONSE_NULL.
	 */
	private static void checkResponseIsNull(String jobID, HttpResponse response)
			throws ErrorException {
		if (response == null) {
			Log.d(LOG_TAG, jobID + " response is null!!!!!!");
			throw new ErrorException(HumyoConstant.RESPONSE_NULL);
		}
	}

	/**
	 * Sends the auth request through postAPI without the session token, so 401 and 403 are not
	 * turned into MSG_NO_PERMISSION_TO_DO here and instead fall to the service-unavailable branch.
	 * A 200 or 500 reply is parsed as a login response. A body that is not JSON gives
	 * MSG_COOKIE_EXPIRED, an Error status maps its code to a specific ErrorException, and any
	 * other status returns the session token.
	 */
	public String login(HttpGet getAuth_tokenHttpGet, String jobID)
			throws ErrorException, IOException {

		String auth_token = null;

		PostAPIHTTPResponse loginResponse = postAPI(getAuth_tokenHttpGet,
				jobID, false);

		int statusCode = loginResponse.statusCode;
		// A 500 is parsed as well, so an error code carried in its body still reaches the mapping
		// below.
		if (statusCode == HttpStatus.SC_OK
				|| statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			JsonParser.LoginResponse lrep = null;
			try {
				lrep = JsonParser.Json2PostLoginResponse(loginResponse.body);

			} catch (JSONException e) {
				Log.w(LOG_TAG, "JSONException while retrieving content from "
						+ loginResponse.body, e);
				throw new ErrorException(HumyoConstant.MSG_COOKIE_EXPIRED);
			}

			if (lrep.getStatus().equalsIgnoreCase("Error")) {
				String tempStr = lrep.getCode();
				if (tempStr.equalsIgnoreCase("ACCOUNT_NOT_YET_ACTIVATED")) {
					throw new ErrorException(HumyoConstant.MSG_ACCOUNT_NOT_YET_ACTIVATED);
				} else if (tempStr.equalsIgnoreCase("LOGIN_INVALID")
						|| tempStr.equalsIgnoreCase("NO_ACCOUNT")) {
					throw new ErrorException(HumyoConstant.MSG_LOGIN_FAIL_INVALID_USER_OR_PASSWORD);
				} else if (tempStr.equalsIgnoreCase("SERVICE_UNAVAILABLE")) {
					throw new ErrorException(HumyoConstant.MSG_LOGIN_FAIL_SERVICE_UNAVAILABLE);
				} else if (tempStr.equalsIgnoreCase("ACCOUNT_EXPIRED")) {
					throw new ErrorException(HumyoConstant.ERR_AccountExpired);
				}

				// Reached for any Error code not matched above, such as an unrecognised code
				// string.
				throw new ErrorException(HumyoConstant.ERR_UNKNOWN);
			} else {
				auth_token = lrep.getSessionToken();
			}

		} else {
			Log.e(LOG_TAG, "sign in error! " + statusCode);
			throw new ErrorException(HumyoConstant.MSG_LOGIN_FAIL_SERVICE_UNAVAILABLE);
		}

		return auth_token;
	}

	/**
	 * Throws MSG_NO_PERMISSION_TO_DO for 401 or 403 and ERR_AccountExpired for 402. Any other
	 * status returns normally and is left to the caller.
	 */
	public static void isNoPermissionToDo(int statusCode)
			throws ErrorException {
		if (HttpStatus.SC_UNAUTHORIZED == statusCode
				|| HttpStatus.SC_FORBIDDEN == statusCode) {
			throw new ErrorException(HumyoConstant.MSG_NO_PERMISSION_TO_DO);
		} else if (statusCode == HttpStatus.SC_PAYMENT_REQUIRED) {
			throw new ErrorException(HumyoConstant.ERR_AccountExpired);
		}
	}

	private String convertStreamToString(InputStream is, String jobID)
			throws IOException {
		/*
		 * Reads the stream in chunks into a String. Returns null if the job
		 * was cancelled while reading.
		 */
		StringBuilder sb = new StringBuilder(40960);

		BufferedReader reader = null;
		try {
			char[] buffer = new char[8192];

			// An InputStreamReader built without a charset decodes with the platform default
			// encoding.
			reader = new BufferedReader(new InputStreamReader(is));

			int readLen;
			// Cancellation is checked after each read of up to 8192 chars, so a cancelled job
			// stops within one chunk and the text read so far is dropped.
			while ((readLen = reader.read(buffer)) != -1) {
				if (reqMap.isCancelled(jobID)) {
					break;
				}

				sb.append(buffer, 0, readLen);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				// The stream is closed on every path, including a cancel and a read failure.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String bodyString = null;
		// Checked again after the loop, so both a cancel that caused the break and one that landed
		// after the last read give null rather than partial text.
		if (reqMap.isCancelled(jobID)) {
			bodyString = null;
		} else {
			bodyString = sb.toString();
		}

		return bodyString;
	}

	/**
	 * Streams a GET response into a local file. When a handler is given, it posts
	 * MSG_DOWNLOAD_START and then MSG_DOWNLOAD_PROGRESS at intervals. Cancellation is checked
	 * before and after the request and on every third read. A 404 gives ERR_FileNotFound, a 200 or
	 * 202 writes the file, and any other status gives MSG_DOWNLOAD_FINISH_FAIL.
	 */
	public void downloadFile(HttpGet httpget, File file_inPhone,
			Handler progressHandler, String jobID) throws ErrorException,
			IOException, Exception {

		Log.d(LOG_TAG, "downloadFile:" + httpget.getURI());

		InputStream instream = null;
		FileOutputStream outputStream = null;

		boolean isSendProgress = true;
		if (progressHandler == null)
			isSendProgress = false;

		HttpResponse response;
		DataManager.DownloadFileResult result = new DataManager.DownloadFileResult();
		result.setCheckedWithServer(true);

		// Download cancels throw MSG_DOWNLOAD_FINISH_CANCELLED, while the other calls use
		// OPERATION_CANCEL or MSG_UPLOAD_FINISH_CANCELLED.
		isCanceled(jobID, HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED);
		if (isSendProgress) {
			// notify the start of downloading
			TaskResult taskResult = new TaskResult();
			taskResult.setJobID(jobID);
			sendProgress(progressHandler, HumyoConstant.MSG_DOWNLOAD_START, taskResult);
		}
		response = HttpManager.execute(httpget, jobID);

		isCanceled(jobID, HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED);
		checkResponseIsNull(jobID, response);

		int http_status = response.getStatusLine().getStatusCode();
		Log.d(LOG_TAG, "Download file response code " + http_status);

		isNoPermissionToDo(http_status);

		if (http_status == HttpStatus.SC_NOT_FOUND) {
			// 404
			throw new ErrorException(HumyoConstant.ERR_FileNotFound);
		}

		else if ((http_status == HttpStatus.SC_OK)
				|| (http_status == HttpStatus.SC_ACCEPTED)) {

			try {
				// Opening the stream creates or truncates the file. Any failure, such as a missing
				// parent folder, becomes ERR_NORIGHT2WRITEFILE.
				outputStream = new FileOutputStream(file_inPhone);
			} catch (Exception e) {
				throw new ErrorException(HumyoConstant.ERR_NORIGHT2WRITEFILE);
			}

			try {
				HttpEntity entity = response.getEntity();
				try {
					instream = entity.getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					throw new ErrorException(HumyoConstant.ERR_UnknowException);
				}
				long downloadSize = 0;
				int count = 0;
				// HttpClient returns a negative length when the server sent none, and the fileSize
				// > 0 test below then turns progress reporting off.
				long fileSize = entity.getContentLength();
				int bytesRead = 0;

				byte[] buffer = new byte[1024 * 2];

				while ((bytesRead = instream.read(buffer)) != -1) {
					// count drives three intervals: a cancel check on every 3rd read, the active
					// flag on every 7th, and progress from the 18th. count resets to 0 only when
					// progress is sent, so with no handler or an unknown size it keeps growing and
					// the modulo tests still fire.
					count++;

					if (count % 3 == 0)
						isCanceled(jobID, HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED);

					if (count % 7 == 0)
						reqMap.setActive(jobID, true);

					// send the download progress
					if (isSendProgress && fileSize > 0 && (count >= downloadNeedReportProgress)) {

						count = 0;
						TaskResult taskResult = new TaskResult();
						taskResult.setJobID(jobID);
						// Uses the bytes written before this chunk. If every read fills the
						// 2048-byte buffer, the first report sees 17 chunks, or 34816 bytes; for a
						// 100000-byte file that gives 34. The multiply is done in long, so large
						// files do not overflow before the divide.
						Integer progressVal = new Integer(
								(int) (downloadSize * 100 / fileSize));
						taskResult.setSuccessResult(progressVal);

						sendProgress(progressHandler, HumyoConstant.MSG_DOWNLOAD_PROGRESS, taskResult);
					}

					outputStream.write(buffer, 0, bytesRead);
					downloadSize += bytesRead;

				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Both streams are closed whether the copy finished, was cancelled or failed, and
				// the partly written file stays on disk.
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (IOException e) {
						// do nothing
					}
				if (instream != null)
					try {
						instream.close();
					} catch (IOException e) {
						// do nothing
					}
			}

		} else {
			throw new ErrorException(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL);
		}
	}

	/**
	 * Only 204 counts as success. A 404 gives ERR_Node2DeleteNotFound and any other status gives
	 * MSG_DELETE_FAIL. Cancellation is checked only before the request.
	 */
	public void deleteFile(HttpDelete httpdelete, String jobID)
			throws ErrorException, IOException {

		Log.d(LOG_TAG, "deleteFile:" + httpdelete.getURI());

		HttpResponse response;

		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);

		response = HttpManager.execute(httpdelete, jobID);

		checkResponseIsNull(jobID, response);

		int http_status = response.getStatusLine().getStatusCode();
		Log.d(LOG_TAG, "deletefile response code " + http_status);

		isNoPermissionToDo(http_status);

		if ((http_status == HttpStatus.SC_NO_CONTENT)) {
			// success
		} else {
			Log.w(LOG_TAG, "Error delete file " + http_status);

			if (http_status == 404)
				throw new ErrorException(HumyoConstant.ERR_Node2DeleteNotFound);
			else
				throw new ErrorException(HumyoConstant.MSG_DELETE_FAIL);
		}
	}

	/**
	 * The message is built from progressHandler and delivered on that handler's thread. Nothing is
	 * sent while DataManager.uihandler is null.
	 */
	public void sendProgress(Handler progressHandler, int messageID,
			TaskResult resultData) {
		if (DataManager.uihandler != null) {
			Message msg = progressHandler.obtainMessage(messageID, resultData);
			msg.sendToTarget();
		}
	}

	public void putFile(String file_inPhone, HttpPut httpput, long from,
			Handler progressHandler, String jobID) throws ErrorException,
			IOException {

		Log.d(LOG_TAG, "putFile:" + httpput.getURI() + " from: " + from
				+ " for file: " + file_inPhone);

		HttpResponse response;

		isCanceled(jobID, HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED);

		File file = new File(file_inPhone);

		if (!file.exists()) {
			Log.e(LOG_TAG, "put file not exist");
			throw new ErrorException(HumyoConstant.ERR_LocalFileNotExist);
		}

		// Inclusive end offset. An empty file gives -1, so even from = 0 fails with
		// MSG_UPLOAD_FINISH_FAIL.
		long to = file.length() - 1;

		if (from > to) {
			Log.e(LOG_TAG, "from > to");
			throw new ErrorException(HumyoConstant.MSG_UPLOAD_FINISH_FAIL);
		}

		String contentRangeStr = "bytes " + from + "-" + to + "/*";
		// Content-Range: bytes 200-1000/2000

		try {
			FileEntityWithRange reqEntity = new FileEntityWithRange(file,
					"application/octet-stream", this, progressHandler, from, to,
					jobID);
			if (from > 0) {
				httpput.setHeader("Content-Range", contentRangeStr);
			}
			httpput.setEntity(reqEntity);

			TaskResult taskResult = new TaskResult();
			taskResult.setJobID(jobID);
			// The start message goes out only after the entity is built, so a file that cannot be
			// opened fails without sending one.
			sendProgress(progressHandler, HumyoConstant.MSG_UPLOAD_START, taskResult);

			response = HttpManager.execute(httpput, jobID);

		} catch (FileNotFoundException e) {
			Log.w(LOG_TAG, "build upload stream error");
			e.printStackTrace();
			throw new ErrorException(HumyoConstant.ERR_LocalFileNotExist);
		} catch (IOException e) {
			throw e;
		}

		checkResponseIsNull(jobID, response);

		int http_status = response.getStatusLine().getStatusCode();
		Log.d(LOG_TAG, "putFile: " + http_status);

		isNoPermissionToDo(http_status);

		if ((http_status == HttpStatus.SC_CREATED)
				|| (http_status == HttpStatus.SC_OK)) {
			// success
		} else if (http_status == 507) {
			throw new ErrorException(HumyoConstant.MSG_UPLOAD_INSUFFICIENT_STORAGE);
		} else if (http_status == 409) {
			throw new ErrorException(HumyoConstant.ERR_UploadFolderNotExist);
		} else {
			throw new ErrorException(HumyoConstant.MSG_UPLOAD_FINISH_FAIL);
		}

	}

	/**
	 * Sends a HEAD request, adding If-None-Match when an ETag is given, and returns the status
	 * with the ETag, Last-Modified and Content-Length headers. Apart from 401, 402 and 403 it
	 * never throws on status, so a 304 or 404 comes back as a FileHeaders whose statusCode the
	 * caller must check.
	 */
	public FileHeaders headFile(String ifNoneMatch_ETag,
			HttpHead headFileHttpHead, String jobID) throws ErrorException,
			IOException {

		Log.d(LOG_TAG, "headFile for " + headFileHttpHead.getURI() + " " + jobID);

		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);

		HttpResponse response;

		HttpHead httpget = headFileHttpHead;
		if (ifNoneMatch_ETag != null)
			httpget.addHeader("If-None-Match", ifNoneMatch_ETag);
		response = HttpManager.execute(httpget, jobID);

		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);
		checkResponseIsNull(jobID, response);

		int http_status = response.getStatusLine().getStatusCode();
		Log.d(LOG_TAG, http_status + " head file ");

		isNoPermissionToDo(http_status);

		FileHeaders tempFileHeaders = new FileHeaders();
		tempFileHeaders.setStatusCode(http_status);

		Header[] headers = response.getAllHeaders();

		// Header names are matched ignoring case, and a repeated header keeps its last value.
		for (Header header : headers) {

			String tempStr = header.getName();
			if (tempStr.equalsIgnoreCase("ETag"))
				tempFileHeaders.setEtag(header.getValue());
			else if (tempStr.equalsIgnoreCase("Last-Modified"))
				tempFileHeaders.setLast_Modified(header.getValue());
			else if (tempStr.equalsIgnoreCase("Content-Length"))
				tempFileHeaders.setContent_Length(header.getValue());
		}

		return tempFileHeaders;
	}

	/**
	 * Shared path for JSON calls. With useSessionToken the request goes through
	 * HttpManager.execute and 401, 402 and 403 throw. Without it, HttpManager.executeLogin is used
	 * and those codes come back as a plain status. A 200 or 500 reply must carry a body, which is
	 * read into body. Any other status is only logged and returned with an empty body, leaving the
	 * decision to the caller.
	 */
	public PostAPIHTTPResponse postAPI(HttpUriRequest httpreq, String jobID,
			boolean useSessionToken) throws ErrorException, IOException {

		Log.d(LOG_TAG, "postAPI for " + jobID);
		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);

		HttpResponse response;
		if (useSessionToken) {
			response = HttpManager.execute(httpreq, jobID);
		} else {
			response = HttpManager.executeLogin(httpreq);
		}

		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);
		checkResponseIsNull(jobID, response);

		PostAPIHTTPResponse apiResponse = new PostAPIHTTPResponse();
		int http_status = response.getStatusLine().getStatusCode();

		if (useSessionToken)
			isNoPermissionToDo(http_status);

		apiResponse.statusCode = http_status;
		if ((http_status == HttpStatus.SC_OK)
				|| (http_status == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				Log.e(LOG_TAG, "2post API get empty eintity!!");
				throw new ErrorException(HumyoConstant.RESPONSE_EMPTYENTITY);
			}
			InputStream instream = entity.getContent();
			String bodyString = convertStreamToString(instream, jobID);
			Log.d(LOG_TAG, "post dir fetch end");
			// A null body means the job was cancelled while reading. isCanceled then throws
			// OPERATION_CANCEL; if it does not, RESPONSE_EMPTYENTITY follows.
			if (bodyString == null) {
				isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);
				Log.e(LOG_TAG, "1post API get empty eintity!!");
				throw new ErrorException(HumyoConstant.RESPONSE_EMPTYENTITY);
			}
			apiResponse.body = bodyString;
		} else {
			Log.w(LOG_TAG,
					"Error " + http_status + " post API "
							+ httpreq.getURI());
		}

		return apiResponse;

	}

	/**
	 * Throws the given code when the job is cancelled or no longer registered, because
	 * RequestMap.isCancelled reports true for an unknown ID.
	 */
	public static void isCanceled(String jobID, int errorCode)
			throws ErrorException {
		if (reqMap.isCancelled(jobID)) {
			throw new ErrorException(errorCode);
		}
	}

	/**
	 * Runs a MOVE request built by HttpManager and checks cancellation before and after it.
	 */
	public void moveNode(HttpManager.HttpMove httpmove, String jobID)
			throws ErrorException, IOException {

		HttpResponse response;

		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);

		response = HttpManager.execute(httpmove, jobID);

		isCanceled(jobID, HumyoConstant.OPERATION_CANCEL);
		checkResponseIsNull(jobID, response);

		int httpStatus = response.getStatusLine().getStatusCode();

		isNoPermissionToDo(httpStatus);

		// Only 201 counts as success. 404 gives ERR_Node2MoveNotFound, 412 gives
		// ERR_NameConflicted, and anything else gives MSG_MOVE_FAIL.
		if (httpStatus == HttpStatus.SC_CREATED) {
			// all is ok
		} else {
			Log.w(LOG_TAG, httpStatus + " moveNode");

			if (httpStatus == HttpStatus.SC_NOT_FOUND) {
				throw new ErrorException(HumyoConstant.ERR_Node2MoveNotFound);
			} else if (httpStatus == HttpStatus.SC_PRECONDITION_FAILED) {
				throw new ErrorException(HumyoConstant.ERR_NameConflicted);
			}

			throw new ErrorException(HumyoConstant.MSG_MOVE_FAIL);
		}
	}

	/**
	 * Builds a GetTokenRequest JSON holding the API key, the secret and the device ID as SourceID.
	 * It posts this without the session token and returns the token parsed from a 200 reply. A
	 * non-200 status, or a reply with no token, gives MSG_CREATE_USER_FAILED.
	 */
	public String getToken(HttpPost httpPost, String jobID)
			throws JSONException, ErrorException, IOException {
		String token;

		// the device's IMEI is sent as the source id
		String IMEI = null;
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			IMEI = tm.getDeviceId();
		}

		// A null or empty device ID is replaced with a fixed default, so SourceID is always sent.
		if (IMEI == null || (IMEI != null && IMEI.equalsIgnoreCase(""))) {
			IMEI = "000000000000000";
		}

		JSONObject jsonRequestObjectHolder = new JSONObject();
		JSONObject jsonRequestObject = new JSONObject();

		jsonRequestObject.put("APIKey", HumyoConstant.TERRA_SaaS_APIKey);
		jsonRequestObject.put("Secret", "YOUR_API_SECRET");
		jsonRequestObject.put("SourceID", IMEI);
		jsonRequestObjectHolder.put("GetTokenRequest", jsonRequestObject);

		// No charset is given, so HttpClient's StringEntity uses its default of ISO-8859-1, unlike
		// createUser, which passes utf-8.
		httpPost.setEntity(new StringEntity(jsonRequestObjectHolder
				.toString()));

		PostAPIHTTPResponse response = postAPI(httpPost, jobID, false);
		if (HttpStatus.SC_OK != response.statusCode) {
			throw new ErrorException(HumyoConstant.MSG_CREATE_USER_FAILED);
		}

		token = JsonParser.Json2GetToken(response.body);
		if (token == null) {
			Log.e(LOG_TAG, "wrong getToken " + response.body);
			throw new ErrorException(HumyoConstant.MSG_CREATE_USER_FAILED);
		}

		return token;
	}

	/**
	 * Gets a token through getToken on the given request, then posts a CreateUserRequest on a new
	 * HttpPost to the create-user endpoint and returns the expiry date from the reply. The new
	 * request is registered through updateRequest before posting; updateRequest calls abort on the
	 * job's status and then stores this request.
	 */
	public String createUser(HttpPost httppost, HumyoAccount account,
			String jobID) throws JSONException, ErrorException, IOException {

		String expiringDate;

		String token = getToken(httppost, jobID);

		JSONObject jsonRequestObjectHolder = new JSONObject();
		JSONObject jsonRequestObject = new JSONObject();
		jsonRequestObject.put("Token", token);
		jsonRequestObject.put("Email", account.getEmail());
		jsonRequestObject.put("Password", account.getPassword());
		jsonRequestObject.put("FirstName", account.getFirstName());
		jsonRequestObject.put("LastName", account.getLastName());
		jsonRequestObject.put("Country", account.getCountry());
		jsonRequestObject.put("Locale", account.getLocale());
		jsonRequestObject.put("VID", HumyoConstant.TERRA_SaaS_VID);
		jsonRequestObject.put("PID", HumyoConstant.TERRA_SaaS_PID);
		jsonRequestObject.put("SN", "ZZMJ-0000-0000-0000-0000");
		jsonRequestObject.put("SubscribeFlag", account.getSubscribeFlag());
		jsonRequestObjectHolder.put("CreateUserRequest", jsonRequestObject);

		HttpPost createUserHttpPost = new HttpPost(
				HumyoConstant.TERRA_SaaS_CreateUser);
		// utf-8 keeps non-ASCII names and other text intact in the body.
		createUserHttpPost.setEntity(new StringEntity(jsonRequestObjectHolder
				.toString(), "utf-8"));

		reqMap.updateRequest(jobID, createUserHttpPost);
		PostAPIHTTPResponse response = postAPI(createUserHttpPost, jobID, false);

		if (HttpStatus.SC_OK != response.statusCode) {
			throw new ErrorException(HumyoConstant.MSG_CREATE_USER_FAILED);
		}
		JsonParser.CreateUserResponse cResponse = JsonParser
				.Json2CreateUserResponse(response.body);
		int returnCode = cResponse.code;
		// A code of 0 is success and returns the expiry date. One specific code maps to
		// MSG_CREATE_USER_USER_EXISTED, and any other code gives MSG_CREATE_USER_FAILED.
		if (returnCode == 0) {
			expiringDate = cResponse.expireDate;
		} else if (96000004 == returnCode) {
			// account already exists
			throw new ErrorException(HumyoConstant.MSG_CREATE_USER_USER_EXISTED);
		} else {
			Log.e(LOG_TAG, "create user error " + response.body);
			throw new ErrorException(HumyoConstant.MSG_CREATE_USER_FAILED);

		}

		return expiringDate;
	}

}
