// Stand-in for the book store's server, written for this project (tests and the start example run
// it in-process). It reads stubs/data/ (or the folder named by the system property "stubs.data")
// and computes every answer from that data.
package com.cn.pelnevo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookStoreServer {
	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataDir;
	private final JSONArray books;
	private final JSONArray categories;
	private final JSONArray accounts;
	private final int port;

	private BookStoreServer(int port) throws IOException, JSONException {
		dataDir = new File(System.getProperty("stubs.data", "stubs/data")).getCanonicalFile();
		books = readArray("books.json");
		categories = readArray("categories.json");
		accounts = readArray("accounts.json");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.port = server.getAddress().getPort();
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "BookStoreServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/docs/getBooks", json(this::getBooks));
		server.createContext("/user/retrievePassword", json(this::retrievePassword));
		server.createContext("/store/categoryBooks", json(this::categoryBooks));
		server.createContext("/store/searchBooks", json(this::searchBooks));
		server.createContext("/files/", this::file);
	}

	/** Starts a server on localhost:port (0 picks a free port). */
	public static BookStoreServer start(int port) throws IOException {
		try {
			BookStoreServer s = new BookStoreServer(port);
			s.server.start();
			return s;
		} catch (JSONException e) {
			throw new IOException("bad data in stubs/data: " + e.getMessage(), e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	// ---- endpoints ----

	private JSONObject getBooks(JSONObject req) throws JSONException {
		int pageNum = req.getInt("pageNum");
		int pageSize = req.getInt("pageSize");
		if (pageNum < 1 || pageSize < 1) {
			return fail("pageNum 和 pageSize 必须大于 0");
		}
		JSONArray page = new JSONArray();
		long from = (long) (pageNum - 1) * pageSize;
		for (long i = from; i < books.length() && i < from + pageSize; i++) {
			page.put(bookAnswer(books.getJSONObject((int) i)));
		}
		return ok("获取书籍列表成功").put("book_list", page);
	}

	private JSONObject retrievePassword(JSONObject req) throws JSONException {
		String who = req.getString("usernameOrEmail").trim();
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			String email = a.optString("email");
			if (who.equals(a.optString("user_name")) || (!email.isEmpty() && who.equalsIgnoreCase(email))) {
				if (email.isEmpty()) {
					return new JSONObject().put("flag", "-4").put("msg", "该账号没有绑定邮箱，请联系管理员。");
				}
				return ok("找回密码的邮件已发送到 " + email + "，请查收。");
			}
		}
		return new JSONObject().put("flag", "-3").put("msg", "用户名或邮箱不存在。");
	}

	private JSONObject categoryBooks(JSONObject req) throws JSONException {
		String id = req.getString("identifier");
		JSONArray categoryList = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject c = categories.getJSONObject(i);
			if (id.equals(c.optString("parent"))) {
				categoryList.put(new JSONObject().put("category_id", c.getString("id"))
						.put("category_name", c.getString("name"))
						.put("category_thumbnail", thumbnailPath(c.getString("thumbnail"))));
			}
		}
		JSONArray bookList = new JSONArray();
		for (int i = 0; i < books.length(); i++) {
			if (id.equals(books.getJSONObject(i).getString("category"))) {
				bookList.put(bookAnswer(books.getJSONObject(i)));
			}
		}
		return ok("获取分类书籍成功").put("category_list", categoryList).put("book_list", bookList);
	}

	private JSONObject searchBooks(JSONObject req) throws JSONException {
		String keyword = req.getString("keyword").trim().toLowerCase();
		JSONArray found = new JSONArray();
		for (int i = 0; i < books.length(); i++) {
			JSONObject b = books.getJSONObject(i);
			if (b.getString("name").toLowerCase().contains(keyword)
					|| b.optString("author").toLowerCase().contains(keyword)) {
				found.put(bookAnswer(b));
			}
		}
		return ok("搜索成功").put("book_list", found);
	}

	/** GET /files/...: the file under stubs/data/files, 404 when absent or outside that folder. */
	private void file(HttpExchange ex) throws IOException {
		try {
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
				return;
			}
			File base = new File(dataDir, "files");
			String rel = ex.getRequestURI().getPath().substring("/files/".length());
			File f = new File(base, rel).getCanonicalFile();
			if (!f.toPath().startsWith(base.toPath()) || !f.isFile()) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = f.getName();
			String type = name.endsWith(".png") ? "image/png"
					: name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
			send(ex, 200, type, Files.readAllBytes(f.toPath()));
		} finally {
			ex.close();
		}
	}

	// ---- helpers ----

	/** A book as the app reads it, built from one entry of books.json. */
	private JSONObject bookAnswer(JSONObject b) throws JSONException {
		String pkg = b.getString("package");
		File pkgFile = new File(dataDir, "files/books/" + pkg + ".zip");
		return new JSONObject()
				.put("book_id", b.getInt("id"))
				.put("book_name", b.getString("name"))
				.put("book_author", b.optString("author"))
				.put("book_category_id", b.getString("category"))
				.put("book_thumbnail", thumbnailPath(b.getString("thumbnail")))
				.put("book_size", pkgFile.length())
				.put("book_status", b.getBoolean("free") ? 1 : 0)
				.put("book_download_num", b.optInt("download_num"))
				.put("book_download_path", "http://localhost:" + port + "/files/books/" + pkg + ".zip")
				.put("book_version", b.optString("version", "1"));
	}

	private static String thumbnailPath(String name) {
		return "files/thumbs/" + name + ".png";
	}

	private static JSONObject ok(String msg) throws JSONException {
		return new JSONObject().put("flag", "1").put("msg", msg);
	}

	private static JSONObject fail(String msg) {
		return new JSONObject(Map.of("flag", "-1", "msg", msg));
	}

	private interface Endpoint {
		JSONObject answer(JSONObject request) throws JSONException;
	}

	/** Reads a JSON body (POST only); a body that is not JSON or lacks a needed key gets flag -1. */
	private static HttpHandler json(Endpoint endpoint) {
		return ex -> {
			try {
				if (!"POST".equals(ex.getRequestMethod())) {
					send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				JSONObject answer;
				try {
					answer = endpoint.answer(new JSONObject(body));
				} catch (JSONException e) {
					answer = fail("请求参数错误: " + e.getMessage());
				}
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		};
	}

	private JSONArray readArray(String name) throws IOException, JSONException {
		return new JSONArray(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
