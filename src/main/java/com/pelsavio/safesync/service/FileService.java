/*
 * Queues file uploads and downloads for a SessionManager built from the stored account settings.
 * Start intents whose flags equal 1 carry an action name. Upload and Download turn the parcelled
 * FileInfo items into TransferTask objects on the matching TransferQueue. Pause and Resume act on
 * both queues and are gated by the running flag. Each direction keeps a parallel item list and a
 * count; the cancel and reset methods use the same index in the list and the queue, and resumeAll
 * restarts each queue from its count. Bound clients register Handlers for event messages, and
 * stopIfIdle stops the service once each count equals its list size.
 */
package com.pelsavio.safesync.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.pelsavio.safesync.common.Constants;
import com.pelsavio.safesync.model.FileDownload;
import com.pelsavio.safesync.model.FileInfo;
import com.pelsavio.safesync.model.FileUpload;
import com.pelsavio.safesync.model.SessionManager;
import com.pelsavio.safesync.model.TransferCallback;
import com.pelsavio.safesync.model.TransferObserver;
import com.pelsavio.safesync.util.AppSettings;

import java.util.ArrayList;

public class FileService extends Service {
	static final String TAG = FileService.class.getSimpleName();
	private ConnectivityReceiver connectivityReceiver;
	private SessionManager manager;

	/**
	 * True until a Pause intent arrives, so Pause and Resume act only when the state actually
	 * changes.
	 */
	boolean running;

	public FileService() {
		// The receiver is created here but only registered in onCreate, once the service has a
		// context.
		connectivityReceiver = new ConnectivityReceiver(this);
		running = true;
	}

	private final IBinder binder = new FileServiceBinder(this);
	
	Handler uploadHandler = null;
	/**
	 * Set by the setters and cleared by stopIfIdle; of the three, only hasEventHandler is read in
	 * this class, where it gates the pauseAll and resumeAll messages.
	 */
	boolean hasUploadHandler = false;
	Handler downloadHandler = null;
	boolean hasDownloadHandler = false;
	Handler eventHandler = null;
	boolean hasEventHandler = false;

	/**
	 * FileInfo items in queued order; a position here is the same position in uploadQueue, so
	 * every cancel or reset removes from both.
	 */
	ArrayList uploadItems = new ArrayList();
	/**
	 * stopIfIdle compares it with uploadItems.size(), cancels use it to split earlier positions
	 * from the current one, and resumeAll restarts the queue from it.
	 */
	int uploadCount = 0;
	/**
	 * Guards writes to uploadCount, even inside methods that already hold the service monitor.
	 */
	final Object uploadLock = new Object();
	private TransferQueue uploadQueue = new TransferQueue("Upload");
	private TransferCallback uploadCallback = new UploadCallback(this);
	private TransferObserver uploadObserver = new UploadObserver(this);

	ArrayList downloadItems = new ArrayList();
	/**
	 * Same roles as the upload count and lock, for downloads.
	 */
	int downloadCount = 0;
	final Object downloadLock = new Object();
	private TransferQueue downloadQueue = new TransferQueue("Download");
	private TransferCallback downloadCallback = new DownloadCallback(this);
	private TransferObserver downloadObserver = new DownloadObserver(this);

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Bind FileService");
		return binder;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		
		// Settings must be initialised and loaded before the account and password are read for the
		// SessionManager.
		AppSettings.init(this);
		AppSettings.load("2130903066");

