/*
 * Uploads a local file with HTTP PUT, either as a new file under a parent URI or by resuming a
 * partial file already on the server. A new upload first removes any saved resume job and deletes
 * its remote partial, then uses HEAD requests to pick a free name, and saves resume info before
 * the PUT. A resume upload uses HEAD to check that the target exists and is partial, then
 * continues from its reported length. A daemon timer runs TimerTaskUpload while the job's
 * request-map entry is marked active; that entry is checked for cancel state, then aborted and
 * removed when run ends. The finally block decides whether to drop the resume record, delete the
 * local file and clean up the remote partial.
 */
package com.pelsavio.safesync.datamanager;

import android.os.Handler;
import android.util.Log;

import com.pelsavio.safesync.humyo.FileHeaders;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.RequestStatus;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Timer;

import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;

class UploadFileTask extends RunTasks {
	/**
	 * True means upload to parentURI + fileName; false means parentURI is the full path of a
	 * partial remote file to resume.
	 */
	boolean isNormalUpload = true;
	Timer timer = new Timer(true);
	private String parentURI = null;

	private String fileName = null;

	private String localPath = null;

	/**
	 * Cleared after the first local delete so the file is not deleted twice in the finally block.
	 */
	private boolean isNeedDeleteLocal = false;

	@Override
	public void runBody() throws Exception {
	}

	public UploadFileTask(String jobID, Handler handler, String localPath,
			String parentURI, String fileName, boolean isNormalUpload,
			boolean isNeedDeleteLocal, Object extraObj) {
		super(jobID, handler, null, extraObj);
		request = new HttpPut();
		this.isNormalUpload = isNormalUpload;
		this.fileName = fileName;
		this.localPath = localPath;
		this.parentURI = parentURI;
		this.isNeedDeleteLocal = isNeedDeleteLocal;
	}

	/**
	 * Returns the first name whose HEAD gets 404. For "a.tar.gz" it tries "a.tar.gz", then
	 * "a.tar(1).gz" through "a.tar(9).gz"; "(10)" is built but never probed.
	 */
	private String checkNames(String parentURI, String expectedName)
			throws ErrorException, IOException {
		int lastdot = expectedName.lastIndexOf(".");

		String nameBody, nameExt;
		// lastdot > 0 gives a name with a leading dot, such as ".profile", no extension.
		if (lastdot > 0) {
			nameBody = expectedName.substring(0, lastdot);
			nameExt = expectedName.substring(lastdot);
		} else {
			nameBody = expectedName;
			nameExt = "";
		}

		Log.d(LOG_TAG, "checking name for " + expectedName);
		String name = expectedName;

		boolean flag = false;
		HttpHead request = new HttpHead();
		// Registering the HEAD under jobID lets a cancel abort it.
		requestMap.updateRequest(jobID, request);
		for (int i = 1; i <= 10; i++) {
			request.setURI(URI.create(parentURI + name));
			FileHeaders headers = humyo.headFile(null, request, jobID);

			// Only a 404 counts as free; any other status counts as taken.
			if (404 == headers.getStatusCode()) {
				flag = true;
				break;
			}
			name = nameBody + "(" + i + ")" + nameExt;
		}
		// If no free name is found, the original name is used and the PUT targets the existing
		// path.
		if (!flag)
			name = expectedName;
		Log.d(LOG_TAG, "checking name finished");
		return name;
	}

	@Override
	protected void handleCustomException(ErrorException e) {
	}

