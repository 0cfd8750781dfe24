/*
 * Runs one HTTP download on a background thread, following redirects, retrying failures and, for
 * task listeners, rewriting the Range header to resume or fetch the next chunk. run calls
 * executeWithRetry, which loops over executeRequest. executeRequest hands each response to the
 * listener, whose returned position feeds lastPosition, and updateRangeHeader builds the next
 * Range from lastPosition or the task's rangeTracker. Failures go into one log, and when retrying
 * stops they surface as a ConnectException that run reports to the listener.
 */
package com.baidu.down.task;

import android.os.SystemClock;

import com.baidu.down.request.task.AbstractTask;
import com.baidu.down.request.taskmanager.ByteArrayInfo;
import com.baidu.down.request.taskmanager.TaskFacade;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

class RangeDownloadWorker implements Runnable {
    private final AbstractHttpClient httpClient;
    private final HttpContext httpContext;
    private final DownloadListener listener;
    /**
     * This is the current request, and each redirect replaces it with a fresh GET, so abort and
     * Range edits act on the latest one.
     */
    private HttpUriRequest request;
    /**
     * Every URL requested so far, seeded with the first URI; used to reject redirect loops.
     */
    private HashSet visitedUrls;
    /**
     * When true, executeRequest sends nothing, skips the listener and swallows IOExceptions.
     */
    public boolean cancelled;
    /**
     * Attempts passed to the retry handler; any 200 or 206 response resets it to 0.
     */
    private int retryCount;
    /**
     * Highest position returned by listener.handleResponse; it only grows and seeds the next Range
     * start and the final ByteArrayInfo.
     */
    private long lastPosition;
    /**
     * Chooses sendFailure over sendFailureMessage in run.
     */
    private boolean hasByteArrayListener;

    public RangeDownloadWorker(AbstractHttpClient httpclient, HttpContext httpContext,
                               HttpUriRequest httpUriRequest, DownloadListener listener) {
        retryCount = 0;
        lastPosition = 0L;
        cancelled = false;
        httpClient = httpclient;
        this.httpContext = httpContext;
        request = httpUriRequest;
        this.listener = listener;
        if (listener instanceof TaskDownloadListener) {
            hasByteArrayListener = true;
        }
        visitedUrls = new HashSet();
        visitedUrls.add(request.getURI().toString());
    }

    /**
     * Sends the request once, and a 200 or 206 clears the retry count. A 301, 302, 303 or 307 with
     * a Location header never reaches the listener: it swaps in the new request and throws
     * RedirectRetryException, or throws RedirectException on a loop or a bad URI. A redirect
     * without Location is handled like any other response.
     */
    private void executeRequest() throws IOException, RedirectException, RedirectRetryException {
        if (cancelled) {
            return;
        }
        try {
            HttpResponse response = httpClient.execute(request, httpContext);

            if (response.getStatusLine().getStatusCode() == 200
                    || response.getStatusLine().getStatusCode() == 206) {
                this.retryCount = 0;

            }

            // Given URI of the Resouce has been redirected, need to update
            // the request URI.
            if (response.getStatusLine().getStatusCode() == 301
                    || response.getStatusLine().getStatusCode() == 302
                    || response.getStatusLine().getStatusCode() == 303
                    || response.getStatusLine().getStatusCode() == 307) {
                Header location = response.getFirstHeader("Location");
                if (location != null) {
                    // The old host header is dropped so the copied headers don't name the previous
                    // host for the new URL; Range and every other header carry over.
                    request.removeHeaders("host");
                    Header[] originalHeaders = request.getAllHeaders();

                    String newUrl = location.getValue();
                    // Example: A redirects to B and B back to A; A is already in the set, so the
                    // chain stops with RedirectException.
                    if (visitedUrls.contains(newUrl)) {
                        throw new RedirectException("### Redirect circle : " + visitedUrls);
                    }
                    visitedUrls.add(newUrl);

                    try {
                        HttpUriRequest newRequest = new HttpGet(newUrl);
                        newRequest.setHeaders(originalHeaders);
                        request.abort();
                        request = newRequest;
                        throw new RedirectRetryException();
                    } catch (IllegalArgumentException e) {
                        throw new RedirectException("Invalid uri: " + request.getURI());
                    }

                }
            }
            if (listener != null && !cancelled) {
                long position = listener.handleResponse(request, response);
                if (position > lastPosition) {
                    lastPosition = position;
                }
            }
        } catch (IOException e) {
            // for cancelled, let the exception die
            if (!cancelled) {
                throw e;
            }
        }
    }