		manager = new SessionManager(
			AppSettings.getAccount(),
			AppSettings.getPassword(),
			Constants.apiHost,
			Constants.apiPort
		);
		// Listens for connectivity changes; onDestroy unregisters this same receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
		Log.d(TAG, "FileService onCreate");
	}

	@Override
	public void onDestroy() {
		// Both queues are quit before the session they use is closed.
		uploadQueue.quit();
		downloadQueue.quit();
		manager.close();
		unregisterReceiver(connectivityReceiver);
		super.onDestroy();
		Log.d(TAG, "FileService destroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as delivered on a sticky restart, does nothing, and neither does an
		// intent whose flags are not exactly 1.
		if (intent != null && intent.getFlags() == 1) {
			String action = intent.getAction();
			if (action.equals("Upload")) {
				startUploads(intent);
			} else if (action.equals("Download")) {
				startDownloads(intent);
			} else if (action.equals("Pause")) {
				if (running) {
					pauseAll();
					running = false;
				}
			} else if (action.equals("Resume")) {
				if (!running) {
					resumeAll();
					running = true;
				}
			} else {
				// Any other action only clears the handler flags and may stop the service.
				stopIfIdle();
			}
		}
		return START_STICKY;
	}

	/**
	 * Queues one FileUpload per FileInfo from the SelectItems extra, in list order, then reports
	 * the list with what 1. Image items get the imageQuality extra (0 when absent); every other
	 * type gets -1.
	 */
	private synchronized void startUploads(Intent intent) {
		int imageQuality = intent.getIntExtra("imageQuality", 0);
		ArrayList list = intent.getParcelableArrayListExtra("SelectItems");
		if (list != null) {
			uploadItems.addAll(list);
			for (int i = 0; i < list.size(); i++) {
				FileInfo item = ((FileInfo) list.get(i));
				TransferTask task = new TransferTask();

				task.file = item;
				if (item.type.equals("image")) {
					task.transfer = new FileUpload(
						manager,
						item.path,
						item.name,
						item.size,
						uploadCallback,
						uploadObserver,
						imageQuality
					);
				} else {
					task.transfer = new FileUpload(
						manager,
						item.path,
						item.name,
						item.size,
						uploadCallback,
						uploadObserver,
						-1
					);
				}
				uploadQueue.add(task);
			}
		}
		// The event is sent even when no list was given, with a null obj.
		if (eventHandler != null) {
			Message message = eventHandler.obtainMessage();
			message.obj = list;
			message.what = 1;
			eventHandler.sendMessage(message);
		}
	}

	/**
	 * Takes a single FileInfo rather than a list and reports it with what 7; a missing extra still
	 * sends the event, with a null obj.
	 */
	private synchronized void startDownloads(Intent intent) {
		FileInfo item = (FileInfo) intent.getParcelableExtra("SelectItems");
		if (item != null) {
			downloadItems.add(item);
			TransferTask task = new TransferTask();

			task.file = item;
			task.transfer = new FileDownload(
				manager,
				item.path,
				item.name,
				item.size,
				downloadCallback,
				downloadObserver
			);
			downloadQueue.add(task);
		}
		if (eventHandler != null) {
			Message message = eventHandler.obtainMessage();
			message.obj = item;
			message.what = 7;
			eventHandler.sendMessage(message);
		}
	}
	
	/**
	 * Clears all three handler flags first, so pauseAll and resumeAll send nothing until
	 * setEventHandler runs again. The service stops only when both counts equal their list sizes,
	 * for example 3 of 3 uploads and 0 of 0 downloads.
	 */
	public final void stopIfIdle() {
		hasUploadHandler = false;
		hasDownloadHandler = false;
		hasEventHandler = false;

		if (uploadCount == uploadItems.size() && downloadCount == downloadItems.size()) {
			stopSelf();
		}
	}
	
	/**
	 * An index below uploadCount lowers the count by one. An index equal to it cancels the queue's
	 * current task, and a higher index only drops the entry. In every case the entry at that index
	 * leaves both the list and the queue. With uploadCount 2, index 1 leaves the count at 1, and
	 * index 2 cancels the running transfer.
	 */
	public final synchronized void cancelUploadFile(int index) {
		Log.d(TAG, "cancelUploadFile " + index + uploadCount);
		if (index < uploadCount) {
			synchronized (uploadLock) {
				uploadCount--;
			}
		} else if (index == uploadCount) {
			uploadQueue.cancelCurrent();
		}
		uploadItems.remove(index);
		uploadQueue.remove(index);
	}

	public final void setUploadHandler(Handler handler) {
		hasUploadHandler = true;
		uploadHandler = handler;
	}

	public final ArrayList getUploadItems() {
		// Returns the live list itself, so callers see later changes.
		return uploadItems;
	}

	public final synchronized void cancelDownloadFile(int index) {
		if (index < downloadCount) {
			synchronized (downloadLock) {
				downloadCount--;
			}
		} else if (index == downloadCount) {
			downloadQueue.cancelCurrent();
		}
		downloadItems.remove(index);
		downloadQueue.remove(index);
	}

	public final void setDownloadHandler(Handler handler) {
		hasDownloadHandler = true;
		downloadHandler = handler;
	}

	public final ArrayList getDownloadItems() {
		return downloadItems;
	}

	public final void setEventHandler(Handler messageHandler) {
		hasEventHandler = true;
		eventHandler = messageHandler;
	}

	public final int getUploadCount() {
		return uploadCount;
	}

	/**
	 * Removes positions uploadCount-1 down to 0 from the list and the queue, highest first so the
	 * lower indices stay valid, and sets the count to 0. Later entries stay: with count 3 and five
	 * items, two remain.
	 */
	public final synchronized void cancelAllUploads() {
		int i = uploadCount - 1;
		synchronized (uploadLock) {
			uploadCount = 0;
		}
		for (; i >= 0; i--) {
			uploadItems.remove(i);
			uploadQueue.remove(i);
		}
	}

	/**
	 * Unlike cancelAllUploads, empties the list and the queue entirely.
	 */
	public final synchronized void resetUploads() {
		synchronized (uploadLock) {
			uploadCount = 0;
		}
		uploadItems.clear();
		uploadQueue.clear();
	}

	public final void pauseAll() {
		uploadQueue.pause();
		downloadQueue.pause();

		// Message 13 goes out only while a handler is set and its flag has not been cleared by
		// stopIfIdle.
		if (hasEventHandler && eventHandler != null) {
			Message message = eventHandler.obtainMessage(13);
			eventHandler.sendMessage(message);
		}
	}

	public final void resumeAll() {
		// Each queue restarts from its own count; message 14 follows under the same handler check
		// as pauseAll.
		uploadQueue.resumeFrom(uploadCount);
		downloadQueue.resumeFrom(downloadCount);

		if (hasEventHandler && eventHandler != null) {
			Message message = eventHandler.obtainMessage(14);
			eventHandler.sendMessage(message);
		}
	}


	public final int getDownloadCount() {
		return downloadCount;
	}

	public final synchronized void cancelAllDownloads() {
		int i = downloadCount - 1;
		synchronized (downloadLock) {
			downloadCount = 0;
		}
		for (; i >= 0; i--) {
			downloadItems.remove(i);
			downloadQueue.remove(i);
		}
	}

	public final synchronized void resetDownloads() {
		synchronized (downloadLock) {
			downloadCount = 0;
		}
		downloadItems.clear();
		downloadQueue.clear();
	}

	public final boolean isRunning() {
		return running;
	}
}
