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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3283;

public class PackDownloader {

	private static final String GITHUB_OWNER  = "example-owner";
	private static final String GITHUB_REPO   = "W-MTR-packs";
	private static final String GITHUB_BRANCH = "main";
	/** Folder inside the repo that holds the .zip packs. Empty string = repo root. */
	private static final String REPO_PATH     = "";
	private static final String API_URL       =
			"https://api.github.com/repos/" + GITHUB_OWNER + "/" + GITHUB_REPO +
			"/contents/" + REPO_PATH + "?ref=" + GITHUB_BRANCH;

	/** ID prefix used for resource packs found in the resourcepacks folder. */
	private static final String PACK_ID_PREFIX = "file/";

	private static final Gson GSON = new GsonBuilder().create();

	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.build();

	private final Path resourcePacksDir;
	private final Path manifestFile;

	/** The W-MTR pack filenames managed in this run, used to auto-enable them. */
	private final List<String> managedPackFiles = new ArrayList<>();

	public PackDownloader() {
		Path gameDir = FabricLoader.getInstance().getGameDir();
		this.resourcePacksDir = gameDir.resolve("resourcepacks");
		this.manifestFile = resourcePacksDir.resolve(".mtrpacks-manifest.json");
	}

	/**
	 * Runs a full sync against the GitHub repo. Safe to call from a background
	 * thread. Per-pack failures are isolated: one broken download never cancels
	 * the rest of the loop.
	 *
	 * @return true if any pack was added, updated, or removed this run.
	 */
	public boolean syncPacks() throws IOException, InterruptedException {
		Files.createDirectories(resourcePacksDir);

		// The manifest maps each file name to the sha seen last run. If the file is missing or
		// cannot be read, it is empty and every pack downloads.
		Map<String, String> previousShas = loadManifest();
		Map<String, String> currentShas = new HashMap<>();
		boolean changed = false;

		List<JsonObject> remoteZips = fetchRemoteZipList();

		for (JsonObject entry : remoteZips) {
			// The name is read outside the try so the catch below can name the pack in its log
			// line.
			String name = entry.get("name").getAsString();
			try {
				String sha = entry.get("sha").getAsString();
				String downloadUrl =
						entry.has("download_url") && !entry.get("download_url").isJsonNull()
								? entry.get("download_url").getAsString() : null;

				if (downloadUrl == null) {
					MtrPacksClient.LOGGER.warn("No download_url for {}, skipping", name);
					continue;
				}

				// The name is recorded before the download, so a pack whose download fails stays
				// in the manifest and is not removed below as stale. The catch puts back its old
				// sha, so the update is tried again next launch.
				managedPackFiles.add(name);
				currentShas.put(name, sha);

				Path target = resourcePacksDir.resolve(name);
				// A name missing from the previous manifest gives null, which never equals the
				// sha, so new packs always download.
				boolean needsDownload =
						!Files.exists(target) || !sha.equals(previousShas.get(name));

				if (needsDownload) {
					MtrPacksClient.LOGGER.info("Downloading pack: {}", name);
					downloadFile(downloadUrl, target);
					changed = true;
				}
			} catch (Exception e) {
				if (previousShas.containsKey(name)) {
					currentShas.put(name, previousShas.get(name));
				}
				// A single bad pack must not stop the rest from syncing.
				MtrPacksClient.LOGGER.error("Failed to sync pack '{}', skipping it this launch.", name, e);
			}
		}

		// Remove packs that were deleted from the remote repo.
		for (String oldName : previousShas.keySet()) {
			// Only files listed in the previous manifest can be deleted, so packs the user added
			// to the folder are never touched.
			if (!currentShas.containsKey(oldName)) {
				Path stale = resourcePacksDir.resolve(oldName);
				if (Files.exists(stale)) {
					MtrPacksClient.LOGGER.info("Removing pack no longer in repo: {}", oldName);
					Files.deleteIfExists(stale);
					changed = true;
				}
			}
		}

		saveManifest(currentShas);
		return changed;
	}

	/**
	 * Adds the W-MTR packs to the enabled pack set and reloads resources if any
	 * pack was newly enabled or the sync changed the packs on disk. Runs on the
	 * main client thread.
	 */
	public void enableDownloadedPacks(class_310 client, boolean changed) {
		// When the sync recorded no pack and changed nothing, this skips both the rescan and the
		// reload.
		if (managedPackFiles.isEmpty() && !changed) {
			return;
		}

		class_3283 manager = client.method_1520();

		// Re-scan so freshly downloaded files are discoverable; otherwise the
		// lookup below returns null for them.
		manager.method_14445();

		// The IDs are copied into a set so add() reports whether an ID is new. IDs that are
		// already enabled do not set anyAdded. The set keeps the player's order, their priority.
		Set<String> enabled = new LinkedHashSet<>(manager.method_29210());
		boolean anyAdded = false;

		for (String fileName : managedPackFiles) {
			String packId = PACK_ID_PREFIX + fileName;

			if (manager.method_14449(packId) == null) {
				continue; // File still not discovered; nothing to enable.
			}

			if (enabled.add(packId)) {
				anyAdded = true;
			}
		}

		// Resources are applied and reloaded only when at least one ID was added or a pack was
		// added, updated or removed. A launch that changed nothing skips the reload.
		if (anyAdded || changed) {
			manager.method_14447(enabled);
			client.method_1521();
			// This counts every managed pack, not only the ones newly enabled here.
			MtrPacksClient.LOGGER.info("Enabled {} W-MTR resource pack(s).", managedPackFiles.size());
		}
	}

