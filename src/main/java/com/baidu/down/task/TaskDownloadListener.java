/*
 * Consumes one HTTP response of a download. A status of 300 or more fails with
 * HttpResponseException. Otherwise the start position and the end are read from Content-Range or
 * Content-Length, and the body is read in blocks that sendBytes writes at their file positions.
 * After each block the task's RangeTracker moves forward, so the tracker and the return value both
 * hold the position reached for a later resume. Clearing active stops the loop after the current
 * block and aborts the request instead of closing the stream.
 */
package com.baidu.down.task;

import com.baidu.down.request.task.AbstractTask;
import com.baidu.down.request.task.RangeTracker;
import com.baidu.down.request.taskmanager.ByteArrayInfo;
import com.baidu.down.request.taskmanager.ByteArrayInfoMng;
import com.baidu.down.request.taskmanager.TaskFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Writes the responses of a download into its task's file and keeps the task's range tracker up to
 * date.
 */
public class TaskDownloadListener extends DownloadListener {
    public AbstractTask task;
    private RandomAccessFile mFile;

    public TaskDownloadListener(AbstractTask task) {
        this.task = task;
    }

    @Override
    public long handleResponse(HttpUriRequest request, HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        if (status.getStatusCode() >= 300) {
            // The error body is consumed before the exception leaves, which releases the
            // connection back to the client's pool.
            EntityUtils.consume(entity);
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }
        // Only a 206 counts as a range answer. On a 200, Content-Range is ignored and position
        // stays 0, because the body is the whole file.
        rangeSupported = status.getStatusCode() == 206;
        long position = 0;
        long end = Long.MAX_VALUE;
        Header contentRange = response.getFirstHeader("Content-Range");
        if (rangeSupported && contentRange != null) {
            // "bytes 100-199/1000" splits to [bytes, 100, 199, 1000]; the total may be "*".
            String[] range = contentRange.getValue().trim().split("[ /-]+");
            position = Long.parseLong(range[1]);
            if (!range[3].equals("*")) {
                end = Long.parseLong(range[3]);
            }
        }
        // This covers a 200 or a total of "*". For example, position 100 with Content-Length 50
        // gives end 150; with neither known, end stays unknown.
        if (end == Long.MAX_VALUE && entity.getContentLength() >= 0) {
            end = position + entity.getContentLength();
        }
        RangeTracker tracker = task.rangeTracker;
        tracker.setPosition(position);
        // An unknown end leaves any end set by an earlier response in place.
        if (end != Long.MAX_VALUE) {
            tracker.setEnd(end);
        }

        ByteArrayInfoMng byteArrayInfoMng =
                TaskFacade.getInstance(null).getBinaryTaskMng().getByteArrayInfoMng();
        InputStream in = entity.getContent();
        try {
            while (active) {
                // Each pass takes a new 16 KiB block, and read may fill fewer bytes than that.
                ByteArrayInfo info = byteArrayInfoMng.getByteArray();
                int length = in.read(info.mByteArray);
                if (length == -1) {
                    if (end == Long.MAX_VALUE) {
                        // Without a length from the server, the body's end is the range's end.
                        tracker.setEnd(position);
                    }
                    break;
                }
                info.mByteArrayLength = length;
                info.mFilePos = position;
                sendBytes(info);
                position += length;
                // The tracker moves only after the block is written, so it never counts bytes that
                // are not yet in the file.
                tracker.setPosition(position);
            }
        } finally {
            // An IOException from read also passes through here before reaching the caller. When
            // stopped, abort drops the connection instead of reading the rest of the body.
            if (active) {
                in.close();
            } else {
                request.abort();
            }
        }
        return position;
    }

    /**
     * Writes the block at its file position; the closing block, of length -1, closes the file.
     */
    public void sendBytes(ByteArrayInfo info) throws IOException {
        // A length of -1 closes the file and clears the handle, so the next block opens it again.
        if (info.mByteArrayLength == -1) {
            if (mFile != null) {
                mFile.close();
                mFile = null;
            }
            return;
        }
        if (mFile == null) {
            // Mode "rw" creates the file if it is absent and keeps its existing bytes, so a
            // resumed response overwrites only from its own position on.
            mFile = new RandomAccessFile(task.file, "rw");
        }
        mFile.seek(info.mFilePos);
        mFile.write(info.mByteArray, 0, info.mByteArrayLength);
    }
}