	@Override
	public void run() {
		boolean isFailed = false, isDeleteFile = true;
		String UploadedToPath = null;
		long range = 0;
		TimerTaskUpload timerTaskUpload = new TimerTaskUpload(timer, jobID,
				humyo.getReqMap());
		humyo.getReqMap().setActive(jobID, true);
		// First run after 4000 ms, then every 24000 ms.
		timer.schedule(timerTaskUpload, 4000L, 24000L);
		try {
			if (isNormalUpload == true) {
				DataManager.ResumeUploadFileInfo resumeUploadInfo = dm
						.resumeInfo();
				String uploadLocalPath = resumeUploadInfo.uploadLocalPath;
				// A non-null path means an earlier upload was left unfinished. Its record and
				// remote partial are removed first, and a failed delete is only logged.
				if (uploadLocalPath != null) {
					Log.w(LOG_TAG, "resume job detected before doing upload!");
					dm.removeUploadFileTask();
					DeletePartial deletePartial = new DeletePartial(jobID, handler,
							resumeUploadInfo.uploadRemotePath, null);

					requestMap.updateRequest(jobID, deletePartial.request);
					try {
						deletePartial.runBody();
					} catch (Exception e) {
						e.printStackTrace();
						Log.w(LOG_TAG, "before upload delete resume task error");
					}
					// Checked after the delete because a cancel or loss of activity may occur
					// while it runs.
					if (humyo.getReqMap().isCancelled(jobID)) {
						throw new ErrorException(HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED);
					}
					if (!humyo.getReqMap().isActive(jobID)) {
						throw new ErrorException(HumyoConstant.ERR_NetworkIOException);
					}

				}
				fileName = checkNames(parentURI, fileName);
				UploadedToPath = parentURI + fileName;
				// Saved before the PUT so an interrupted upload can later be resumed or cleaned
				// up.
				dm.saveUploadFileTask(localPath, UploadedToPath, isNeedDeleteLocal);
			} else {
				UploadedToPath = parentURI;
				HttpHead httpHead = new HttpHead(UploadedToPath);
				requestMap.updateRequest(jobID, httpHead);
				FileHeaders status = humyo.headFile(null, httpHead, jobID);
				int statusCode = status.getStatusCode();
				if (statusCode == 404) {
					throw new ErrorException(HumyoConstant.ERR_FileNotFound);
				} else if (statusCode != 200) {
					throw new ErrorException(HumyoConstant.MSG_UPLOAD_FINISH_FAIL);
				}

				if (DataManager.isPartial(status) == false) {
					throw new ErrorException(HumyoConstant.ERR_FileAlreadyUploadedCompletelyinServer);
				}
				// The server's length becomes the start offset. With 1048576 bytes already stored,
				// putFile continues from there.
				range = status.getContent_Length();
			}
			request = new HttpPut(UploadedToPath);
			requestMap.updateRequest(jobID, request);
			humyo.putFile(localPath, (HttpPut) request, range, handler, jobID);
			// The resume record is dropped only after putFile returns normally.
			dm.removeUploadFileTask();
			handleSuccess(HumyoConstant.MSG_UPLOAD_FINISH_SUCC, null);
		} catch (ErrorException e) {
			int errno = e.errno();

			// These codes end the job for good, so the resume record is dropped and the local file
			// may be deleted. Other codes keep both so the upload can resume.
			if (errno == HumyoConstant.OPERATION_CANCEL
					|| errno == HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED
					|| errno == HumyoConstant.ERR_LocalFileNotExist
					|| errno == HumyoConstant.ERR_AccountExpired
					|| errno == HumyoConstant.MSG_NO_PERMISSION_TO_DO
					|| errno == HumyoConstant.MSG_UPLOAD_INSUFFICIENT_STORAGE
					|| errno == HumyoConstant.ERR_UploadFolderNotExist
					|| errno == HumyoConstant.ERR_FileAlreadyUploadedCompletelyinServer
					|| errno == HumyoConstant.ERR_FileNotFound
					|| errno == HumyoConstant.RESPONSE_NULL) {
				isFailed = true;
			} else {
				isDeleteFile = false;
			}
			// Cancel-without-delete keeps the local file, the resume record and the remote part.
			if ((errno == HumyoConstant.OPERATION_CANCEL || errno == HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED)
					&& humyo.getReqMap().isCancelWithoutDelete(jobID)) {
				// Don't remove un-completed part in remote server
				isDeleteFile = false;
				isFailed = false;
			}

			if (errno == HumyoConstant.OPERATION_CANCEL) {
				handleError(HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED);
			} else if (errno == HumyoConstant.RESPONSE_NULL) {
				handleError(HumyoConstant.MSG_UPLOAD_FINISH_FAIL);
			} else {
				handleError(errno);
			}
		} catch (InterruptedIOException e) {
			e.printStackTrace();
			// The IOException subclasses are caught before IOException. Network failures keep the
			// local file and resume record.
			isDeleteFile = false;
			handleError(HumyoConstant.ERR_NetworkIOException);
		} catch (UnknownHostException e) {

			isDeleteFile = false;
			handleError(HumyoConstant.ERR_UnknownHost);
		} catch (IOException e) {
			e.printStackTrace();

			Log.d(LOG_TAG, "network exception");
			isDeleteFile = false;
			handleError(HumyoConstant.ERR_NetworkIOException);

		} catch (Exception e) {

			isDeleteFile = false;

			e.printStackTrace();
			handleError(HumyoConstant.ERR_UnknowException);
		} finally {
			boolean isRemovedUploadResume = false;
			if (isFailed) {
				dm.removeUploadFileTask();
				isRemovedUploadResume = true;
			}

			// isDeleteFile starts true, so a successful upload deletes the local file when
			// requested.
			if (isDeleteFile && isNeedDeleteLocal) {
				try {
					new java.io.File(localPath).delete();
				} catch (Exception e) {

				}
				isNeedDeleteLocal = false;
			}

			// A cancel overrides earlier choices. Unless it is a cancel-without-delete, it forces
			// the failure and delete flags, so the record and local file are removed even after a
			// network error.
			if (humyo.getReqMap().isCancelled(jobID)) {
				Log.d(LOG_TAG, "Cancel current job!");
				if (humyo.getReqMap().isCancelWithoutDelete(jobID)) {
					// Don't remove un-completed part in remote side.
				} else {
					isDeleteFile = true;
					isFailed = true;
					sendMessage(HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED);
				}
			}

			if (isFailed && !isRemovedUploadResume) {

				Log.d(LOG_TAG, "Interrupt upload through exception!!");

				dm.removeUploadFileTask();
			}

			if (isDeleteFile && isNeedDeleteLocal) {
				Log.d(LOG_TAG, "Interrupt upload through exception!");
				try {
					new java.io.File(localPath).delete();
				} catch (Exception e) {

				}
			}
			// Aborts this job's requests before any remote cleanup.
			humyo.getReqMap().abort(jobID);

			// if current request is cancelled, we really need to delete
			// current remote temp file also.
			if (humyo.getReqMap()
					.isCancelled(jobID)) {
				if (humyo.getReqMap().isCancelWithoutDelete(jobID)) {
					// Don't remove un-completed part in remote side.
				} else {

					// Do remote clean task.
					Log.d(LOG_TAG, "Doing remote clean task!");
					// UploadedToPath is still null if the failure came before the target was
					// chosen, for example inside checkNames.
					if (UploadedToPath != null) {
						// Cleanup runs under a new job id because jobID is already aborted. That
						// entry is aborted and removed whether or not the delete succeeds.
						String cleanPathTaskID = DataManager.genJobID();
						DeletePartial deletePartial = new DeletePartial(
								cleanPathTaskID, handler, UploadedToPath,
								null);
						humyo.getReqMap().put(cleanPathTaskID, new RequestStatus(deletePartial.request));
						try {
							deletePartial.runBody();
						} catch (Exception e) {
						} finally {
							requestMap.abort(cleanPathTaskID);
							requestMap.remove(cleanPathTaskID);
						}
					}
				}

			}

			// Removed last so the cancel checks above can still read this entry.
			humyo.getReqMap().remove(jobID);
		}
	}
}