    /**
     * Loops until the download completes, is cancelled or retrying is refused. A successful pass
     * whose Range can be advanced loops again without counting a retry, which is how split chunks
     * are fetched one after another. Redirect retries don't count either; IO errors and NPEs do
     * count and go through the client's retry handler.
     */
    private void executeWithRetry() throws ConnectException {
        HttpRequestRetryHandler retryHandler = httpClient.getHttpRequestRetryHandler();

        // get exception info
        StringWriter expSW = new StringWriter();
        // Collects each failure's stack trace and elapsed-time marker, and this text becomes the
        // ConnectException message.
        PrintWriter printWriter = new PrintWriter(expSW);
        boolean retry = true;
        while (retry) {
            try {
                executeRequest();
                boolean canNotDown = false;
                if (!cancelled && (listener == null || listener.active)) {
                    // With false, the request starts from lastPosition when it is past the current
                    // start, rather than from the tracker's recorded position.
                    if (updateRangeHeader(false)) {
                        retry = true;
                        continue;
                    }
                }
                // A cancelled worker with an inactive listener reports onCancelled instead of a
                // final byte block.
                if (listener != null && !listener.active && cancelled) {
                    canNotDown = true;
                }

                if (canNotDown) {
                    listener.onCancelled();
                } else if (listener instanceof TaskDownloadListener) {

                    // Once no further Range remains, a pooled ByteArrayInfo goes out with length
                    // -1 and the final position.
                    ByteArrayInfo info = TaskFacade.getInstance(
                            null).getBinaryTaskMng().getByteArrayInfoMng().getByteArray();
                    info.mFilePos = lastPosition;
                    info.mByteArrayLength = -1;
                    ((TaskDownloadListener) listener).sendBytes(info);
                }
                return;
            } catch (IOException ex) {

                if (ex instanceof HttpResponseException) {
                    HttpResponseException responseEx = (HttpResponseException) ex;
                    if (responseEx.getStatusCode() == 403) {
                        // Dropping Range on a 403 makes later updateRangeHeader calls return
                        // false, so the next attempt asks for the whole resource.
                        request.removeHeaders("Range");
                    }
                } else {
                    // Other IO errors rewind Range to the tracker's recorded position, so the
                    // retry resumes from there.
                    updateRangeHeader(true);
                }

                ex.printStackTrace(printWriter);
                printWriter.append("-----" + SystemClock.elapsedRealtime() + "-----\n");

                // Without range support, retrying stops at once and the ConnectException follows.
                if (!listener.rangeSupported) {
                    printWriter.append("\n### cannot support range!");
                    retry = false;
                    continue;
                }

                this.retryCount++;
                retry = retryHandler.retryRequest(ex,
                        retryCount, httpContext);
            } catch (NullPointerException e) {
                // convert the NPE thrown by the http client to an IOException
                updateRangeHeader(true);
                // The NPE is wrapped so that the retry handler, which takes an IOException, judges
                // it like any other failure.
                IOException ex = new IOException("NPE in HttpClient" + e.getMessage());
                ex.printStackTrace(printWriter);
                printWriter.append("-----" + SystemClock.elapsedRealtime() + "-----\n");
                if (!listener.rangeSupported) {
                    printWriter.append("\n### cannot support range!");
                    retry = false;
                    continue;
                }
                this.retryCount++;
                retry = retryHandler.retryRequest(ex,
                        retryCount, httpContext);

            } catch (RedirectException ex) {
                ex.printStackTrace(printWriter);
                // A redirect loop or a bad Location is final: there is no retry, only the logged
                // trace.
                retry = false;
            } catch (RedirectRetryException ex) {
                retry = true;
            }
        }

        // Only reach here if retry is failed on IOException.
        // throw out retry exception
        throw new ConnectException(expSW.toString());

    }

