/*
 * Exercises the download layer directly. One test runs a DownloadRunnable on the test thread with
 * a callback that cancels partway. The other calls Http.getRequest against a raw socket server
 * that sends a truncated chunked response.
 */
package com.lorretra.installer.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorretra.installer.StandIns;
import com.lorretra.installer.constant.AppConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandIns {

    @Test
    public void cancelDuringALaterItemReportsNoSuccess() throws Exception {
        offer("GMS.tgz");
        // Two files are on offer so the run can get past its first item.
        offer("LatinIME.tgz");
        List<Integer> reported = new ArrayList<>();
        // A one-element array lets the callback reach the runnable it is passed to, which a plain
        // local variable could not, since it is not yet assigned.
        DownloadRunnable[] runnable = new DownloadRunnable[1];
        runnable[0] = new DownloadRunnable(new HashSet<>(AppConstant.allAppList), (type, speed, size, total, path) -> {
            reported.add(type);
            // Cancels at the first linking event after a next event, so the cancel lands during a
            // later item and not the first.
            if (type == DownloadRunnable.DOWNLOAD_LINKING && reported.contains(DownloadRunnable.DOWNLOAD_NEXT)) {
                runnable[0].setUserCancel();
            }
        });
        // run executes synchronously, so every callback has happened when it returns.
        runnable[0].run();
        assertTrue(reported.toString(), reported.contains(DownloadRunnable.DOWNLOAD_CANCEL));
        assertFalse(reported.toString(), reported.contains(DownloadRunnable.DOWNLOAD_SUCCESS));
    }

    @Test
    public void responseCutOffPartwayGivesAnEmptyResult() throws Exception {
        // Port 0 picks a free port; the backlog is 1 and the socket listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Skips the request headers, up to the blank line, before replying.
                    while (!request.readLine().isEmpty()) {
                    }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\nhttp://\n\r\n".getBytes());
                    Thread.sleep(300);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
            // Although 8 bytes of body arrived, the unfinished response must give an empty string.
            assertEquals("", Http.getRequest("http://127.0.0.1:" + server.getLocalPort() + "/new_market/getsysapp.php?name=GMS"));
        }
    }
}
