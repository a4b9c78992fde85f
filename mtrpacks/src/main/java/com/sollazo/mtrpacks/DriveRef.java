/*
 * Turns a Google Drive link or bare ID into a folder reference, then lists the pack files in that
 * folder for the sync code. parse accepts only allow-listed hosts and IDs of at least ten URL-safe
 * characters. listFiles uses the Drive v3 API when a key is set and otherwise scrapes the folder's
 * embedded web page. Each listed file becomes a RemoteFile of name, version and download URL, and
 * isAllowedDownloadHost lets the caller check a URL against a second host list before downloading.
 * Instances never change after parse builds them; equality covers folder ID and key, while the
 * hash uses the ID alone.
 */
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * A Google Drive folder holding packs.
 *
 * When an API key is available the folder is listed through the Drive v3 API.
 * When it isn't, we fall back to scraping the folder's public web view - which only
 * works while the folder is publicly shared.
 */
public final class DriveRef implements SyncSource {

    /**
     * Hosts a pasted link may name, matched against the lower-cased host, so "Drive.Google.com"
     * passes but any subdomain not listed here is refused.
     */
    private static final Set<String> ALLOWED_LINK_HOSTS = Set.of(
            "drive.google.com", "www.drive.google.com",
            "docs.google.com", "www.googleapis.com", "googleapis.com");

    /**
     * Wider than the link hosts: it adds drive.usercontent.google.com, the host publicDownloadUrl
     * builds for files found by the public listing.
     */
    private static final Set<String> ALLOWED_DOWNLOAD_HOSTS = Set.of(
            "drive.google.com", "www.drive.google.com",
            "drive.usercontent.google.com", "docs.google.com",
            "www.googleapis.com", "googleapis.com");

    /**
     * Used with matches(), so the whole string must be ten or more letters, digits, underscores or
     * hyphens; "abc" or an ID with a quote in it is refused.
     */
    private static final Pattern FOLDER_ID = Pattern.compile("[A-Za-z0-9_-]{10,}");
    /**
     * IDs and titles are gathered by two separate scans and paired by position, so the page must
     * list them in the same order.
     */
    private static final Pattern HTML_ENTRY_ID = Pattern.compile("id=\"entry-([A-Za-z0-9_-]{10,})\"");
    private static final Pattern HTML_ENTRY_TITLE = Pattern.compile("flip-entry-title[^>]*>([^<]+)<");

    private final String folderId;
    /**
     * The constructor is private and only parse calls it, so folderId has already passed FOLDER_ID
     * and apiKey is never null.
     */
    private final String apiKey; // empty when none is configured

    private DriveRef(String folderId, String apiKey) {
        this.folderId = folderId;
        this.apiKey = apiKey;
    }

    public String folderId() { return folderId; }

    /**
     * Whether a key is set decides both the listing path and whether describe adds "(public
     * listing)".
     */
    public boolean hasApiKey() { return !apiKey.isEmpty(); }

    /**
     * Parses a Drive URL or bare ID. Returns null if it isn't a usable Drive link.
     */
    public static DriveRef parse(String raw, String apiKey) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;
        // A key that is null or only whitespace becomes "", which counts as no key.
        String key = apiKey == null ? "" : apiKey.trim();

