/*
 * A stand-in for the site https://tvpicks.example/ (the TV page, tv-app.json and the APK it names),
 * which can't be had here. It serves the files of a folder over HTTPS on this machine's loopback,
 * port 443, GET only, and 404 for a file it lacks. Its key is the one javax.net.ssl.keyStore names:
 * the build makes target/site.p12 for tvpicks.example, and stubs/hosts points that name here.
 */
package site;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class TvPicksSite {
    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
    }

    public static HttpsServer start(File root) throws Exception {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            final File file = new File(root, exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
