/*
 * Wraps a file stream for an upload so that buffered reads report progress and keep the job marked
 * as alive. The constructor moves to the start offset. Each read(byte[],int,int) first checks the
 * HumyoApi request map for cancellation. It then counts the bytes and posts percentage messages
 * through HumyoApi to the Handler under the job id.
 */
package com.pelsavio.safesync.util;

import android.os.Handler;

import com.pelsavio.safesync.datamanager.TaskResult;
import com.pelsavio.safesync.humyo.HumyoApi;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomInputStream extends InputStream{

	private HumyoApi humyo = null;
	private Handler handler = null;
	private String  jobID = null;
	private InputStream wrappedInputStream_ = null;
	private long filesize = 0;
	private int count = 0;
	private long transferred = 0;
	private int needProgress = 0;
	private static final int reportProgress = 14;
	private HumyoApi.RequestMap map = null;
	private boolean reportedProgress = false;
	
	public CustomInputStream(File fileIn, HumyoApi caller, Handler handle, String id, long from, long to ) throws IOException
	{
		wrappedInputStream_ = new FileInputStream(fileIn);
		// Denominator of the percentage; to is an inclusive end offset, so a range from 0 to 999
		// gives 1000.
		filesize = to + 1;
		humyo = caller;
		handler = handle;
		jobID = id;
		// Counting starts at the offset, so the percentage covers the whole range and not just the
		// bytes this stream sends.
		transferred = from;
		
		map = caller.getReqMap();
		
		
		long skip = from;
		
		// skip may move fewer bytes than asked, so the loop repeats until the whole offset has
		// been passed.
		while(skip != 0)
		{
			skip -= wrappedInputStream_.skip(skip);
		}
	}
	

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		// Returning -1 makes a cancelled job look like end of stream, which ends the copy loop in
		// FileEntityWithRange.writeTo.
		if(map.isCancelled(jobID))
		{
			return -1;
		}
		
		count = wrappedInputStream_.read(buffer, offset, length);
		if(count > 0)
		{
			transferred += count;
			needProgress ++;

			// Every fourth successful read refreshes the job's active flag in the request map.
			if(needProgress%4 == 0)
			{
				map.setActive(jobID, true);
			}
			
			// Every fourteenth read posts a percentage and then restarts the count; for example,
			// 500 of 1000 bytes sent gives 50.
			if(needProgress >= reportProgress)
			{
				TaskResult taskrst = new TaskResult();
				taskrst.setJobID(jobID);
				taskrst.setSuccessResult(new Integer((int)((transferred * 100)/filesize)));
				humyo.sendProgress(handler, HumyoConstant.MSG_UPLOAD_PROGRESS, taskrst);
				needProgress = 0;
				reportedProgress = true;
			}
			// The first successful read also posts once, so progress shows before fourteen reads
			// have passed.
			if(!reportedProgress)
			{
				reportedProgress = true;
				TaskResult taskrst = new TaskResult();
				taskrst.setJobID(jobID);
				taskrst.setSuccessResult(new Integer((int)((transferred * 100)/filesize)));
				humyo.sendProgress(handler, HumyoConstant.MSG_UPLOAD_PROGRESS, taskrst);
			}
		}
		
		return count;
	}
		
	/**
	 * Single-byte reads skip the cancellation check and progress messages, but they still count
	 * the byte and mark the job active.
	 */
	public int read() throws IOException
	{
		transferred += 1;
		map.setActive(jobID, true);
		return wrappedInputStream_.read();
	}

	public void close() throws IOException
	{
		wrappedInputStream_.close();
		
	}

}
