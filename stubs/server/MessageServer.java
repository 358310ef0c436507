// Stand-in for the game's message server, which is not here: on 127.0.0.1 it hands out each
// message it was given once as the plain-text body, then empty bodies, and keeps what was posted.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageServer {
	public final List<String> posted = new CopyOnWriteArrayList<>();
	private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

	public MessageServer(String... messages) throws IOException {
		Queue<String> queue = new ArrayDeque<>(Arrays.asList(messages));
		http.createContext("/index.php/Public/getmsg", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] body = (queue.isEmpty() ? "" : queue.poll()).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/index.php/Public/getmsg";
	}

	public void stop() {
		http.stop(0);
	}
}
