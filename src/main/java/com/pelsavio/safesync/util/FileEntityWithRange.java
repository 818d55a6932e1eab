/*
 * An HTTP request body that sends a file from a byte offset onward, reading it through
 * CustomInputStream so uploads report progress and stop on cancel. from sets both where reading
 * starts and the declared content length. to only sets the denominator of the progress percentage.
 */
package com.pelsavio.safesync.util;

import android.os.Handler;

import com.pelsavio.safesync.humyo.HumyoApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class FileEntityWithRange extends FileEntity 
{
	private HumyoApi humyo = null;
	private Handler handler = null;
	private long from = 0;
	private long to = 0;
	private String jobID = null;
	
	public FileEntityWithRange(File file, String contentType, HumyoApi caller, Handler hand , long lower_bound, long uppper_bound, String newJobID)
	{
		super(file, contentType);
		if (file == null)
		{
			throw new IllegalArgumentException("File may not be null");
		}
		setContentType(contentType);
		humyo = caller;
		handler = hand;
		from = lower_bound;
		to = uppper_bound;
		jobID = newJobID;
		
	}
	

	@Override
	public InputStream getContent() throws IOException 
	{
		// Each call opens a fresh stream already positioned at from.
		return new CustomInputStream(file, humyo, handler, jobID, from, to);
	}
	

	@Override
    public void writeTo(final OutputStream outstream) throws IOException 
	{
        if (outstream == null) 
        {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        // Copies in 4096-byte chunks until end of file or cancellation; the finally block closes
        // the file even when a write throws.
        final InputStream instream = new CustomInputStream(file, humyo, handler, jobID, from, to);
        try 
        {
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = instream.read(tmp, 0, tmp.length)) != -1) 
            {
                outstream.write(tmp, 0, l);
            }
            outstream.flush();
        } finally 
        {
            instream.close();
        }
	}
	
	@Override
    public long getContentLength() 
	{
        // For example, a 1000-byte file resumed from 400 declares 600 bytes, which is what the
        // stream delivers from that offset to the end.
        return file.length() - from;
    }

}
