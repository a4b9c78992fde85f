// Stand-in for GitHub and Google Drive, which this machine can't reach. It serves the files of a folder
// over HTTPS on loopback as api.github.com, raw.githubusercontent.com, www.googleapis.com,
// drive.google.com and drive.usercontent.google.com, behind a loopback tunnel that answers CONNECT.
// A JVM reaches it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<tunnel port> and
// -Djavax.net.ssl.trustStore=stubs/remote.p12 (password "standin", type PKCS12).
// Layout: <dir>/github/<owner>/<repo>/<branch>/<path...>/<file> and <dir>/drive/<folderId>/<file>.
// Every answer is computed from the folder at the time of the request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RemoteServer implements AutoCloseable {
	public static final String PASSWORD = "standin";
	private static final Pattern PARENT = Pattern.compile("'([^']+)' in parents");

	private record Reply(int status, String type, byte[] body) {}

	private final Path root;
	private final HttpsServer https;
	private final ServerSocket tunnel;

	public RemoteServer(Path root, Path keyStore) throws Exception {
		this.root = root.toAbsolutePath();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool(RemoteServer::daemon));
		https.start();

		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::acceptTunnels).start();
	}

	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		tunnel.close();
		https.stop(0);
	}

	/** Usage: RemoteServer <remote dir> <key store>. Prints the tunnel port, then serves until killed. */
	public static void main(String[] args) throws Exception {
		RemoteServer server = new RemoteServer(Path.of(args[0]), Path.of(args[1]));
		System.out.println(server.tunnelPort());
		System.out.flush();
		Thread.sleep(Long.MAX_VALUE);
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task, "remote-standin");
		thread.setDaemon(true);
		return thread;
	}

	// ---- the tunnel: every CONNECT goes to the HTTPS server above, and nowhere else -----------------

	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> forward(client)).start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	private void forward(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			if (!readHead(in).startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				daemon(() -> {
					try {
						in.transferTo(server.getOutputStream());
						server.shutdownOutput();
					} catch (IOException ignored) {
						// the other direction ends the tunnel
					}
				}).start();
				server.getInputStream().transferTo(out);
			}
		} catch (IOException ignored) {
			// a dropped connection ends only its own tunnel
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last4 = 0;
		for (int b; last4 != 0x0D0A0D0A && head.size() < 8192 && (b = in.read()) >= 0; ) {
			head.write(b);
			last4 = last4 << 8 | b;
		}
		return head.toString(StandardCharsets.US_ASCII);
	}

	// ---- HTTPS: one handler, routed by the Host header ------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			List<String> path = new ArrayList<>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
			}
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				int eq = param.indexOf('=');
				if (eq > 0) {
					query.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			Reply reply = switch (host) {
				case "api.github.com" -> githubListing(path, query);
				case "raw.githubusercontent.com" -> fileReply(resolve(root.resolve("github"), path));
				case "www.googleapis.com" -> driveApi(path, query);
				case "drive.google.com" -> path.equals(List.of("embeddedfolderview")) ? drivePage(query.get("id")) : null;
				case "drive.usercontent.google.com" -> fileReply(driveFile(query.get("id")));
				default -> null;
			};
			// The GitHub API sends its 404 as JSON with a message field, not as this plain text.
			if (reply == null) reply = new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
			exchange.getResponseBody().write(reply.body());
		}
	}

	/** GET /repos/<o>/<r>/contents[/<path>]?ref=<branch>: the folder's entries, as GitHub lists them. */
	private Reply githubListing(List<String> path, Map<String, String> query) throws IOException {
		String branch = query.get("ref");
		// A missing ref gives 404 here, whereas GitHub then lists the repository's default branch.
		if (path.size() < 4 || !path.get(0).equals("repos") || !path.get(3).equals("contents") || branch == null) {
			return null;
		}
		List<String> location = new ArrayList<>(List.of(path.get(1), path.get(2), branch));
		location.addAll(path.subList(4, path.size()));
		Path dir = resolve(root.resolve("github"), location);
		// A path that names a file gives 404 here, whereas GitHub answers a file path with one
		// object holding its base64 content.
		if (dir == null || !Files.isDirectory(dir)) return null;

		StringBuilder base = new StringBuilder("https://raw.githubusercontent.com");
		location.forEach(segment -> base.append('/').append(encode(segment)));
		JsonArray entries = new JsonArray();
		for (Path entry : list(dir)) {
			String name = entry.getFileName().toString();
			boolean file = Files.isRegularFile(entry);
			JsonObject json = new JsonObject();
			// Anything that is not a regular file is reported as a dir with a null sha; GitHub
			// also reports symlink and submodule types, gives a directory its tree sha, and adds
			// path, size and url fields, all left out here.
			json.addProperty("type", file ? "file" : "dir");
			json.addProperty("name", name);
			json.addProperty("sha", file ? gitBlobSha(Files.readAllBytes(entry)) : null);
			json.addProperty("download_url", file
					? base + "/" + encode(name) : null);
			entries.add(json);
		}
		return json(entries.toString());
	}

	/** GET /drive/v3/files?q='<ID>' in parents... and GET /drive/v3/files/<fileId>?alt=media, both with a key. */
	private Reply driveApi(List<String> path, Map<String, String> query) throws IOException {
		if (path.size() < 3 || !path.subList(0, 3).equals(List.of("drive", "v3", "files"))) return null;
		// Any non-blank key passes, whereas Google rejects a key that is not valid.
		if (query.getOrDefault("key", "").isBlank()) {
			return new Reply(403, "application/json", "{\"error\":{\"code\":403}}".getBytes(StandardCharsets.UTF_8));
		}
		if (path.size() == 4 && "media".equals(query.get("alt"))) return fileReply(driveFile(path.get(3)));
		// Only the first quoted parent clause in q is used; other terms such as trashed or
		// mimeType conditions, and the pageSize and pageToken parameters, are ignored, so there is
		// no paging.
		Matcher parent = PARENT.matcher(query.getOrDefault("q", ""));
		Path folder = path.size() == 3 && parent.find() ? resolve(root.resolve("drive"), List.of(parent.group(1))) : null;
		if (folder == null || !Files.isDirectory(folder)) return null;

		JsonArray files = new JsonArray();
		for (Path file : list(folder)) {
			// Subfolders are skipped, whereas Drive lists them as items with the folder mime type.
			if (!Files.isRegularFile(file)) continue;
			byte[] bytes = Files.readAllBytes(file);
			JsonObject json = new JsonObject();
			// md5Checksum and size are always sent, whereas Drive returns only kind, id, name and
			// mimeType unless the fields parameter asks for more.
			json.addProperty("id", driveId(file));
			json.addProperty("name", file.getFileName().toString());
			json.addProperty("md5Checksum", HexFormat.of().formatHex(digest("MD5", bytes)));
			json.addProperty("size", String.valueOf(bytes.length));
			json.addProperty("mimeType", file.toString().endsWith(".zip") ? "application/zip" : "application/octet-stream");
			files.add(json);
		}
		JsonObject reply = new JsonObject();
		reply.add("files", files);
		return json(reply.toString());
	}

	/** GET /embeddedfolderview?id=<ID>: the public folder page, one entry per file. */
	private Reply drivePage(String folderId) throws IOException {
		Path folder = folderId == null ? null : resolve(root.resolve("drive"), List.of(folderId));
		if (folder == null || !Files.isDirectory(folder)) return null;
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><div class=\"flip-entries\">\n");
		for (Path file : list(folder)) {
			if (!Files.isRegularFile(file)) continue;
			String name = file.getFileName().toString().replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
			html.append("<div class=\"flip-entry\" id=\"entry-").append(driveId(file)).append("\" tabindex=\"0\">")
					.append("<div class=\"flip-entry-title\">").append(name).append("</div></div>\n");
		}
		return new Reply(200, "text/html; charset=utf-8", html.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The Drive file with this id, or null. */
	private Path driveFile(String fileId) throws IOException {
		Path drive = root.resolve("drive");
		if (fileId == null || !Files.isDirectory(drive)) return null;
		for (Path folder : list(drive)) {
			if (!Files.isDirectory(folder)) continue;
			for (Path file : list(folder)) {
				if (Files.isRegularFile(file) && driveId(file).equals(fileId)) return file;
			}
		}
		return null;
	}

	/** A Drive file id from its folder, name and content, so a replaced file gets a new id. */
	private static String driveId(Path file) throws IOException {
		// Editing a file's bytes changes its id here, whereas a Drive file keeps its id across new
		// revisions.
		byte[] key = (file.getParent().getFileName() + "/" + file.getFileName() + "/").getBytes(StandardCharsets.UTF_8);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest("SHA-256", key, Files.readAllBytes(file))).substring(0, 24);
	}

	/** The git blob SHA-1 of a file's bytes, as GitHub reports it. */
	private static String gitBlobSha(byte[] bytes) {
		byte[] header = ("blob " + bytes.length + "\0").getBytes(StandardCharsets.US_ASCII);
		return HexFormat.of().formatHex(digest("SHA-1", header, bytes));
	}

	private static byte[] digest(String algorithm, byte[]... parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			for (byte[] part : parts) digest.update(part);
			return digest.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** base/segments, or null when a segment could step outside base. */
	private static Path resolve(Path base, List<String> segments) {
		Path path = base;
		for (String segment : segments) {
			if (segment.equals(".") || segment.equals("..") || segment.contains("/") || segment.contains("\\")) return null;
			path = path.resolve(segment);
		}
		return path;
	}

	/** A path segment percent-encoded as GitHub writes it (a space as %20). */
	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> entries = Files.list(dir)) {
			return entries.sorted().toList();
		}
	}

	private static Reply fileReply(Path file) throws IOException {
		return file != null && Files.isRegularFile(file)
				? new Reply(200, "application/octet-stream", Files.readAllBytes(file)) : null;
	}

	private static Reply json(String body) {
		return new Reply(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
