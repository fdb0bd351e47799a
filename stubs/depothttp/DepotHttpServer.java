/*
 * Stand-in for the depot's HTTP service: serves the files of KDY_CONFIG_DIR under
 * /ms/kdh/lib/depot on port 1920 of this machine, where the SSM agent fetches the files that the
 * manage server tells it to.
 *
 * Usage: java -cp target/classes depothttp.DepotHttpServer <settings file>
 */
package depothttp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

public class DepotHttpServer {

    public static final int PORT = 1920;
    static final String PREFIX = "/ms/kdh/lib/depot/";

    /** Serves root until the returned server is stopped. */
    public static HttpServer start(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            // The agent asks for paths such as //ms/kdh/lib/depot/ssmconfig/a.cfg.
            String path = exchange.getRequestURI().toString().replaceFirst("^/+", "/");
            File file = path.startsWith(PREFIX) && !path.contains("..")
                ? new File(root, path.substring(PREFIX.length())) : null;
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        start(new File(settings.getProperty("KDY_CONFIG_DIR")));
        System.out.println("Depot HTTP service on port " + PORT);
    }
}
