package com.sollazo.mtrpacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The server-side sync config, stored as JSON in the Fabric config directory.
 *
 * <p>It tells players about a GitHub folder, a Google Drive folder, or both (see {@link SyncSource}).
 */
public class ServerSyncConfig {
    private static final String FILE_NAME = "mtrpacks-server.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * get() reads this without locking. volatile makes an instance stored by load() visible to
     * other threads.
     */
    private static volatile ServerSyncConfig instance;

    /** Master switch. */
    public boolean enabled = true;

    /** A GitHub folder link; empty = no GitHub source. */
    public boolean githubEnabled = true;
    public String githubUrl = "";

    /** A Google Drive folder link; empty = no Drive source. */
    public boolean driveEnabled = false;
    public String driveUrl = "";
    /** Optional Drive API key, passed along to every source parsed from this config. */
    public String driveApiKey = "";

    /** Message for joining players.  Empty => no message. */
    public String joinMessage = "";

    // ---- legacy, kept only so an older (GitHub-only, "packsUrl" name) config still loads. After
    // load() migrates it into the current fields the key is emptied and written back out by save().
    // ----------------------------------------------------------------------------------------------
    @Deprecated
    public String packsUrl = "";

    /**
     * This is public so Gson writes it into the file on every save, which keeps the guidance next
     * to the settings.
     */
    public String _comment =
            "Packs can come from GitHub, Google Drive, or both. Set githubUrl to a GitHub folder link "
            + "(e.g. https://github.com/owner/repo/tree/main/packs) and/or driveUrl to a shared Drive "
            + "folder (e.g. https://drive.google.com/drive/folders/FOLDER_ID, shared as 'anyone with the "
            + "link'), then turn on githubEnabled / driveEnabled. Clients download every .zip they find. "
            + "driveApiKey is optional and makes Drive change-detection exact - but it, like everything else "
            + "in this file, is sent to every player who joins, so never put a private token or URL here. "
            + "Players can run /mtrpacks links to see what they'll get.";

    /**
     * The config loads on first use. Two first callers may both run load(); it is synchronized, so
     * they run in turn and the later one replaces instance.
     */
    public static ServerSyncConfig get() {
        ServerSyncConfig c = instance;
        if (c == null) c = load();
        return c;
    }

    public static synchronized ServerSyncConfig load() {
        Path path = configPath();
        // Start from defaults. Keys missing from the file keep these field values. An empty file
        // (Gson returns null) or a read error leaves every default in place.
        ServerSyncConfig c = new ServerSyncConfig();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                ServerSyncConfig parsed = GSON.fromJson(reader, ServerSyncConfig.class);
                if (parsed != null) c = parsed;
            } catch (Exception e) {
                // A broken file is not rewritten here, so the admin's text survives. migrate()
                // only saves when it moved a packsUrl.
                MtrPacks.LOGGER.error("Could not read {}, using defaults for this run.", FILE_NAME, e);
            }
            c.migrate();
        } else {
            // First run: write a disabled default so the admin has something to edit - but don't
            // surprise them by turning on serving.  They opt in by setting githubUrl or driveUrl and enabled=true.
            c.enabled = false;
            save(c);
            MtrPacks.LOGGER.info("Wrote a default {} - set githubUrl or driveUrl in it to start serving packs.", FILE_NAME);
        }
        instance = c;
        return c;
    }

    /** An older config wrote "packsUrl" (a GitHub folder) - move it to githubUrl, once, then
     * re-save so the obsolete value leaves the file. */
    private void migrate() {
        // Only an empty githubUrl is filled. If both are set, githubUrl wins and packsUrl stays in
        // the file.
        if (packsUrl != null && !packsUrl.isBlank() && (githubUrl == null || githubUrl.isBlank())) {
            githubUrl = packsUrl;
            packsUrl  = "";
            MtrPacks.LOGGER.info("Migrated packsUrl to githubUrl in {}.", FILE_NAME);
            save(this);
        }
    }

    public static void save(ServerSyncConfig config) {
        Path path = configPath();
        try {
            // The config directory may not exist yet on the first run.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory config stays in use for this run.
            MtrPacks.LOGGER.error("Could not write {}.", FILE_NAME, e);
        }
    }

    // ---- the two sources, parsed on demand. ------------------------------------------------------

    /** The source githubUrl names, or null if it's switched off or the URL can't be parsed. */
    public SyncSource githubSource() {
        // The Drive key is passed even here because parse() routes by URL, so a Google link in
        // githubUrl still becomes a Drive source.
        return githubEnabled ? SyncSource.parse(githubUrl, driveApiKey) : null;
    }

    /** The source driveUrl names, or null when it's switched off or the URL can't be parsed. */
    public SyncSource driveSource() {
        return driveEnabled ? SyncSource.parse(driveUrl, driveApiKey) : null;
    }

    /** Every enabled source, GitHub first.  Never includes the same source twice. */
    public List<SyncSource> sources() {
        List<SyncSource> sources = new ArrayList<>(2);
        SyncSource github = githubSource();
        if (github != null) sources.add(github);
        SyncSource drive = driveSource();
        // Both slots can name the same folder (see githubSource), so the duplicate is dropped.
        if (drive != null && !drive.equals(github)) sources.add(drive);
        return sources;
    }

    /** True when the master switch is on AND there's at least one source. */
    public boolean hasAnythingToSync() {
        // Both URLs are parsed again on every call. A URL that can't be parsed counts as no
        // source.
        return enabled && !sources().isEmpty();
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