        // No slash and no dot means a bare ID rather than a URL, so no host check applies to it.
        if (!value.contains("/") && !value.contains(".")) {
            // A bare ID with no URL around it (e.g. "1AbCdEfGhIjKlMnOpQrS"); treat it
            // as a folder ID directly rather than guessing.
            return FOLDER_ID.matcher(value).matches() ? new DriveRef(value, key) : null;
        }

        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "https://" + value;
        }
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException e) {
            return null;
        }

        String host = uri.getHost();
        if (host == null || !ALLOWED_LINK_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
            return null;
        }

        // The path is tried first, then the query, which covers links of the form "open?id=...".
        String folderId = idFromPath(uri.getPath());
        if (folderId == null) folderId = idFromQuery(uri.getQuery());
        // idFromQuery does not validate what it returns, so the format check here is the one that
        // guards query IDs.
        if (folderId != null && FOLDER_ID.matcher(folderId).matches()) {
            return new DriveRef(folderId, key);
        }
        return null;
    }

    private static String idFromPath(String path) {
        if (path == null) return null;
        // Example: "/drive/folders/1AbCdEfGhIj" splits into "", "drive", "folders", "1AbCdEfGhIj";
        // "folders" sits at index 2, so index 3 is returned.
        String[] segments = path.split("/");
        // The loop stops one short of the end because the candidate is always the segment after
        // the keyword.
        for (int i = 0; i < segments.length - 1; i++) {
            // Only the keyword is lower-cased for the comparison; the ID keeps its case.
            String s = segments[i].toLowerCase(Locale.ROOT);
            if (s.equals("folders") || s.equals("d") || s.equals("file")) {
                String candidate = segments[i + 1];
                if (FOLDER_ID.matcher(candidate).matches()) return candidate;
            }
        }
        return null;
    }

    private static String idFromQuery(String query) {
        if (query == null) return null;
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            // The key must be exactly "id", case-sensitive; eq > 0 skips a parameter such as "=x"
            // that has no key. The first non-empty value wins, and it is not URL-decoded.
            if (eq > 0 && param.substring(0, eq).equals("id")) {
                String value = param.substring(eq + 1).trim();
                if (!value.isEmpty()) return value;
            }
        }
        return null;
    }

    @Override
    public List<RemoteFile> listFiles(HttpClient http, String userAgent, String extension,
            Logger logger, String logLabel) throws IOException, InterruptedException {
        if (hasApiKey()) {
            return listViaApi(http, userAgent, extension, logger, logLabel);
        }
        return listViaPublicHtml(http, userAgent, extension, logger, logLabel);
    }

    private List<RemoteFile> listViaApi(HttpClient http, String userAgent, String extension,
            Logger logger, String logLabel) throws IOException, InterruptedException {
        // The folder ID goes inside single quotes in the Drive query; FOLDER_ID allows no quote
        // characters, so the query stays well-formed.
        String query = "'" + folderId + "' in parents and trashed = false";
        // URLEncoder writes spaces as "+", so each value is switched to %20; the space-filled
        // query string is the one this matters for.
        String url = "https://www.googleapis.com/drive/v3/files"
                + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20")
                + "&key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8).replace("+", "%20")
                + "&fields=" + URLEncoder.encode("files(id,name,md5Checksum,size,mimeType)", StandardCharsets.UTF_8)
                + "&pageSize=1000&supportsAllDrives=true&includeItemsFromAllDrives=true";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();

        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A 404 is logged and gives an empty list: the caller then sees no offers from this
        // source. Any other non-200 status fails the listing, and the caller keeps its files.
        if (response.statusCode() == 403) {
            // On this path a 403 is an error, because it concerns the key; the public path instead
            // treats 403 like 404.
            throw new IOException("Google Drive refused the API key (403) for " + describe() + " - check the key is valid, "
                    + "has the Drive API enabled, and isn't restricted to other referrers.");
        }
        if (response.statusCode() == 404) {
            logger.warn("[{}] Drive folder not found: {} - check the link in the server config.", logLabel, describe());
            return List.of();
        }
        if (response.statusCode() != 200) {
            throw new IOException("Google Drive API returned status " + response.statusCode() + ": " + response.body());
        }

        // A body that parses but has no object root or no "files" array gives an empty list rather
        // than an error.
        JsonElement root = JsonParser.parseString(response.body());
        if (!root.isJsonObject()) return List.of();
        JsonElement filesElement = root.getAsJsonObject().get("files");
        if (filesElement == null || !filesElement.isJsonArray()) return List.of();

        List<RemoteFile> files = new ArrayList<>();
        JsonArray array = filesElement.getAsJsonArray();
        for (JsonElement element : array) {
            JsonObject entry = element.getAsJsonObject();
            if (!entry.has("name") || !entry.has("id")) continue;
            String name = entry.get("name").getAsString();
            // The caller's extension is compared against the lower-cased name, so ".zip" matches
            // "Pack.ZIP" only when the extension is passed in lower case.
            if (!name.toLowerCase(Locale.ROOT).endsWith(extension)) continue;

            // Prefer the MD5 Google reports: it's stable unless the file's content changes,
            // so renaming a file on Drive doesn't trigger a pointless re-download. Fall back
            // to the file ID and byte size only for files where Google didn't report a checksum.
            String id = entry.get("id").getAsString();
            String version;
            if (entry.has("md5Checksum") && !entry.get("md5Checksum").isJsonNull()) {
                version = entry.get("md5Checksum").getAsString();
            } else {
                String size = (entry.has("size") && !entry.get("size").isJsonNull())
                        ? entry.get("size").getAsString() : "?";
                // Example: a file with no checksum, ID "1AbCdEfGhIj" and size "52431" gets version
                // "1AbCdEfGhIj:52431"; with no size either it becomes "1AbCdEfGhIj:?".
                version = id + ":" + size;
            }
            // The download URL built here carries the API key, since the media endpoint needs it.
            files.add(new RemoteFile(name, version, mediaUrl(id)));
        }
        return files;
    }

    /**
     * Scrapes the folder's public web view. Fragile by nature - if Google changes
     * the markup this returns nothing.
     */
    private List<RemoteFile> listViaPublicHtml(HttpClient http, String userAgent, String extension,
            Logger logger, String logLabel) throws IOException, InterruptedException {
        String url = "https://drive.google.com/embeddedfolderview?id="
                + URLEncoder.encode(folderId, StandardCharsets.UTF_8) + "#list";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "text/html")
                .header("User-Agent", userAgent)
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();

        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Both statuses mean the folder is not shared publicly, so this path logs and returns an
        // empty list instead of throwing.
        if (response.statusCode() == 404 || response.statusCode() == 403) {
            logger.warn("[{}] Drive folder {} isn't publicly readable (status {}). "
                    + "It needs to be shared as 'anyone with the link can view'.",
                    logLabel, describe(), response.statusCode());
            return List.of();
        }
        if (response.statusCode() != 200) {
            throw new IOException("Google Drive returned status " + response.statusCode() + " listing " + describe() + ".");
        }

        String body = response.body();
        List<String> ids = new ArrayList<>();
        Matcher idMatcher = HTML_ENTRY_ID.matcher(body);
        // An ID that shows up more than once in the page is kept only once, in first-seen order,
        // so ids.get(i) can line up with names.get(i).
        Set<String> seenIds = new LinkedHashSet<>();
        while (idMatcher.find()) {
            if (seenIds.add(idMatcher.group(1))) ids.add(idMatcher.group(1));
        }

        List<String> names = new ArrayList<>();
        Matcher titleMatcher = HTML_ENTRY_TITLE.matcher(body);
        while (titleMatcher.find()) {
            // Titles are not de-duplicated, because two files may share a name; only their count
            // is checked against the IDs.
            names.add(unescapeHtml(titleMatcher.group(1).trim()));
        }

        // If the counts differ, pairing by index could attach a name to the wrong file, so the
        // whole listing is dropped.
        if (ids.isEmpty() || ids.size() != names.size()) {
            logger.warn("[{}] Could not read the file list out of Drive's folder page for {} "
                    + "({} ids, {} names). Set driveApiKey in the server config for a reliable listing.",
                    logLabel, describe(), ids.size(), names.size());
            return List.of();
        }

        // Without an API there's no checksum, so the file's ID stands in as its
        // version: it changes when the pack is replaced with a new upload, which
        // is the only way this path can detect an update anyway.
        List<RemoteFile> files = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String name = names.get(i);
            if (!name.toLowerCase(Locale.ROOT).endsWith(extension)) continue;
            // On this path the file ID serves as the version, and the download goes through the
            // public usercontent URL.
            files.add(new RemoteFile(name, ids.get(i), publicDownloadUrl(ids.get(i))));
        }
        return files;
    }

    private String mediaUrl(String fileId) {
        return "https://www.googleapis.com/drive/v3/files/" + encode(fileId)
                + "?alt=media&supportsAllDrives=true&key=" + encode(apiKey);
    }

    private static String publicDownloadUrl(String fileId) {
        // "confirm=t" is passed along with the export request on every download URL this path
        // builds.
        return "https://drive.usercontent.google.com/download?id=" + encode(fileId)
                + "&export=download&confirm=t";
    }

    @Override
    public boolean isAllowedDownloadHost(String url) {
        // URI.create throws IllegalArgumentException on bad syntax, which is treated as a refused
        // host; the host is lower-cased before the check, as in parse.
        try {
            String host = URI.create(url).getHost();
            return host != null && ALLOWED_DOWNLOAD_HOSTS.contains(host.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String describe() {
        // Example: a keyless folder "1AbCdEfGhIj" is described as "drive:1AbCdEfGhIj (public
        // listing)".
        return "drive:" + folderId + (hasApiKey() ? "" : " (public listing)");
    }

    @Override
    public String kind() {
        return "Google Drive";
    }

    private static String encode(String value) {
        // URLEncoder turns spaces into +; use %20 instead
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String unescapeHtml(String value) {
        // "&amp;" goes last, so an escaped "&amp;lt;" stays the text "&lt;".
        return value.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and gives false; two references to the same
        // folder with different keys are not equal.
        return o instanceof DriveRef other
                && folderId.equals(other.folderId) && apiKey.equals(other.apiKey);
    }

    @Override
    public int hashCode() {
        // Hashing only the folder ID is consistent with equals, because equal instances always
        // share their folder ID.
        return folderId.hashCode();
    }

    @Override
    public String toString() {
        return describe();
    }
}
