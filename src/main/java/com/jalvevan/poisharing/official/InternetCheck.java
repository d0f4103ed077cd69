/*
 * Probes reachability by opening a plain TCP socket to the host and port of MySingleton.serverUrl,
 * so the result concerns that server rather than the network in general.
 */
package com.jalvevan.poisharing.official;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Starts at once on a thread of its own and hands the consumer, on that thread, whether a TCP
 * connection to the location-share server opens within 1.5 s.
 */
public class InternetCheck implements Runnable {

    public interface Consumer {
        void accept(Boolean internet);
    }

    private Consumer consumer;

    public InternetCheck(Consumer consumer) {
        this.consumer = consumer;
        new Thread(this).start();
    }

    @Override
    public void run() {
        boolean internet;
        try (Socket socket = new Socket()) {
            URL url = new URL(MySingleton.serverUrl);
            // URL reports -1 when no port is written; the scheme's default then applies, e.g. 443
            // for https.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), 1500);
            internet = true;
        } catch (IOException e) {
            internet = false;
        }
        // Called on the probe thread, not the main thread, whether the connection opened or
        // failed.
        consumer.accept(internet);
    }
}
