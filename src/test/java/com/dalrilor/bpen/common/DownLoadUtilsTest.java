/*
 * Checks DownLoadUtils against a local HTTP server. A full download must land byte for byte in
 * external storage or in a given directory, and an unknown path, a body cut short or a refused
 * port must each end in onError. Each case waits on a Result callback, which records how the
 * download ended, the last progress value and getrestTime() at the first progress report, then
 * releases a latch. The server binds an ephemeral loopback port, so runs never clash over ports.
 */
package com.dalrilor.bpen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownLoadUtilsTest {
    private final byte[] served = new byte[5000];
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // The fixed seed gives the same 5000 payload bytes on every run, so a failure can be
        // reproduced.
        new Random(7).nextBytes(served);
        // Port 0 lets the system pick a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/pen.bin", exchange -> {
            // Declares the full 5000-byte length, so the client expects all of it.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.createContext("/broken.bin", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            // Declares 5000 bytes but sends only 100 before closing, so the body ends early.
            exchange.getResponseBody().write(served, 0, 100);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, so the next test can bind afresh.
        server.stop(0);
    }

    @Test
    public void downloadsIntoExternalStorageAndIntoAFullPath() throws Exception {
        Result result = new Result();
        // The test expects the file at bibipen/pen.bin although the name argument is empty.
        DownLoadUtils.get().download(url("/files/pen.bin"), "bibipen", "", result);
        result.await();
        assertEquals("complete", result.end);
        // 100 must be the last progress value reported before completion.
        assertEquals(100, result.lastProgress);
        assertEquals(-1, result.restTimeAtStart);
        assertArrayEquals(served, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "bibipen/pen.bin").toPath()));

        File dir = Files.createTempDirectory("data").toFile();
        Result data = new Result();
        DownLoadUtils.get().downloadtoData(url("/files/pen.bin"), dir.getPath(), "copy.bin", data);
        data.await();
        assertEquals("complete", data.end);
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "copy.bin").toPath()));
    }

    @Test
    public void serverThatAnswersAnErrorBreaksOffOrRefusesGivesOnError() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        Result missing = new Result();
        // No handler is registered for this path, so the server answers 404; the assertion below
        // checks that no missing.bin file is left behind.
        DownLoadUtils.get().downloadtoData(url("/missing.bin"), dir.getPath(), "", missing);
        missing.await();
        assertEquals("error", missing.end);
        assertFalse(new File(dir, "missing.bin").exists());

        Result broken = new Result();
        DownLoadUtils.get().downloadtoData(url("/broken.bin"), Files.createTempDirectory("data").toString(), "", broken);
        broken.await();
        assertEquals("error", broken.end);

        int closedPort;
        // Binds a free port and closes it straight away, so a connection to that port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Result refused = new Result();
        DownLoadUtils.get().download("http://127.0.0.1:" + closedPort + "/pen.bin", "bibipen", "", refused);
        refused.await();
        assertEquals("error", refused.end);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static class Result implements DownLoadUtils.DownloadCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The fields are volatile because the callbacks may run on a thread other than the test's.
         */
        volatile String end;
        /**
         * -1 means no progress has arrived yet, so onProgress samples getrestTime() only on its
         * first call.
         */
        volatile int lastProgress = -1;
        volatile long restTimeAtStart;

        @Override
        public void onProgress(int progress) {
            if (lastProgress == -1) {
                restTimeAtStart = DownLoadUtils.getrestTime();
            }
            lastProgress = progress;
        }

        @Override
        public void onComplete() {
            end = "complete";
            done.countDown();
        }

        @Override
        public void onError() {
            end = "error";
            done.countDown();
        }

        void await() throws InterruptedException {
            // Fails the test if neither onComplete nor onError arrives within 10 seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }
}
