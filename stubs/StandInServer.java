// Stand-in for the two HTTP hosts that the game names and that can't be reached here: the score
// server (a POST of score=N to /upload.php, whose score it prints) and the sponsor's logo host (a GET
// of the logo, answered with a placeholder PNG and its length). It is not the real servers.
// Run: java stubs/StandInServer.java PORT, and start the game with -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT so that its requests to those hosts come here.
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public static void main(String[] args) throws Exception {
		BufferedImage logo = new BufferedImage(88, 31, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = logo.getGraphics();
		graphics.setColor(new Color(0x2060C0));
		graphics.fillRect(0, 0, 88, 31);
		graphics.setColor(Color.WHITE);
		graphics.drawRect(0, 0, 87, 30);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(logo, "png", png);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/upload.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			for (String pair : body.split("&"))
				if (pair.startsWith("score="))
					System.out.println("score received: " + URLDecoder.decode(pair.substring(6), "UTF-8"));
			send(exchange, 200, "OK".getBytes());
		});
		server.createContext("/", exchange -> {
			if (exchange.getRequestMethod().equals("GET")) {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				send(exchange, 200, png.toByteArray());
			}
			else
				send(exchange, 404, new byte[0]);
		});
		server.start();
		System.out.println("stand-in server on port " + args[0]);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
