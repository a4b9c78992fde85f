package com.sollazo.mtrpacks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A reference to one folder in a GitHub repository, parsed from a human-friendly URL:
 *
 * <ul>
 *   <li>{@code https://github.com/owner/repo}
 *       <br>-> branch {@value #DEFAULT_BRANCH}, repo root</li>
 *   <li>{@code https://github.com/owner/repo/tree/dev/sub/folder}
 *       <br>-> branch {@code dev}, sub-folder {@code sub/folder}</li>
 * </ul>
 *
 * {@link #toApiUrl()} turns it into the GitHub REST {@code contents} endpoint the
 * downloader lists files from.
 */
public final class RepoRef implements SyncSource {

	/** Branch assumed for a bare {@code github.com/owner/repo} URL. */
	public static final String DEFAULT_BRANCH = "main";

	/** Hosts we will parse a repo reference FROM (the link in the config). */
	private static final Set<String> ALLOWED_LINK_HOSTS =
			Set.of("github.com", "www.github.com", "api.github.com");

	/**
	 * Hosts a pack <em>download</em> may come from. This set is wider than
	 * {@link #ALLOWED_LINK_HOSTS} and covers GitHub's content hosts.
	 */
	private static final Set<String> ALLOWED_DOWNLOAD_HOSTS =
			Set.of("raw.githubusercontent.com",
			       "objects.githubusercontent.com",
			       "codeload.github.com",
			       "media.githubusercontent.com",
			       "github.com",
			       "api.github.com");

	private final String owner;
	private final String repo;
	private final String branch;
	private final String path; // forward-slash separated, empty = repo root

	private RepoRef(String owner, String repo, String branch, String path) {
		this.owner = owner;
		this.repo = repo;
		this.branch = branch;
		this.path = path;
	}

	public String owner() { return owner; }

	public String repo() { return repo; }

	public String branch() { return branch; }

	/** Folder within the repo, forward-slash separated ({@code ""} = the root). */
	public String path() { return path; }

	/**
	 * Parses any GitHub URL form into a {@link RepoRef}, or {@code null} when it has
	 * nothing recognisable inside it. A bare {@code owner/repo} path is accepted too.
	 */
	public static RepoRef parse(String url) {
		if (url == null) {
			return null;
		}

		String trimmed = url.trim();
		if (trimmed.isEmpty()) {
			return null;
		}

		// Accept "owner/repo/tree/main" style paths by assuming GitHub.
		if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
			if (trimmed.toLowerCase(Locale.ROOT).startsWith("github.com/")
					|| trimmed.toLowerCase(Locale.ROOT).startsWith("www.github.com/")
					|| trimmed.toLowerCase(Locale.ROOT).startsWith("api.github.com/")) {
				trimmed = "https://" + trimmed;
			} else {
				trimmed = "https://github.com/" + trimmed;
			}
		}

		final URI uri;
		try {
			uri = URI.create(trimmed);
		} catch (IllegalArgumentException invalidUrl) {
			return null;
		}

		final String host = uri.getHost();
		// The host is compared case-insensitively. Any other host, or a URI without one, yields
		// null.
		if (host == null || !ALLOWED_LINK_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
			return null;
		}

		// Empty segments are dropped, so "//" or a trailing slash adds nothing.
		final List<String> segments = splitPath(uri.getPath());

		// API URL: https://api.github.com/repos/<owner>/<repo>/contents/<path>?ref=<branch>
		if (host.equalsIgnoreCase("api.github.com")) {
			return fromApiUrl(segments, uri.getQuery());
		}

		// Web URL: https://github.com/<owner>/<repo>[/tree/<branch>/<path...>]
		return fromWebUrl(segments);
	}

	private static RepoRef fromWebUrl(List<String> segments) {
		if (segments.size() < 2) {
			return null;
		}

		final String owner = segments.get(0);
		final String repo = stripGitSuffix(segments.get(1));
		if (owner.isEmpty() || repo.isEmpty()) {
			return null;
		}

		String branch = DEFAULT_BRANCH;
		String path = "";

		// Examples: [o, r, tree, dev, sub, folder] gives branch dev and path sub/folder. [o, r,
		// tree] keeps main at the root. [o, r, docs] gives path docs. A branch containing "/" is
		// split: in tree/feature/x, feature is the branch and x the path.
		if (segments.size() >= 3) {
			final String marker = segments.get(2).toLowerCase(Locale.ROOT);
			if (marker.equals("tree") || marker.equals("blob")) {
				// segments: [owner, repo, tree|blob, branch, path...]
				if (segments.size() >= 4) {
					branch = segments.get(3);
					path = String.join("/", segments.subList(4, segments.size()));
				}
			} else {
				// No tree/blob marker - treat the remainder as the folder path.
				path = String.join("/", segments.subList(2, segments.size()));
			}
		}

		return new RepoRef(owner, repo, branch, path);
	}

	private static RepoRef fromApiUrl(List<String> segments, String query) {
		// [repos, owner, repo, contents, ...path]
		if (segments.size() < 3 || !segments.get(0).equalsIgnoreCase("repos")) {
			return null;
		}

		final String owner = segments.get(1);
		final String repo = stripGitSuffix(segments.get(2));
		if (owner.isEmpty() || repo.isEmpty()) {
			return null;
		}

		String path = "";
		// Example: /repos/o/r/contents/a/b?ref=dev gives path a/b and branch dev. Without
		// "contents", the path stays at the root.
		if (segments.size() >= 4 && segments.get(3).equalsIgnoreCase("contents")) {
			path = String.join("/", segments.subList(4, segments.size()));
		}

		String branch = DEFAULT_BRANCH;
		if (query != null) {
			for (String param : query.split("&")) {
				int eq = param.indexOf('=');
				// Only the exact key "ref" counts. An empty value keeps the default, and with
				// several refs the last non-empty one wins.
				if (eq > 0 && param.substring(0, eq).equals("ref")) {
					String ref = param.substring(eq + 1).trim();
					if (!ref.isEmpty()) {
						branch = ref;
					}
				}
			}
		}

		return new RepoRef(owner, repo, branch, path);
	}

	/** The GitHub REST {@code contents} API URL for this folder. */
	public String toApiUrl() {
		final StringBuilder url = new StringBuilder("https://api.github.com/repos/")
				.append(encodeSegment(owner)).append('/')
				.append(encodeSegment(repo)).append("/contents");

		// Each segment is encoded separately, so the slashes between them stay separators.
		for (String segment : splitPath(path)) {
			url.append('/').append(encodeSegment(segment));
		}

		// Pin the ref so we always list the branch the admin asked for, not the default.
		url.append("?ref=").append(encodeSegment(branch));
		return url.toString();
	}

	// ---- SyncSource --------------------------------------------------------

	/**
	 * Lists matching files through GitHub's contents API. Returns an empty list
	 * (and logs) on HTTP 404, and throws on 403 or any other non-200 status, so the
	 * caller skips this source and keeps its files. Each file's
	 * {@code download_url} is what gets downloaded.
	 */
	@Override
	public List<RemoteFile> listFiles(HttpClient http, String userAgent, String extension,
	                                  Logger logger, String logLabel)
			throws IOException, InterruptedException {
		final HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(toApiUrl()))
				.header("Accept", "application/vnd.github+json")
				.header("User-Agent", userAgent)
				.timeout(Duration.ofSeconds(20))
				.GET()
				.build();

		final HttpResponse<String> response =
				http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

		// Every 403 is reported as a rate limit, which fails the listing.
		if (response.statusCode() == 403) {
			throw new IOException("GitHub API rate limit hit, skipping " + describe() + " this time.");
		}
		if (response.statusCode() == 404) {
			logger.warn("[{}] Repo folder not found: {} - check the link in the server config.", logLabel, describe());
			return List.of();
		}
		if (response.statusCode() != 200) {
			throw new IOException("GitHub API returned status " + response.statusCode() + ": " + response.body());
		}

		final JsonElement root = JsonParser.parseString(response.body());
		final List<RemoteFile> files = new ArrayList<>();

		// Anything other than an array, such as the object returned when the path names a single
		// file, yields an empty list.
		if (root.isJsonArray()) {
			final JsonArray array = root.getAsJsonArray();
			for (JsonElement element : array) {
				final JsonObject entry = element.getAsJsonObject();

				// Directories are skipped and not walked, so only files directly in this folder
				// are listed.
				if (!"file".equals(entry.get("type").getAsString())) {
					continue;
				}
				final String name = entry.get("name").getAsString();
				// Only the name is lowercased. "Pack.ZIP" matches ".zip", but an upper-case
				// extension argument would never match.
				if (!name.toLowerCase(Locale.ROOT).endsWith(extension)) {
					continue;
				}

				final String downloadUrl =
						entry.has("download_url") && !entry.get("download_url").isJsonNull()
								? entry.get("download_url").getAsString() : null;
				if (downloadUrl == null) {
					logger.warn("[{}] No download_url for {}, skipping", logLabel, name);
					continue;
				}

				// The blob sha is passed as the file's second field.
				files.add(new RemoteFile(name, entry.get("sha").getAsString(), downloadUrl));
			}
		}
		return files;
	}

	@Override
	public String kind() {
		return "GitHub";
	}

	/** Downloads are only allowed from GitHub's own hosts. */
	@Override
	public boolean isAllowedDownloadHost(String url) {
		return isGithubDownloadHost(url);
	}

	/** Whether a redirect/download target is on one of GitHub's own hosts. */
	public static boolean isGithubDownloadHost(String url) {
		try {
			final String host = URI.create(url).getHost();
			// Downloads use the wider content-host set, not the hosts a link may be parsed from.
			return host != null && ALLOWED_DOWNLOAD_HOSTS.contains(host.toLowerCase(Locale.ROOT));
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}

	@Override
	public String describe() {
		return owner + "/" + repo + "@" + branch + (path.isEmpty() ? "" : "/" + path);
	}

	// ---- helpers -----------------------------------------------------------

	private static List<String> splitPath(String path) {
		final List<String> segments = new ArrayList<>();
		if (path == null) {
			return segments;
		}
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return segments;
	}

	private static String stripGitSuffix(String repo) {
		// Example: "repo.git" or "repo.GIT" becomes "repo". The case of the rest of the name is
		// kept.
		return repo.toLowerCase(Locale.ROOT).endsWith(".git")
				? repo.substring(0, repo.length() - 4) : repo;
	}

	private static String encodeSegment(String segment) {
		// URLEncoder targets form-encoding ('+' not '%20') - turn it back into a
		// URL-safe path segment.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RepoRef that)) return false;
		// The comparison is case-sensitive, so "Owner/repo" and "owner/repo" are different
		// sources.
		return owner.equals(that.owner) && repo.equals(that.repo)
				&& branch.equals(that.branch) && path.equals(that.path);
	}

	@Override
	public int hashCode() {
		// describe() is built from the same four fields equals compares, so equal refs hash the
		// same.
		return describe().hashCode();
	}

	@Override
	public String toString() {
		return describe();
	}
}