	/** Lists .zip entries from the repo folder via the GitHub Contents API. */
	private List<JsonObject> fetchRemoteZipList() throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(API_URL))
				.header("Accept", "application/vnd.github+json")
				.header("User-Agent", "W-MTR-Pack-Sync-FabricMod")
				.timeout(Duration.ofSeconds(20))
				.GET()
				.build();

		HttpResponse<String> response =
				http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

		// A failed listing throws, so syncPacks stops before it removes any pack.
		if (response.statusCode() == 403) {
			// Treated as the GitHub API rate limit.
			throw new IOException("GitHub API rate limit hit, skipping pack sync this launch.");
		}
		if (response.statusCode() != 200) {
			throw new IOException("GitHub API returned status " + response.statusCode() + ": " + response.body());
		}

		JsonElement root = JsonParser.parseString(response.body());
		List<JsonObject> zips = new ArrayList<>();

		// A body that is not an array, such as a single object, is not a folder listing.
		if (root.isJsonArray()) {
			JsonArray arr = root.getAsJsonArray();
			for (JsonElement el : arr) {
				JsonObject obj = el.getAsJsonObject();
				String type = obj.get("type").getAsString();
				String name = obj.get("name").getAsString();
				// The extension check ignores case, so ".ZIP" matches as well.
				if ("file".equals(type) && name.toLowerCase().endsWith(".zip")) {
					zips.add(obj);
				}
			}
		} else {
			throw new IOException("GitHub API did not return a folder listing for " + API_URL);
		}
		return zips;
	}

	/**
	 * Streams a URL to a file by writing to a temp file first and only then
	 * moving it into place, so a failed download does not replace the
	 * existing pack.
	 */
	private void downloadFile(String url, Path target)
			throws IOException, InterruptedException {

		// The temp file sits in the target folder so the move below stays on one file system.
		Path tempFile = Files.createTempFile(resourcePacksDir, "mtrpacks-", ".tmp");
		try {
			HttpRequest request = HttpRequest.newBuilder()
					.uri(toSafeUri(url))
					.header("User-Agent", "W-MTR-Pack-Sync-FabricMod")
					.timeout(Duration.ofMinutes(5))
					.GET()
					.build();

			HttpResponse<Path> response = http.send(request,
					HttpResponse.BodyHandlers.ofFile(tempFile));

			if (response.statusCode() != 200) {
				throw new IOException("Download failed with status " +
						response.statusCode() + " for " + url);
			}

			Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temp path no longer exists, so this only removes a file
			// left by a failed download or move.
			Files.deleteIfExists(tempFile);
		}
	}

	/**
	 * Builds a URI with every path segment percent-encoded, so filenames with
	 * spaces or other special characters form a valid request target.
	 */
	private static URI toSafeUri(String rawUrl) throws IOException {

		try {
			// Split scheme/authority from path so only the path is re-encoded.
			int schemeEnd = rawUrl.indexOf("://");
			if (schemeEnd < 0) {
				throw new IOException("Malformed URL: " + rawUrl);
			}
			String scheme = rawUrl.substring(0, schemeEnd);
			String rest = rawUrl.substring(schemeEnd + 3);

			int pathStart = rest.indexOf('/');
			String authority = pathStart < 0 ? rest : rest.substring(0, pathStart);
			String path = pathStart < 0 ? "" : rest.substring(pathStart);

			// Encode each path segment but keep the slashes themselves intact.
			String[] segments = path.split("/", -1);
			StringBuilder rebuiltPath = new StringBuilder();
			for (String segment : segments) {
				if (segment.isEmpty()) {
					rebuiltPath.append('/');
					continue;
				}
				// URLDecoder handles any already-encoded bytes (like %20) first,
				// then URLEncoder re-encodes everything else. That makes this safe
				// whether a given segment arrives pre-encoded or raw.
				// A literal '+' in a path is a plus, so it is kept from decoding to a space.
				String decoded = URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
				String encoded = URLEncoder.encode(decoded, StandardCharsets.UTF_8)
						.replace("+", "%20");
				rebuiltPath.append(encoded).append('/');
			}
			// Each segment appends a trailing separator; trim the last one
			// unless the original path ended with one.
			if (rebuiltPath.length() > 0 &&
					rebuiltPath.charAt(rebuiltPath.length() - 1) == '/' &&
					!path.endsWith("/")) {
				rebuiltPath.setLength(rebuiltPath.length() - 1);
			}

			return new URI(scheme + "://" + authority + rebuiltPath);
		} catch (Exception e) {
			throw new IOException("Could not build a valid URL from: " + rawUrl, e);
		}
	}

	private Map<String, String> loadManifest() {
		if (!Files.exists(manifestFile)) {
			return new HashMap<>();
		}
		try (Reader reader = Files.newBufferedReader(manifestFile, StandardCharsets.UTF_8)) {
			Map<String, String> map = GSON.fromJson(reader, Map.class);
			// A manifest holding the JSON literal null parses to null and is treated as empty.
			return map != null ? map : new HashMap<>();
		} catch (IOException | JsonParseException e) {
			MtrPacksClient.LOGGER.warn("Could not read pack manifest, starting fresh.", e);
			return new HashMap<>();
		}
	}

	private void saveManifest(Map<String, String> shas) {
		try {
			Files.writeString(manifestFile, GSON.toJson(shas), StandardCharsets.UTF_8);
		} catch (IOException e) {
			MtrPacksClient.LOGGER.warn("Could not write pack manifest.", e);
		}
	}
}
