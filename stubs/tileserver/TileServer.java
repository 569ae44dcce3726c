package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** Stand-in for the web map tile servers (the HERE map tile service with its info endpoint, ArcGIS tiles and
 *  the ArcGIS export by bounding box), reached as the HTTP proxy of the viewer: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *  /maptile/2.1/info answers the schemes and tile types it draws; every other GET answers a 256x256 PNG
 *  labelled with its path and bbox, coloured after the path without its numbers (the scheme and type). */
public class TileServer {

	public static final String[] SCHEMES = { "normal.day", "normal.night", "satellite.day", "terrain.day", "truck.day", "truck.night" };
	public static final String[] TILE_TYPES = { "maptile", "basetile", "labeltile" };

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Tile server stand-in on port " + args[0]);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		byte[] body;
		if (uri.getPath().endsWith("/maptile/2.1/info")) {
			body = info().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} else {
			// Every path other than the info endpoint, even an unknown one, gets a 200 PNG here,
			// unlike the real tile services, which reject unknown paths.
			body = tile(uri.getPath(), uri.getQuery());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The schemes and tile types, each list closed with the trailing comma that the HERE service writes. */
	private static String info() {
		return "{\"response\": {\n \"schemes\": {\n  \"scheme\": [\n" + ids(SCHEMES) + "   ]\n },\n"
				+ " \"tiletypes\": {\n  \"tiletype\": [\n" + ids(TILE_TYPES) + "   ]\n }\n}}\n";
	}

	private static String ids(String[] values) {
		StringBuilder json = new StringBuilder();
		for (String value : values)
			json.append("      {\"id\": \"").append(value).append("\"},\n");
		return json.toString();
	}

	private static byte[] tile(String path, String query) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		String kind = path.replaceAll("/\\d+(?=/|$)", "");
		g.setColor(Color.getHSBColor((kind.hashCode() & 0xFFFF) / 65536f, 0.35f, 0.95f));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		List<String> lines = wrap(path);
		if (query != null)
			for (String parameter : query.split("&"))
				if (parameter.startsWith("bbox="))
					lines.addAll(wrap(parameter));
		int y = 20;
		for (String line : lines) {
			g.drawString(line, 6, y);
			y += 16;
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static List<String> wrap(String text) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += 36)
			lines.add(text.substring(i, Math.min(text.length(), i + 36)));
		return lines;
	}
}
