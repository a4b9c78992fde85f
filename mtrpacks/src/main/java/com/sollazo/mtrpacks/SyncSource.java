package com.sollazo.mtrpacks;

import java.io.IOException;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * One remote packs can be pulled from - a GitHub folder ({@link RepoRef}) or a Google Drive
 * folder ({@link DriveRef}).
 */
public interface SyncSource {

    /** One downloadable file as listed. */
    record RemoteFile(String name, String version, String url) {}

    /** List the downloadable files of this source. */
    List<RemoteFile> listFiles(HttpClient http, String userAgent, String extension, Logger logger, String logLabel)
            throws IOException, InterruptedException;

    /** True when the url is on a host this source may download from. */
    boolean isAllowedDownloadHost(String url);

    /** Human-readable label. */
    String describe();

    /** Short tag naming the kind of source. */
    String kind();

    /** The source a URL names, or null for a null or blank URL.  Google links are treated as Drive,
     * anything else as GitHub. */
    static SyncSource parse(String raw, String apiKey) {
        if (raw == null || raw.isBlank()) return null;
        // The lowercased copy is only used for matching. The original raw text is passed on, so
        // the case of paths and IDs is kept.
        String h = raw.trim().toLowerCase(Locale.ROOT);
        // This is a substring test over the whole text, not just the host.
        if (h.contains("drive.google.com") || h.contains("docs.google.com") || h.contains("googleapis.com")) {
            return DriveRef.parse(raw, apiKey);
        }
        return RepoRef.parse(raw);
    }
}
