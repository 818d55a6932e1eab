/*
 * Acts as a watchdog for a running job. On each tick it stops if the job was cancelled, clears the
 * job's activity flag if it was set, and otherwise aborts the job for having shown no activity.
 */
package com.pelsavio.safesync.datamanager;

import android.util.Log;

import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.util.HttpManager;

import java.util.Timer;
import java.util.TimerTask;

class TimerTaskUpload extends TimerTask {
    private Timer timer = new Timer(true);
    private String jobID = null;
    HumyoApi.RequestMap map = null;

    public TimerTaskUpload(Timer _timer, String _jobID, HumyoApi.RequestMap _map) {
        timer = _timer;
        jobID = _jobID;
        map = _map;
    }
    
    // aborts the job if it showed no activity since the last tick
    @Override
    public void run() {
        if (map.isCancelled(jobID)) {
            Log.w(RunTasks.LOG_TAG, "job cancel time task");
            timer.cancel();
        } else {
            if (map.isActive(jobID)) {
                // Clearing the flag means the next tick aborts the job unless it is set again in
                // the meantime.
                map.setActive(jobID, false);
            } else {
                // Expired pooled connections are closed only when abort returns true. The timer is
                // cancelled either way, which stops every task scheduled on it.
                if (map.abort(jobID)) {
                    Log.w(RunTasks.LOG_TAG, "Job exceeds time!!!!");
                    HttpManager.sClient.getConnectionManager().closeExpiredConnections();
                }
                timer.cancel();
            }
        }
    }
}
