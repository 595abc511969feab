// Stand-in for the ad server (an ad service that is not rebuilt here). It answers the SDK's ad
// request with the ad kept for the requested adspot in stubs/ads/<adspotId>.json, serves the files
// those ads name from stubs/files/ and answers their tracking URLs.
// Start from the project's root: java stubs/AdServer.java [port]
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {

	public static final int DEFAULT_PORT = 8765;
	// stands for this server's address in stubs/ads/*.json
	private static final String BASE_TOKEN = "$BASE";
	private static final Set<String> TRACKS = Set.of("imp", "click", "download", "install", "open", "start", "mid", "end");
	private static final Pattern ADSPOT_ID = Pattern.compile("\"adspotId\"\\s*:\\s*\"([\\w-]+)\"");
	private static final Path ADS = Path.of("stubs", "ads");
	private static final Path FILES = Path.of("stubs", "files");

	// tracking paths hit, in order
	public final List<String> hits = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public AdServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/ad")) {
			String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			Matcher m = ADSPOT_ID.matcher(request);
			Path ad = m.find() ? ADS.resolve(m.group(1) + ".json") : null;
			if (ad != null && Files.isRegularFile(ad)) {
				body = Files.readString(ad).replace(BASE_TOKEN, base()).getBytes(UTF_8);
			}
			System.out.println("ad request " + request + (body == null ? ": no such adspot" : ""));
		} else if (path.startsWith("/files/")) {
			Path file = FILES.resolve(path.substring("/files/".length())).normalize();
			if (file.startsWith(FILES) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			}
		} else if (path.startsWith("/track/") && TRACKS.contains(path.substring("/track/".length()))) {
			body = new byte[0];
			hits.add(path);
			System.out.println("tracked " + path);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("stand-in ad server at " + server.base());
	}
}
