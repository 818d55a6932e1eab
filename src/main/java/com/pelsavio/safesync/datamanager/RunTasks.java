/*
 * Shared lifecycle for background server jobs. run calls the subclass's runBody and maps each
 * exception type to an error code. It always finishes by calling beforeAbort and then aborting and
 * removing the job's request from the shared request map. Subclasses report through handleSuccess
 * and handleError, which fill the TaskResult and send it to the handler unless the job was
 * cancelled. Every task shares the static DataManager, HumyoApi and request map.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

abstract class RunTasks implements Runnable {
	protected String jobID = null;
	protected Handler handler = null;
	/**
	 * Obtained from the handler in the four-argument constructor and reused by sendMessage.
	 */
	protected Message message = null;
	/**
	 * When true, messages go out only if handler is DataManager.uihandler.
	 */
	protected boolean checkWithUIHandler = true;
	protected TaskResult taskResult = new TaskResult();
	protected String jobURL = null;
	/**
	 * Subclasses set this in their constructors and may replace it during runBody.
	 */
	protected HttpRequestBase request = null;
	
	public static final String LOG_TAG = "SafeSync.RunTasks";
	protected static DataManager dm = DataManager.getInstance();
	protected static HumyoApi humyo = HumyoApi.getInstance();
	protected static HumyoApi.RequestMap requestMap = humyo.getReqMap();
	
	public RunTasks(String jobID, Handler handler, String url, Object extraData) {
		this.jobID = jobID;
		this.handler = handler;
		this.jobURL = url;
		if (handler != null) {
			message = handler.obtainMessage();
		}
		taskResult.setJobID(jobID);
		taskResult.setExtraObject(extraData);
	}
	
	/**
	 * Leaves handler and message null, so sendMessage does nothing for tasks built this way.
	 */
	public RunTasks(String jobID, String url) {
		this.jobID = jobID;
		this.jobURL = url;
	}
	
	public String getJobID() {
		return jobID;
	}
	
	public HttpRequestBase getRequest() {
		return request;
	}
	
	public void sendMessage(int msgType) {
		if (handler != null) {
			// Some tasks only report to the UI thread handler.
			if (checkWithUIHandler == false || 
					(DataManager.uihandler != null && handler.equals(DataManager.uihandler)) ) {
				if (message != null) {
					message.what = msgType;
					message.obj = taskResult;
					message.sendToTarget();
				}
			}
		}
	}
	
	protected void beforeAbort() {
		
	}
	
	/**
	 * OPERATION_CANCEL sends nothing; RESPONSE_NULL and RESPONSE_EMPTYENTITY become defaultErrno;
	 * any other errno is sent unchanged.
	 */
	protected void filterErrorException(ErrorException e, int defaultErrno) {
		int errno = e.errno();
		
		if (errno != HumyoConstant.OPERATION_CANCEL) {
			if (errno == HumyoConstant.RESPONSE_EMPTYENTITY || errno == HumyoConstant.RESPONSE_NULL) {
				errno = defaultErrno;
			}
			handleError(errno);
		}
	}
	
	public void run() {
		// The IOException subclasses must be caught before IOException itself, or they would all
		// map to ERR_NetworkIOException.
		try {
			runBody();
		} catch (ErrorException e) {
			handleCustomException(e);
		} catch (JSONException e) {
			// Errors from parsing JSON server bodies become MSG_JSON_PARSE_ERROR.
			handleError(HumyoConstant.MSG_JSON_PARSE_ERROR);
		} catch (InterruptedIOException e) {
			handleError(HumyoConstant.ERR_NetworkIOException);
		} catch (UnknownHostException e) {
			handleError(HumyoConstant.ERR_UnknownHost);
		} catch (SocketException e) {
			handleError(HumyoConstant.ERR_Network_unreachable);
		} catch (IOException e) {
			e.printStackTrace();
			handleError(HumyoConstant.ERR_NetworkIOException);
		} catch (Exception e) {
			e.printStackTrace();
			handleError(HumyoConstant.ERR_UnknowException);
		} finally {
			// beforeAbort runs before the request leaves the map, so a subclass can still check
			// its cancel state.
			beforeAbort();
			humyo.getReqMap().abort(jobID);
			humyo.getReqMap().remove(jobID);
		}
	}
	
	abstract public void runBody() throws Exception;	
	abstract protected void handleCustomException(ErrorException e);
	
	public void handleSuccess(int taskTypeSuccess, Object obj) {
		// A cancelled job gets no success message, even if runBody finished.
		if (humyo.getReqMap().isCancelled(jobID) == false) {
			taskResult.setIsSuccessResult(true);
			taskResult.setSuccessResult(obj);
			sendMessage(taskTypeSuccess);
		}
	}
	
	public void handleError(int taskTypeError) {
		Log.w(LOG_TAG, "job error: " + taskTypeError);
		if (humyo.getReqMap().isCancelled(jobID) == false) {
			taskResult.setIsSuccessResult(false);
			sendMessage(taskTypeError);
		}
	}
}
