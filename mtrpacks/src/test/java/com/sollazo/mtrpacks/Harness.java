package com.sollazo.mtrpacks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3244;
import standin.Launcher;
import standin.RemoteServer;

/**
 * One test's world: a fresh game folder and remote folder, the GitHub / Google Drive stand-in on free
 * loopback ports reached through the same JVM settings as stubs/run, and the host launcher.
 */
final class Harness implements AutoCloseable {
	static final Path KEY_STORE = Path.of("../stubs/remote.p12").toAbsolutePath();
	static final String GITHUB = "https://github.com/acme/packs/tree/main/packs";
	static final String GITHUB_DIR = "github/acme/packs/main/packs/";
	static final String DRIVE = "https://drive.google.com/drive/folders/1AbCdEfGhIjKlMnOp";
	static final String DRIVE_DIR = "drive/1AbCdEfGhIjKlMnOp/";
	static final String SYNCED = "[Chat] [W-MTR] Resource packs updated (%d pack(s)).";

	static {
		System.setProperty("javax.net.ssl.trustStore", KEY_STORE.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", RemoteServer.PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("https.proxyHost", "127.0.0.1");
	}

	final Path game;
	final Path remote;
	final RemoteServer server;
	final Launcher host = new Launcher();

	Harness(Path tmp) throws Exception {
		game = Files.createDirectories(tmp.resolve("game"));
		remote = Files.createDirectories(tmp.resolve("remote"));
		System.setProperty("standin.gameDir", game.toString());
		server = new RemoteServer(remote, KEY_STORE);
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
	}

	/** A server config serving these links, both switched on. */
	static String serving(String github, String drive) {
		return "{\"enabled\": true, \"githubUrl\": \"" + github + "\", \"driveEnabled\": true, \"driveUrl\": \""
				+ drive + "\", \"joinMessage\": \"Welcome\"}";
	}

	/** Writes a pack with content of its own at remote/path. */
	Path pack(String path) throws IOException {
		Path file = remote.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, "pack " + path + " " + System.nanoTime());
	}

	/** Writes config/mtrpacks-(side).json. */
	void config(String side, String json) throws IOException {
		Files.createDirectories(game.resolve("config"));
		Files.writeString(game.resolve("config/mtrpacks-" + side + ".json"), json);
	}

	/** Starts the host with this server config and connects the player. */
	Harness join(String serverConfig) throws Exception {
		config("server", serverConfig);
		host.start();
		host.join();
		return this;
	}

	/**
	 * Runs the host's tasks until it has printed this line count times, then lets the mod's background
	 * threads end, as a sync still releasing its flag would drop the next request.
	 */
	boolean await(String line, int count) throws InterruptedException {
		boolean seen = host.runTasks(() -> count(line) >= count, 15_000);
		finishBackground();
		return seen;
	}

	/** Waits for the mod's background syncs and listings, so none outlives its step or this test. */
	private static void finishBackground() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("MTR-")) thread.join(15_000);
		}
	}

	boolean await(String line) throws InterruptedException {
		return await(line, 1);
	}

	/** Runs the host's tasks for a while, for checks that nothing happens. */
	void settle() throws InterruptedException {
		host.runTasks(() -> false, 500);
	}

	long count(String line) {
		return host.output.stream().filter(line::equals).count();
	}

	Path packs() {
		return game.resolve("resourcepacks");
	}

	class_3244 connection() {
		return host.server.method_3760().method_14571().get(0).field_13987;
	}

	@Override
	public void close() throws Exception {
		finishBackground();
		host.leave();
		server.close();
	}
}
