/*
 * Runs RangeDownloadWorker against a local HttpServer that serves a fixed array of a million bytes
 * by byte range. Each test checks the downloaded file against that array and the Range headers the
 * server saw. The server's contexts cover a ranged file, a redirect, a redirect loop and a server
 * that refuses ranges, and dropAfter cuts one response short to force a resume. Every download
 * starts with Range bytes=0- and runs the worker on the calling thread, writing through a Listener
 * that records any failure and cancellation. The HTTP client is the one shared through TaskFacade,
 * so its range-split flag is reset after each test.
 */
package com.baidu.down.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.down.request.task.AbstractTask;
import com.baidu.down.request.taskmanager.ByteArrayInfo;
import com.baidu.down.request.taskmanager.DownloadHttpClient;
import com.baidu.down.request.taskmanager.TaskFacade;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeDownloadWorkerTest {
    private static final byte[] SOURCE = new byte[1000000];

    static {
        // Seed 7 makes the content the same on every run, so a mismatch means bytes were
        // misplaced.
        new Random(7).nextBytes(SOURCE);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This client is shared with the rest of the process, so any setting changed here outlives the
     * test unless it is reset.
     */
    private final DownloadHttpClient client =
            TaskFacade.getInstance(null).getBinaryTaskMng().getHttpClient();
    /**
     * Entries are added on the server's thread and read on the test thread, hence the synchronized
     * list.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /** Bytes the next response sends before it drops the connection; 0 sends it whole. */
    private volatile int dropAfter;
    private HttpServer server;
    private File file;
    private RangeDownloadWorker worker;

    /** Records how a download ended. */
    private class Listener extends TaskDownloadListener {
        Exception failure;
        boolean cancelled;

        Listener() {
            // Each Listener gets a new task on the test's file, so file must already be set, as
            // startServer does.
            super(new AbstractTask(file));
        }

        @Override
        public void sendFailure(Exception e, byte[] responseBody) {
            failure = e;
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    @Before
    public void startServer() throws IOException {
        file = folder.newFile();
        // Port 0 picks a free port, and url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", this::serveRange);
        server.createContext("/moved", exchange -> redirect(exchange, "/file"));
        server.createContext("/loop1", exchange -> redirect(exchange, "/loop2"));
        server.createContext("/loop2", exchange -> redirect(exchange, "/loop1"));
        server.createContext("/intoLoop", exchange -> redirect(exchange, "/loop1"));
        server.createContext("/forbidden", this::forbidRange);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        client.setRangeSplitEnabled(false);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void redirect(HttpExchange exchange, String path) throws IOException {
        exchange.getResponseHeaders().add("Location", url(path));
        // A 302 with length -1 sends no body. The client has redirects turned off, so following
        // them is left to the worker.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void serveRange(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // The -1 limit keeps a trailing empty string. For example, bytes=0- gives ["0", ""], the
        // end becomes 999999, and Content-Range reads bytes 0-999999/1000000.
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? SOURCE.length - 1 : Integer.parseInt(bounds[1]);
        exchange.getResponseHeaders().add("Content-Range",
                "bytes " + start + "-" + end + "/" + SOURCE.length);
        exchange.sendResponseHeaders(206, end - start + 1);
        // The declared length always covers the whole range, so a drop leaves the body short. With
        // dropAfter at 123456, only that many of the 1000000 bytes arrive before the close, and
        // the next request must ask for bytes=123456-. dropAfter is reset so only one response is
        // cut.
        int sent = dropAfter > 0 ? dropAfter : end - start + 1;
        dropAfter = 0;
        exchange.getResponseBody().write(SOURCE, start, sent);
        exchange.getResponseBody().flush();
        exchange.close();
    }

    private void forbidRange(HttpExchange exchange) throws IOException {
        boolean ranged = exchange.getRequestHeaders().containsKey("Range");
        // A ranged request gets a 403 with no body, and a plain request gets a 200 with the whole
        // array.
        exchange.sendResponseHeaders(ranged ? 403 : 200, ranged ? -1 : SOURCE.length);
        if (!ranged) {
            exchange.getResponseBody().write(SOURCE);
        }
        exchange.close();
    }

    private void download(String path, TaskDownloadListener listener) {
        HttpGet request = new HttpGet(url(path));
        // Asking from 0 makes serveRange answer with a 206, which gives the worker a range it can
        // resume.
        request.setHeader("Range", "bytes=0-");
        worker = new RangeDownloadWorker(client, new BasicHttpContext(), request, listener);
        worker.run();
    }

    @Test
    public void downloadsTheWholeFile() throws IOException {
        Listener listener = new Listener();
        download("/file", listener);
        assertNull(listener.failure);
        assertArrayEquals(SOURCE, Files.readAllBytes(file.toPath()));
        // A single request means the worker made no retry after a complete response.
        assertEquals(List.of("bytes=0-"), ranges);
    }

    @Test
    public void droppedConnectionResumesFromThePositionReached() throws IOException {
        dropAfter = 123456;
        Listener listener = new Listener();
        download("/file", listener);
        assertNull(listener.failure);
        assertArrayEquals(SOURCE, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("bytes=0-", "bytes=123456-"), ranges);
    }

    @Test
    public void rangeSplitGoesOnInPiecesOfAtMost300KiB() throws IOException {
        client.setRangeSplitEnabled(true);
        dropAfter = 123456;
        download("/file", new Listener());
        assertArrayEquals(SOURCE, Files.readAllBytes(file.toPath()));
        long next = 123456;
        // Each piece after the cut one must start where the previous piece ended and span at most
        // 307200 bytes. Starting from 123456, the first piece ends at 430655 at the latest, and
        // the last must end at 999999.
        for (String range : ranges.subList(1, ranges.size())) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            assertEquals(next, Long.parseLong(bounds[0]));
            next = Long.parseLong(bounds[1]) + 1;
            assertTrue(range, next - Long.parseLong(bounds[0]) <= 300 * 1024);
        }
        assertEquals(SOURCE.length, next);
    }

    @Test
    public void redirectIsFollowedAndALoopFails() throws IOException, InterruptedException {
        Listener moved = new Listener();
        download("/moved", moved);
        assertNull(moved.failure);
        assertArrayEquals(SOURCE, Files.readAllBytes(file.toPath()));
        // Only serveRange records ranges, so the redirect hop adds no entry.
        assertEquals(List.of("bytes=0-"), ranges);

        Listener loop = new Listener();
        // An endless redirect would never end this thread.
        Thread thread = new Thread(() -> download("/intoLoop", loop));
        thread.setDaemon(true);
        thread.start();
        // The join waits 20 s at most, and as a daemon a thread that is still looping does not
        // keep the JVM alive. The loop is expected to end in a ConnectException.
        thread.join(20000);
        assertTrue(loop.failure instanceof ConnectException);
    }

    @Test
    public void forbiddenRangeIsDroppedAndTheWholeFileFetched() throws IOException {
        Listener listener = new Listener();
        // The test expects the worker to drop Range after the 403 and fetch the whole file with a
        // 200.
        download("/forbidden", listener);
        assertNull(listener.failure);
        assertArrayEquals(SOURCE, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void stoppedDownloadIsCancelled() throws IOException {
        Listener listener = new Listener() {
            @Override
            public void sendBytes(ByteArrayInfo info) throws IOException {
                super.sendBytes(info);
                // After the first block of at most 16 KiB, clearing active ends the read loop in
                // handleResponse and aborts the request. The test expects cancelled on the worker
                // to lead to onCancelled and not to a failure.
                active = false;
                worker.cancelled = true;
            }
        };
        download("/file", listener);
        assertTrue(listener.cancelled);
        assertNull(listener.failure);
        // The file must be shorter than the source, because the rest of the body was never read.
        assertTrue(file.length() < SOURCE.length);
    }
}
