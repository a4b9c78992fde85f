package com.sollazo.mtrpacks;

import java.util.Objects;

import net.minecraft.class_2540;

/**
 * The packet that carries the server's sync settings to a player: the GitHub source, the Drive
 * source, the Drive API key and the join message.  The client turns each URL into a
 * {@link SyncSource}, or nothing when that slot is empty.
 *
 * <p>An empty string means "nothing in this slot" rather than null.
 */
public record SyncRequest(
        String githubUrl,
        String driveUrl,
        String driveApiKey,
        String joinMessage) {

    /** Bumped any time this format changes.  A request with a different version is ignored. */
    public static final int PROTOCOL_VERSION = 3;

    /** A url, a key, a message - all short.  Bounds the length of each string on the wire. */
    private static final int MAX_FIELD_LENGTH = 512;

    /**
     * A switched-off slot is sent as "", so the client parses no source for it. The Drive key is
     * only sent along with an enabled Drive slot.
     */
    public static SyncRequest fromConfig(ServerSyncConfig config) {
        boolean github = config.githubEnabled;
        boolean drive = config.driveEnabled;
        return new SyncRequest(
                github ? nullToEmpty(config.githubUrl) : "",
                drive ? nullToEmpty(config.driveUrl) : "",
                drive ? nullToEmpty(config.driveApiKey) : "", nullToEmpty(config.joinMessage));
    }

    public void write(class_2540 buf) {
        // The version goes first so read() can reject a mismatched packet before reading any
        // string.
        buf.method_10804(PROTOCOL_VERSION);
        // The field order must match read() exactly. Adding or reordering a field means bumping
        // PROTOCOL_VERSION.
        buf.method_10788(githubUrl, MAX_FIELD_LENGTH);
        buf.method_10788(driveUrl, MAX_FIELD_LENGTH);
        buf.method_10788(driveApiKey, MAX_FIELD_LENGTH);
        buf.method_10788(joinMessage, MAX_FIELD_LENGTH);
    }

    public static SyncRequest read(class_2540 buf) {
        int version = buf.method_10816();
        if (version != PROTOCOL_VERSION) {
            MtrPacks.LOGGER.warn("Server sent sync protocol v{}, this mod speaks v{}. Ignoring.", version,
                    PROTOCOL_VERSION);
            // The remaining fields stay unread, and callers must treat null as "no sync".
            return null;
        }
        String githubUrl = buf.method_10800(MAX_FIELD_LENGTH);
        String driveUrl = buf.method_10800(MAX_FIELD_LENGTH);
        String driveApiKey = buf.method_10800(MAX_FIELD_LENGTH);
        String joinMessage = buf.method_10800(MAX_FIELD_LENGTH);
        return new SyncRequest(githubUrl, driveUrl, driveApiKey, joinMessage);
    }

    /** The source githubUrl names, or null if it names none. */
    public SyncSource githubSource() {
        // There is no enabled check here because the server already sent disabled slots as "",
        // which parse() turns into null.
        return SyncSource.parse(githubUrl, driveApiKey);
    }

    /** The source driveUrl names, or null if it names none. */
    public SyncSource driveSource() {
        return SyncSource.parse(driveUrl, driveApiKey);
    }

    private static String nullToEmpty(String value) {
        return Objects.requireNonNullElse(value, "");
    }
}
