/*
 * Opens a plain TCP connection to the host and port of the API base address on a new thread,
 * giving up after 1.5 seconds, and posts the outcome to the consumer on the main looper. Any
 * exception, a malformed address or a timeout included, answers false; no HTTP request is made.
 */
package com.meldetra.livetracker;

import android.os.Handler;
import android.os.Looper;

import com.meldetra.livetracker.util.Constants;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** Checks in the background that the API server's host can be reached and answers on the main thread. */
public class InternetCheck {

    public interface Consumer {
        void accept(Boolean internet);
    }

    public InternetCheck(final Consumer consumer) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean reached;
            try (Socket socket = new Socket()) {
                URL url = new URL(Constants.BASE_URL);
                // With no port in the address the scheme's default is used, for example 443 for
                // https.
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                socket.connect(new InetSocketAddress(url.getHost(), port), 1500);
                reached = true;
            } catch (Exception e) {
                reached = false;
            }
            final boolean answer = reached;
            main.post(() -> consumer.accept(answer));
        }).start();
    }
}
