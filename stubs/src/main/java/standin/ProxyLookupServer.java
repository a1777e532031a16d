// Stand-in of the proxy-lookup API that AlreRio's anti-proxy.api-url points at: an HTTP server on
// 127.0.0.1 that answers a GET whose path ends in an address with {"ip":"...","proxy":...,"hosting":...},
// matching the address against the ranges file read at start (lines "proxy CIDR" and "hosting CIDR").
// Start: java -cp stubs/target/classes standin.ProxyLookupServer PORT RANGES_FILE
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor loads the ranges file and then starts serving; with port 0 the system picks a
 * free port, which getPort() reports. An address counts as listed when its leading prefix bits
 * match a range of that kind in the same address family. A path that does not end in an address
 * literal gets status 400.
 */
public final class ProxyLookupServer {

    private record Range(String kind, byte[] network, int prefix) {
    }

    private final List<Range> ranges = new ArrayList<>();
    private final HttpServer http;

    public ProxyLookupServer(int port, Path rangesFile) throws IOException {
        for (String line : Files.readAllLines(rangesFile)) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && !words[0].startsWith("#")) {
                String[] cidr = words[1].split("/");
                ranges.add(new Range(words[0], InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1])));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String ip = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String body;
        // Only address literals are read, so no name is ever looked up.
        if (ip.contains(":") || ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            byte[] address = InetAddress.getByName(ip).getAddress();
            body = "{\"ip\":\"" + ip + "\",\"proxy\":" + listed(address, "proxy")
                    + ",\"hosting\":" + listed(address, "hosting") + "}";
        } else {
            status = 400;
            body = "{\"error\":\"the path must end in an IP address\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean listed(byte[] address, String kind) {
        for (Range range : ranges) {
            if (range.kind().equals(kind) && range.network().length == address.length
                    && samePrefix(address, range.network(), range.prefix())) {
                return true;
            }
        }
        return false;
    }

    private static boolean samePrefix(byte[] address, byte[] network, int bits) {
        for (int bit = 0; bit < bits; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        ProxyLookupServer server = new ProxyLookupServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Proxy lookup stand-in: http://127.0.0.1:" + server.getPort() + "/{ip}");
    }
}
