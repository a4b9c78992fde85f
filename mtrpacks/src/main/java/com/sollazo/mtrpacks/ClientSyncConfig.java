package com.sollazo.mtrpacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side consent for what a server may sync, loaded from
 * {@code config/mtrpacks-client.json} on the player's own machine.
 * Written out with defaults when the file doesn't exist yet.
 */
public class ClientSyncConfig {
    private static final String FILE_NAME = "mtrpacks-client.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Volatile so get() can read the cached config without locking. load() is the only writer.
     */
    private static volatile ClientSyncConfig instance;

    /** Master switch. Off means: never sync anything, regardless of what servers offer. */
    public boolean enabled = true;

    /** Allow servers to push any resource packs at all. */
    public boolean allowResourcePacks = true;

    /** Allow packs offered via GitHub. */
    public boolean allowGithub = true;

    /** Allow packs offered via a Google Drive folder. */
    public boolean allowGoogleDrive = true;

    /** When a server pushes a pack, switch it on immediately instead of only downloading it. */
    public boolean autoEnablePacks = true;

    /** Show the sync messages in chat. */
    public boolean showChatMessages = true;

    /**
     * Serialized like the other public fields, so it appears in the JSON file as a note for the
     * player. Its value read back is never used.
     */
    public String _comment = "Controls what a server is allowed to sync to this client. "
            + "Set allowResourcePacks to false to ignore server-provided packs entirely, "
            + "allowGithub / allowGoogleDrive to false to refuse one source but keep the other, "
            + "or autoEnablePacks to false to download packs without switching them on. "
            + "Run /mtrpacks links in game to see what a server is offering.";

    /**
     * Returns the cached config and loads it on first use. Two threads racing here may both call
     * load(), which is synchronized and just replaces the instance.
     */
    public static ClientSyncConfig get() {
        ClientSyncConfig c = instance;
        return c != null ? c : load();
    }

    /**
     * Only a missing file is written out with defaults. A file that exists but fails to parse
     * stays untouched on disk, and this run uses defaults. An empty file parses to null and also
     * falls back to defaults. Fields absent from the JSON keep their initializers, because Gson
     * builds the object through the no-argument constructor.
     */
    public static synchronized ClientSyncConfig load() {
        Path file = configPath();
        ClientSyncConfig config = new ClientSyncConfig();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                ClientSyncConfig parsed = GSON.fromJson(reader, ClientSyncConfig.class);
                if (parsed != null) config = parsed;
            } catch (Exception e) {
                MtrPacks.LOGGER.error("Could not read {}, using defaults for this run.", FILE_NAME, e);
            }
        } else {
            save(config);
        }
        instance = config;
        return config;
    }

    public static void save(ClientSyncConfig config) {
        Path file = configPath();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            MtrPacks.LOGGER.error("Could not write {}.", FILE_NAME, e);
        }
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
