/*
 * Stand-in for the book service that the app calls, which can't be had here: a small working
 * replacement, loopback only, http on port 80 and https on port 443. Its replies are computed from
 * books.tsv beside this file. Started alone from the project root, after the build has made the
 * key store (mvn -B test-compile):
 *   java stubs/server/bookservice/BookService.java target/bookservice.p12 bookservice
 */
package bookservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookService {
	static final String DATA_FILE = "stubs/server/bookservice/books.tsv";
	static final String AUDIO_BASE = "http://books-app.example/audio/";
	private static final Pattern SHOW = Pattern.compile("/books/show/(\\d+)");
	private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)_(\\d+)\\.mp3");

	static class Book {
		long id;
		String title;
		int chapters;
		int size;
		int requests;
	}

	private final Map<Long, Book> books = new TreeMap<>();
	private final List<String[]> apps = new ArrayList<>();

	BookService(List<String> lines) {
		for (String line : lines) {
			String[] f = line.split("\t");
			if (f[0].equals("book")) {
				Book b = new Book();
				b.id = Long.parseLong(f[1]);
				b.title = f[2];
				b.chapters = Integer.parseInt(f[3]);
				b.size = Integer.parseInt(f[4]);
				books.put(b.id, b);
			} else if (f[0].equals("app")) {
				apps.add(f);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start(args[0], args[1]);
		System.out.println("book service on 127.0.0.1:80 and :443");
	}

	/**
	 * Starts the service once for this JVM, with the key store that the build names in the
	 * bookservice.keystore and bookservice.storepass properties.
	 */
	public static synchronized void startOnce() throws Exception {
		if (System.getProperty("bookservice.running") == null) {
			start(System.getProperty("bookservice.keystore"), System.getProperty("bookservice.storepass"));
			System.setProperty("bookservice.running", "true");
		}
	}

	static void start(String keyStore, String password) throws Exception {
		BookService service = new BookService(Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8));
		char[] pass = password.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", service::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		Matcher m;
		synchronized (this) {
			if ((m = SHOW.matcher(path)).matches() && books.containsKey(Long.parseLong(m.group(1)))) {
				body = chapterList(books.get(Long.parseLong(m.group(1))));
			} else if (path.equals("/books/whats_hot_short")) {
				body = popular();
			} else if (path.equals("/update_manager/available_app_packages")) {
				body = appList();
			} else if ((m = AUDIO.matcher(path)).matches()) {
				body = chapterBytes(books.get(Long.parseLong(m.group(1))), Integer.parseInt(m.group(2)));
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private byte[] chapterList(Book book) {
		book.requests++;
		StringBuilder json = new StringBuilder("[");
		for (int n = 1; n <= book.chapters; n++) {
			json.append(n > 1 ? "," : "").append("{\"url\":\"").append(AUDIO_BASE).append(book.id).append('_').append(n).append(".mp3\"}");
		}
		return line(json.append(']'));
	}

	/** The books most requested first, then by id; ten at the most. */
	private byte[] popular() {
		List<Book> sorted = new ArrayList<>(books.values());
		sorted.sort((a, b) -> a.requests != b.requests ? b.requests - a.requests : Long.compare(a.id, b.id));
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < Math.min(10, sorted.size()); i++) {
			Book b = sorted.get(i);
			json.append(i > 0 ? "," : "").append("{\"id\":").append(b.id).append(",\"title\":").append(quote(b.title)).append('}');
		}
		return line(json.append(']'));
	}

	private byte[] appList() {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < apps.size(); i++) {
			String[] a = apps.get(i);
			json.append(i > 0 ? "," : "").append("{\"title\":").append(quote(a[2])).append(",\"appinfo\":")
					.append(quote(a[3])).append(",\"id\":").append(quote(a[1])).append('}');
		}
		return line(json.append(']'));
	}

	/** A chapter's bytes, as many as the data gives, the same on every request. */
	private byte[] chapterBytes(Book book, int n) {
		if (book == null || n < 1 || n > book.chapters)
			return null;
		byte[] bytes = new byte[book.size];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31 + n);
		return bytes;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] line(StringBuilder json) {
		return json.append('\n').toString().getBytes(StandardCharsets.UTF_8);
	}
}
