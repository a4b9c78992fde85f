package com.sollazo.mtrpacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Shared logic for syncing a folder's worth of files out of a GitHub repo.
 *
 * Used by {@link PackDownloader} to put server-provided resource packs into
 * {@code resourcepacks/}. Callers choose where files go, what the manifest is
 * called, and what file extension to pick up.
 */
public class GithubFolderSync {

	private static final Gson GSON = new GsonBuilder().create();

	private final HttpClient http = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(15))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	private final RepoRef repo;
	private final String fileExtension;
	private final String userAgent;
	private final Path targetDir;
	private final Path manifestFile;
	private final Logger logger;
	private final String logLabel;

	/** Filenames (not paths) we synced this run, so callers can act on just those. */
	private final List<String> managedFiles = new ArrayList<>();
	/** Filenames we deleted because they're no longer in the repo. */
	private final List<String> removedFiles = new ArrayList<>();

	public GithubFolderSync(RepoRef repo, String fileExtension, Path targetDir, String manifestName, String userAgent, Logger logger, String logLabel) {
		this.repo = repo;
		this.fileExtension = fileExtension.toLowerCase();
		this.userAgent = userAgent;
		this.targetDir = targetDir;
		this.manifestFile = targetDir.resolve(manifestName);
		this.logger = logger;
		this.logLabel = logLabel;
	}

	/** Files synced via this repo in the last {@link #sync()} call. */
	public List<String> getManagedFiles() {
		return managedFiles;
	}

	/** Files removed via this repo in the last {@link #sync()} call. */
	public List<String> getRemovedFiles() {
		return removedFiles;
	}

	/**
	 * Downloads any new or changed files from the repo, removes files that
	 * have since been deleted upstream.
	 *
	 * @return true if this sync changed anything on disk
	 */
	public boolean sync() throws IOException, InterruptedException {
		// The directory has to exist before a temp file is created in it and before the manifest
		// is written.
		Files.createDirectories(targetDir);

		// Filename to GitHub sha, as recorded at the end of the previous run. An empty map means
		// every listed file is downloaded.
		Map<String, String> previousShas = loadManifest();
		Map<String, String> currentShas = new HashMap<>();
		boolean changed = false;

		List<JsonObject> remoteFiles = fetchRemoteFileList();
		for (JsonObject remote : remoteFiles) {
			// Read before the try so the catch below can name the entry. fetchRemoteFileList has
			// already read "name" from every entry.
			String name = remote.get("name").getAsString();

			// A failure on one entry is logged and that entry skipped.
			try {

				if (!isSafeFileName(name)) {
					logger.warn("[{}] Skipping '{}' - unsafe filename.", logLabel, name);
					continue;
				}

				String sha = remote.get("sha").getAsString();
				String downloadUrl = remote.has("download_url") && !remote.get("download_url").isJsonNull()
					? remote.get("download_url").getAsString()
					: null;

				if (downloadUrl == null) {
					logger.warn("[{}] No download_url for {}, skipping", logLabel, name);
					continue;
				}

				// Only download from allowed GitHub hosts.
				if (!RepoRef.isGithubDownloadHost(downloadUrl)) {
					logger.warn("[{}] Refusing to download {} from a non-GitHub host: {}", logLabel, name, downloadUrl);
					continue;
				}

				// Recorded before the download. If the download fails, the name is still managed
				// and the stale-file pass below won't delete the copy already on disk; the catch
				// puts back its old sha, so the update is tried again next launch.
				managedFiles.add(name);
				currentShas.put(name, sha);

				Path target = targetDir.resolve(name);
				// A file the user deleted locally is fetched again even when its sha is unchanged.
				boolean needsDownload = !Files.exists(target) || !sha.equals(previousShas.get(name));

				if (needsDownload) {
					logger.info("[{}] Downloading: {}", logLabel, name);
					downloadFile(downloadUrl, target);
					changed = true;
				}
			} catch (Exception e) {
				if (previousShas.containsKey(name)) {
					currentShas.put(name, previousShas.get(name));
				}
				logger.error("[{}] Failed to sync '{}', skipping it this launch.", logLabel, name, e);
			}
		}

		// Finds files previously managed by this repo (now missing from the fetched list) and removes them locally.
		for (String previousName : previousShas.keySet()) {
			if (!currentShas.containsKey(previousName)) {
				Path stale = targetDir.resolve(previousName);
				// The manifest is an editable file on disk, so its names are checked again before
				// being resolved for deletion.
				if (!isSafeFileName(previousName)) {
					continue;
				}
				if (Files.exists(stale)) {
					logger.info("[{}] Removing file no longer in repo: {}", logLabel, previousName);
					Files.deleteIfExists(stale);
					removedFiles.add(previousName);
					changed = true;
				}
			}
		}

		saveManifest(currentShas);
		return changed;
	}

	private List<JsonObject> fetchRemoteFileList() throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder()
			.uri(URI.create(repo.toApiUrl()))
			.header("Accept", "application/vnd.github+json")
			.header("User-Agent", userAgent)
			.timeout(Duration.ofSeconds(20))
			.GET()
			.build();

		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

		// A 404 returns an empty list. 403 is reported as the rate limit and, like any other
		// non-200 status, throws, so sync() stops before it removes anything.
		if (response.statusCode() == 403) {
			throw new IOException("GitHub API rate limit hit, skipping sync this time.");
		}

		if (response.statusCode() == 404) {
			logger.warn("[{}] Repo folder not found: {} - check the link in the server config.", logLabel, repo.describe());
			return List.of();
		}

		if (response.statusCode() != 200) {
			throw new IOException("GitHub API returned status " + response.statusCode() + ": " + response.body());
		}

		JsonElement root = JsonParser.parseString(response.body());
		List<JsonObject> files = new ArrayList<>();

		// Only a directory listing, which is a JSON array, yields files. Any other shape gives an
		// empty list.
		if (root.isJsonArray()) {
			JsonArray array = root.getAsJsonArray();
			for (JsonElement element : array) {
				JsonObject entry = element.getAsJsonObject();
				String type = entry.get("type").getAsString();
				String name = entry.get("name").getAsString();

				if (!"file".equals(type)) {
					continue;
				}

				// Case-insensitive because fileExtension was lowercased in the constructor.
				// "Pack.ZIP" matches ".zip".
				if (!name.toLowerCase().endsWith(fileExtension)) {
					continue;
				}

				files.add(entry);
			}
		}

		return files;
	}

	private void downloadFile(String url, Path target) throws IOException, InterruptedException {
		// The temp file sits in the target directory, so the move stays on one file store. A
		// partial download never appears under the final name.
		Path temp = Files.createTempFile(targetDir, "mtrsync-", ".tmp");
		try {
			HttpRequest request = HttpRequest.newBuilder()
				.uri(toSafeUri(url))
				.header("User-Agent", userAgent)
				.timeout(Duration.ofMinutes(5))
				.GET()
				.build();

			HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(temp));

			if (response.statusCode() != 200) {
				throw new IOException("Download failed with status " + response.statusCode() + " for " + url);
			}

			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temp file is already gone and this does nothing. On any
			// failure it removes the partial download.
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Builds a properly-encoded URI from a raw download URL.
	 *
	 * Each path segment is decoded and percent-encoded again, so spaces and
	 * non-ASCII characters in filenames end up as a valid URI that still points
	 * at the same file. Done segment by segment so the slashes between them are kept.
	 */
	private static URI toSafeUri(String rawUrl) throws IOException {
		try {
			int schemeEnd = rawUrl.indexOf("://");
			if (schemeEnd < 0) {
				throw new IOException("Malformed URL: " + rawUrl);
			}

			String scheme = rawUrl.substring(0, schemeEnd);
			String afterScheme = rawUrl.substring(schemeEnd + 3);
			int pathStart = afterScheme.indexOf('/');

			String authority = pathStart < 0 ? afterScheme : afterScheme.substring(0, pathStart);
			String rawPath = pathStart < 0 ? "" : afterScheme.substring(pathStart);

			// Limit -1 keeps empty segments. "/a b/c.zip" splits to "", "a b", "c.zip" and builds
			// "/a%20b/c.zip/", and the trailing slash is trimmed below.
			String[] parts = rawPath.split("/", -1);
			StringBuilder safePath = new StringBuilder();
			for (String part : parts) {
				if (part.isEmpty()) {
					safePath.append('/');
					continue;
				}

				// Decoding first stops an already-encoded "%20" from turning into "%2520". A literal
				// '+' in a path is a plus, so it is kept from decoding to a space.
				String decoded = URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8);
				// URLEncoder uses form encoding and writes a space as "+". In a path that would be
				// a literal plus, so it is swapped for "%20".
				String encoded = URLEncoder.encode(decoded, StandardCharsets.UTF_8).replace("+", "%20");
				safePath.append(encoded).append('/');
			}

			// Removes only the slash this loop appended after the last segment. A trailing slash
			// from the input is kept.
			if (!safePath.isEmpty() && safePath.charAt(safePath.length() - 1) == '/' && !rawPath.endsWith("/")) {
				safePath.setLength(safePath.length() - 1);
			}

			return new URI(scheme + "://" + authority + safePath);
		} catch (Exception exception) {
			throw new IOException("Could not build a valid URL from: " + rawUrl, exception);
		}
	}

	private Map<String, String> loadManifest() {
		if (!Files.exists(manifestFile)) {
			return new HashMap<>();
		}
		try (Reader reader = Files.newBufferedReader(manifestFile, StandardCharsets.UTF_8)) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = GSON.fromJson(reader, Map.class);
			return map == null ? new HashMap<>() : map;
		} catch (IOException | JsonParseException e) {
			logger.warn("[{}] Could not read manifest, starting fresh.", logLabel, e);
			return new HashMap<>();
		}
	}

	private void saveManifest(Map<String, String> shas) {
		try {
			Files.writeString(manifestFile, GSON.toJson(shas), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.warn("[{}] Could not write manifest.", logLabel, e);
		}
	}

	/**
	 * Accepts only a bare filename: not blank, no leading dot, no path
	 * separators, {@code ..} or {@code :}, and exactly one path element.
	 *
	 * @param name the filename to check
	 * @return true if the filename is safe
	 */
	private static boolean isSafeFileName(String name) {
		if (name == null || name.isBlank()) {
			return false;
		}

		// Also rejects hidden names such as PackDownloader's ".mtrpacks-manifest.json", so a
		// remote entry can't overwrite the manifest.
		if (name.startsWith(".")) {
			return false;
		}

		if (name.contains("/") || name.contains("\\") || name.contains("..") || name.contains(":")) {
			return false;
		}

		// Final check that the platform's path parser sees exactly one element.
		if (Path.of(name).getNameCount() != 1) {
			return false;
		}

		return true;
	}
}
