package com.sollazo.mtrpacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class FolderSync {
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * NORMAL follows every redirect except HTTPS to HTTP, so listing and download responses that
     * redirect still complete.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final List<SyncSource> sources;
    private final String fileExtension;
    private final String userAgent;
    private final Path targetDir;
    private final Path manifestFile;
    private final Logger logger;
    private final String logLabel;

    /**
     * Filled during sync() for callers to report. managedFiles holds every name accepted this run,
     * whether or not it was downloaded.
     */
    private final List<String> managedFiles = new ArrayList<>();
    private final List<String> removedFiles = new ArrayList<>();
    /** Set when a source could not be listed this run, so nothing it offered before is removed. */
    private boolean sourceSkipped;

    public FolderSync(List<SyncSource> sources, String fileExtension, Path targetDir,
            String manifestName, String userAgent, Logger logger, String logLabel) {
        // Copied so later changes to the caller's list don't alter which sources are synced.
        this.sources = List.copyOf(sources);
        // Lower-cased once here because the sources compare it against lower-cased file names.
        this.fileExtension = fileExtension.toLowerCase();
        this.userAgent = userAgent;
        this.targetDir = targetDir;
        this.manifestFile = targetDir.resolve(manifestName);
        this.logger = logger;
        this.logLabel = logLabel;
    }

    public List<String> getManagedFiles() {
        return managedFiles;
    }

    public List<String> getRemovedFiles() {
        return removedFiles;
    }

    /**
     * Syncs every configured source into {@link #targetDir}. Returns true if any
     * file was added, updated, or removed.
     *
     * Sources are independent: one of them failing to list (rate limit, unreachable
     * host, malformed listing) only skips that source's listing, not the other sources.
     * Its files can't be told apart in the manifest, so while one is skipped no file is
     * removed and every earlier manifest entry is kept.
     *
     * If two sources offer the same filename, the first one wins and the conflict
     * is logged - the manifest is keyed by name, so this has to be resolved here
     * rather than hit the same file twice.
     */
    public boolean sync() throws IOException, InterruptedException {
        Files.createDirectories(targetDir);
        Map<String, String> previousVersions = loadManifest();
        Map<String, String> currentVersions = new HashMap<>();
        boolean changed = false;

        Map<String, SourcedFile> remoteFiles = collectRemoteFiles();

        // Each file runs in its own try, so one failed download doesn't stop the others.
        for (var entry : remoteFiles.entrySet()) {
            String name = entry.getKey();
            var file = entry.getValue().file();
            SyncSource source = entry.getValue().source();

            try {
                // A refused file stays out of currentVersions. If it was managed before, the
                // removal pass below deletes it once every source has listed.
                if (!source.isAllowedDownloadHost(file.url())) {
                    logger.warn("[{}] Refusing to download {} from an unexpected host: {}", logLabel, name, file.url());
                    continue;
                }

                managedFiles.add(name);
                currentVersions.put(name, file.version());

                Path target = targetDir.resolve(name);
                // A missing file is fetched even at an unchanged version. A name absent from the
                // manifest yields null, which never equals the version.
                boolean needsDownload = !Files.exists(target) || !file.version().equals(previousVersions.get(name));

                if (needsDownload) {
                    logger.info("[{}] Downloading: {} (from {})", logLabel, name, source.describe());
                    downloadFile(file.url(), target);
                    changed = true;
                }
            } catch (Exception e) {
                // The old version stays recorded, so the update is tried again next launch.
                if (previousVersions.containsKey(name)) currentVersions.put(name, previousVersions.get(name));
                logger.error("[{}] Failed to sync '{}', skipping it this launch.", logLabel, name, e);
            }
        }

        // Remove files we previously managed that the server no longer offers.
        for (String oldName : previousVersions.keySet()) {
            if (!currentVersions.containsKey(oldName)) {
                if (sourceSkipped) {
                    currentVersions.put(oldName, previousVersions.get(oldName));
                    continue;
                }
                Path stale = targetDir.resolve(oldName);
                // Manifest names come from disk, so they are checked again before being resolved
                // against targetDir. An unsafe name deletes nothing but still drops out of the
                // rewritten manifest.
                if (isSafeFileName(oldName) && Files.exists(stale)) {
                    logger.info("[{}] Removing file no longer offered by the server: {}", logLabel, oldName);
                    Files.deleteIfExists(stale);
                    removedFiles.add(oldName);
                    changed = true;
                }
            }
        }

        // Rewritten from this run, so the names just removed vanish from it.
        saveManifest(currentVersions);
        return changed;
    }

    private record SourcedFile(SyncSource source, SyncSource.RemoteFile file) {}

    /** Lists every source, keyed by filename, first source winning any conflict. */
    private Map<String, SourcedFile> collectRemoteFiles() {
        // Insertion order follows source order, so files are processed in the order the sources
        // were configured.
        Map<String, SourcedFile> merged = new LinkedHashMap<>();

        for (SyncSource source : sources) {
            List<SyncSource.RemoteFile> files;
            try {
                files = source.listFiles(http, userAgent, fileExtension, logger, logLabel);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops listing. Files already merged from earlier
                // sources are still synced.
                Thread.currentThread().interrupt();
                sourceSkipped = true;
                logger.warn("[{}] Interrupted while listing {}.", logLabel, source.describe());
                return merged;
            } catch (Exception e) {
                sourceSkipped = true;
                logger.error("[{}] Could not list {}, skipping that source this launch.", logLabel, source.describe(), e);
                continue;
            }

            for (var file : files) {
                if (!isSafeFileName(file.name())) {
                    logger.warn("[{}] Skipping '{}' from {} - unsafe filename.", logLabel, file.name(), source.describe());
                    continue;
                }
                // putIfAbsent leaves the earlier entry in place and returns it, which signals the
                // conflict.
                SourcedFile existing = merged.putIfAbsent(file.name(), new SourcedFile(source, file));
                if (existing != null) {
                    logger.warn("[{}] '{}' is offered by both {} and {}; keeping the first.",
                            logLabel, file.name(), existing.source().describe(), source.describe());
                }
            }
        }
        return merged;
    }

    /**
     * Lists a source's offers without downloading anything.
     */
    public static List<SyncSource.RemoteFile> preview(SyncSource source, String extension,
            String userAgent, Logger logger, String logLabel) throws IOException, InterruptedException {
        // A fresh client because this method is static. It uses the same connect timeout and
        // redirect policy as the instance client.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        return source.listFiles(client, userAgent, extension.toLowerCase(), logger, logLabel);
    }

    private void downloadFile(String url, Path target) throws IOException, InterruptedException {
        // Download to a temp file first so a failed download never leaves a partial target.
        Path tempFile = Files.createTempFile(targetDir, "mtrsync-", ".tmp");

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(toSafeUri(url))
                    .header("User-Agent", userAgent)
                    .timeout(Duration.ofMinutes(5))
                    .GET()
                    .build();

            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(tempFile));

            // By this point the error body has already been written to the temp file. The finally
            // block deletes it.
            if (response.statusCode() != 200) {
                throw new IOException("Download failed with status " + response.statusCode() + " for " + url);
            }

            // Replace the target only after the download completes
            Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Cleanup the temp file if anything failed during download or move
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Whether a name read out of a server's listing or the manifest is safe to use
     * as a single file name. These names get resolved against {@link #targetDir},
     * so anything that could point outside it is rejected.
     */
    private static boolean isSafeFileName(String name) {
        // "pack.zip" passes, while "../pack.zip", "sub/pack.zip", ".hidden" and "C:pack.zip" fail.
        // The getNameCount check catches anything else the current file system would split into
        // several names.
        if (name == null || name.isBlank()
                || name.startsWith(".") || name.contains("/") || name.contains("\\")
                || name.contains("..") || name.contains(":")) {
            return false;
        }
        return Path.of(name).getNameCount() == 1;
    }

    /**
     * Builds a valid URI from a URL that may contain unencoded characters in its
     * path (spaces, accented characters, ...). Keeps the protocol, authority and
     * query intact, then round-trips each path segment through a decode/encode
     * pass so already-encoded sequences such as %F0%9F... are not double-encoded.
     */
    private static URI toSafeUri(String rawUrl) throws IOException {
        try {
            int schemeEnd = rawUrl.indexOf("://");
            if (schemeEnd < 0) throw new IOException("Malformed URL: " + rawUrl);

            String scheme = rawUrl.substring(0, schemeEnd);
            String rest = rawUrl.substring(schemeEnd + 3);

            int queryStart = rest.indexOf('?');
            String query = "";
            if (queryStart >= 0) {
                query = rest.substring(queryStart);
                rest = rest.substring(0, queryStart);
            }

            int pathStart = rest.indexOf('/');
            String authority = pathStart < 0 ? rest : rest.substring(0, pathStart);
            String path = pathStart < 0 ? "" : rest.substring(pathStart);

            // The limit of -1 keeps trailing empty strings. The leading "" before the first '/'
            // becomes the path's opening slash.
            String[] segments = path.split("/", -1);
            StringBuilder rebuiltPath = new StringBuilder();

            for (String segment : segments) {
                if (segment.isEmpty()) {
                    rebuiltPath.append('/');
                } else {
                    // Decode then encode to normalize parts that might already be correctly encoded.
                    // A literal '+' in a path is a plus, not a form-encoded space.
                    String decoded = URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
                    String encoded = URLEncoder.encode(decoded, StandardCharsets.UTF_8).replace("+", "%20");
                    rebuiltPath.append(encoded).append('/');
                }
            }

            // Remove trailing slash added by the loop if original didn't have one
            if (rebuiltPath.length() > 0 && rebuiltPath.charAt(rebuiltPath.length() - 1) == '/' && !path.endsWith("/")) {
                rebuiltPath.setLength(rebuiltPath.length() - 1);
            }

            return new URI(scheme + "://" + authority + rebuiltPath + query);
        } catch (Exception e) {
            throw new IOException("Could not build a valid URL from: " + rawUrl, e);
        }
    }

    private Map<String, String> loadManifest() {
        // With no manifest, everything listed is downloaded and nothing is removed.
        if (!Files.exists(manifestFile)) return new HashMap<>();
        try (Reader reader = Files.newBufferedReader(manifestFile, StandardCharsets.UTF_8)) {
            // Gson returns a raw Map. The values saveManifest wrote are strings, so the equals
            // check against versions in sync() still holds.
            Map<String, String> map = GSON.fromJson(reader, Map.class);
            return map != null ? map : new HashMap<>();
        } catch (IOException | JsonParseException e) {
            logger.warn("[{}] Could not read manifest, starting fresh.", logLabel, e);
            return new HashMap<>();
        }
    }

    private void saveManifest(Map<String, String> versions) {
        try {
            Files.writeString(manifestFile, GSON.toJson(versions), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("[{}] Could not write manifest.", logLabel, e);
        }
    }
}
