/*
 * Stand-in for the hotel's room-charge server (a billing service that cannot be had here).
 * It serves /app/auth.php as AuthenticationManager calls it: "?ip=<address>" asks whether the
 * room may watch, "&enable=1" asks the server to allow it. Every room is unpaid: both answer "0",
 * except for an address that a test's own call to allow() has let watch, for which they answer "1".
 * The app reaches it through the JVM's http.proxyHost/http.proxyPort.
 * Run: java stubs/com/ralronix/stubs/RoomChargeServer.java [port]
 */

package com.ralronix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RoomChargeServer {

    private final Set<String> mAllowedAddresses = ConcurrentHashMap.newKeySet();
    private final HttpServer mServer;

    public RoomChargeServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/app/auth.php", exchange -> {
            String ip = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("ip=")) {
                    ip = pair.substring(3);
                }
            }
            byte[] body = (ip != null && mAllowedAddresses.contains(ip) ? "1" : "0").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** A test's own call: lets the room at this address watch. */
    public void allow(String address) {
        mAllowedAddresses.add(address);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RoomChargeServer server = new RoomChargeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("room-charge stand-in on 127.0.0.1:" + server.getPort());
    }
}
