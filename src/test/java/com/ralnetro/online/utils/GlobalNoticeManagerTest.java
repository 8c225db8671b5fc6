/*
 * Runs checkForNotice against a real HTTP server on a loopback port, which answers every path with
 * whatever status and body the current test chose. The server's address goes into the
 * notice.api.url system property once, before any test runs. Each test calls check, which sets the
 * reply and then waits until the callback has filled notice or error. The tests assert that a full
 * JSON object fills every GlobalNotice field, that a missing contact_link key gives the parse
 * error, and that a 500 status gives the fetch error prefix.
 */
package com.ralnetro.online.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnetro.online.model.GlobalNotice;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/**
 * A local HttpServer stands in for the notice API
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalNoticeManagerTest {
    /**
     * Static because the handler registered in startNoticeApi reads them on each request; check
     * overwrites both before every request.
     */
    private static int status;
    private static String body;
    /**
     * JUnit makes a new instance for each test, so these start null every time and only this
     * test's callback can set them.
     */
    private GlobalNotice notice;
    private String error;

    @BeforeClass
    public static void startNoticeApi() throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Passing the exact byte count sends a fixed-length body, and the body is sent even
            // for an error status such as 500.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("notice.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * If neither field is set after 100 rounds, this returns without failing, and the test's
     * assertions then hit the null values.
     */
    private void check(int code, String json) throws InterruptedException {
        status = code;
        body = json;
        GlobalNoticeManager.getInstance(RuntimeEnvironment.getApplication()).checkForNotice(
                new GlobalNoticeManager.NoticeCheckCallback() {
                    @Override
                    public void onNoticeChecked(GlobalNotice checked) {
                        notice = checked;
                    }

                    @Override
                    public void onError(String message) {
                        error = message;
                    }
                });
        // Volley delivers on the main looper: idle it until the callback has run, 5 s at most
        for (int i = 0; i < 100 && notice == null && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void handsTheNoticeToTheCallback() throws Exception {
        check(200, "{\"active\":true,\"message\":\"Down\",\"gif_url\":\"g.gif\",\"contact_link\":\"c\"}");
        assertNull(error);
        assertTrue(notice.isActive());
        assertEquals("Down", notice.getMessage());
        assertEquals("g.gif", notice.getGifUrl());
        assertEquals("c", notice.getContactLink());
    }

    @Test
    public void missingKeyGivesTheParseError() throws Exception {
        check(200, "{\"active\":true,\"message\":\"Down\",\"gif_url\":\"g.gif\"}");
        assertNull(notice);
        assertEquals("Failed to parse notice data", error);
    }

    @Test
    public void errorStatusGivesTheFetchError() throws Exception {
        check(500, "{}");
        assertNull(notice);
        // The actual message is passed as the assertion text, so a failure shows what the callback
        // received.
        assertTrue(error, error.startsWith("Failed to fetch notice: "));
    }
}