    /**
     * Aborts whichever request is current, which after a redirect is the replacement GET. If the
     * request cannot be aborted, the exception is only logged.
     */
    public void abort() {
        try {
            request.abort();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when Range was rewritten and the request must be resent. A request without a
     * Range header, which a 403 drops, and task types 1004 and 1006 are never resent.
     */
    public boolean updateRangeHeader(boolean noRecord) {
        // Both split-chunk and normal download can to resend.
        if (!(listener instanceof TaskDownloadListener)) {
            return false;
        }
        boolean needResend = false;
        if (((TaskDownloadListener) listener).task.type == 1004
                || ((TaskDownloadListener) listener).task.type == 1006) {
            return false;
        }
        AbstractTask task = ((TaskDownloadListener) listener).task;
        Header rangeHeader = request.getFirstHeader("Range");
        if (rangeHeader == null) {
            return false;
        }
        String rangeValue = rangeHeader.getValue().trim();

        String startRange = "";
        String endRange = "";
        // Example: "bytes=1000-5000" splits into bytes, 1000 and 5000, while "bytes=1000-" gives
        // only bytes and 1000, because split drops trailing empty strings.
        String range[] = rangeValue.split("[=-]");
        if (range != null && range.length > 2) {
            startRange = range[1].trim();
            endRange = range[2].trim();
        } else if (range != null && range.length > 1) {
            startRange = range[1].trim();
        }

        long start = 0l;
        try {
            // An empty or bad endRange throws here after start is already set, so "bytes=1000-"
            // still yields start 1000; a bad start leaves 0.
            start = Long.valueOf(startRange);
            Long.valueOf(endRange);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        long position;
        if (noRecord) {
            // If received error from server, send current range to server.
            position = task.rangeTracker.currentPosition(start);
        } else if (lastPosition > start) {
            position = lastPosition;
        } else {
            position = start;
        }
        // check split-chunk.
        long end = task.rangeTracker.rangeEnd(start);

        if (end == Long.MAX_VALUE) {
            // normal status, if the end is max value reset the range.
            position = task.rangeTracker.currentPosition(start);
            endRange = "";
        }
        // check end range
        if (position < end) {
            if (end != Long.MAX_VALUE
                    && TaskFacade.getInstance(null).getBinaryTaskMng().getHttpClient()
                    .isRangeSplitEnabled()) {
                // if the range size is big than 300k, split it.
                long newRangeSize = 300 * 1024;
                // Example with splitting on: position 0 and tracker end 1,000,000 give newEnd
                // 307199, which is below end, so end becomes 307198 and the header reads
                // bytes=0-307198.
                long newEnd = position + newRangeSize - 1;
                if (newEnd < end) {
                    end = newEnd - 1;
                } else {
                    end -= 1;
                }
                endRange = String.valueOf(end);
            }
            // This line is reached only when position is below end; otherwise the header stays as
            // it was and false is returned. An unbounded end gives an open header such as
            // bytes=5000-. With splitting off and a bounded end, the original end string is kept.
            request.setHeader("Range", "bytes=" + position + "-" + endRange);
            needResend = true;
        }
        return needResend;
    }

    @Override
    public void run() {

        // Each run sets background priority on the calling thread, then wraps executeWithRetry in
        // onStart and onFinish.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            if (listener != null)
                listener.onStart();
            executeWithRetry();
            if (listener != null)
                listener.onFinish();
        } catch (Exception e) {
            // Any exception, including the final ConnectException, still calls onFinish before the
            // failure is sent.
            if (listener != null) {
                listener.onFinish();
                if (hasByteArrayListener) {
                    listener.sendFailure(e, null);
                } else {
                    listener.sendFailureMessage(e, null);
                }
            }
        }
    }
}
