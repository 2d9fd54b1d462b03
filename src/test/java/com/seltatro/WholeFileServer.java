package com.seltatro;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A web server on the loopback address for the download tests that answers every request with the
 * whole file, as a server that ignores the Range header does.
 */
public final class WholeFileServer implements AutoCloseable {
    private final HttpServer server;

    public WholeFileServer(byte[] file) throws IOException {
        // Port 0 lets the system pick a free port, which getFileUrl reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Always 200 with the full length, whatever Range or path the request has.
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        server.start();
    }

    public String getFileUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
