/*
 * Stand-in helper (not the product's code): the server on 127.0.0.1 at an ephemeral port that the
 * SDKs' server stand-ins (GcpServer, ReafServer, nortadex's EchossServer) and TwitterServer run on;
 * it hands every request to the stand-in's handle.
 */
package com.alvorix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackServer {

    private final HttpServer server;

    protected LoopbackServer() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
