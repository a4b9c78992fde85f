/*
 * Runs each job of the mod end to end through the host launcher: writing default configs on start,
 * pushing the server config to a joining player, downloading and enabling packs, and the links,
 * reload and resend commands. Each test starts from a fresh Harness, writes remote packs and
 * configs before start or join, and then waits on exact output lines, so any change to printed
 * text breaks these checks.
 */
package com.sollazo.mtrpacks;

import static com.sollazo.mtrpacks.Harness.DRIVE;
import static com.sollazo.mtrpacks.Harness.DRIVE_DIR;
import static com.sollazo.mtrpacks.Harness.GITHUB;
import static com.sollazo.mtrpacks.Harness.GITHUB_DIR;
import static com.sollazo.mtrpacks.Harness.SYNCED;
import static com.sollazo.mtrpacks.Harness.serving;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test for each job, through the entry points as the host joins them. */
class JobsTest {
	@TempDir
	Path tmp;

	@Test
	void serverStartWritesADisabledDefaultAndRegistersTheCommand() throws Exception {
		try (Harness h = new Harness(tmp)) {
			// Starting with no config present writes a server config that is off and carries a
			// _comment key; the links command then reports the sync as off.
			h.host.start();
			JsonObject written = JsonParser.parseString(Files.readString(h.game.resolve("config/mtrpacks-server.json"))).getAsJsonObject();
			assertFalse(written.get("enabled").getAsBoolean());
			assertTrue(written.has("_comment"));
			h.host.command("mtrpacks links");
			assertTrue(h.host.output.contains("[Server] W-MTR pack sync: off"));
		}
	}

	@Test
	void configIsPushedOncePerConnectionAndAgainAfterADisconnect() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			h.join(serving(GITHUB, ""));
			assertTrue(h.await(SYNCED.formatted(1)));
			// After the config has gone out on this connection, sendConfig with false returns
			// false; leaving and rejoining makes a new connection, so the welcome appears a second
			// time.
			assertFalse(MtrPacks.sendConfig(h.connection(), false));
			h.host.leave();
			h.host.join();
			assertTrue(h.await("[Chat] Welcome", 2));
		}
	}

	@Test
	void clientStartWritesItsConsentDefaults() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.host.start();
			JsonObject written = JsonParser.parseString(Files.readString(h.game.resolve("config/mtrpacks-client.json"))).getAsJsonObject();
			// Every consent flag in the written client defaults is expected to be true.
			for (String key : Set.of("enabled", "allowResourcePacks", "allowGithub", "allowGoogleDrive", "autoEnablePacks")) {
				assertTrue(written.get(key).getAsBoolean(), key);
			}
		}
	}

	@Test
	void clientDownloadsEnablesAndReloadsEveryPackOnce() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			// The spaces and ampersand in this name check that the download URL is encoded so the
			// file still arrives.
			h.pack(GITHUB_DIR + "Signs & Lights.zip");
			h.pack(DRIVE_DIR + "Stations.zip");
			h.join(serving(GITHUB, DRIVE));
			assertTrue(h.await(SYNCED.formatted(3)));
			for (String name : Set.of("Trains.zip", "Signs & Lights.zip", "Stations.zip")) {
				assertTrue(Files.exists(h.packs().resolve(name)), name);
			}
			assertTrue(Files.exists(h.packs().resolve(".mtrpacks-manifest.json")));
			// Set.copyOf ignores order, so this checks only that all three packs are enabled.
			assertEquals(Set.of("file/Trains.zip", "file/Signs & Lights.zip", "file/Stations.zip"),
					Set.copyOf(h.host.client.method_1520().method_29210()));

			// With the config unchanged, resend is expected not to reach the player again, so the
			// welcome count stays at 1.
			h.host.command("mtrpacks resend");
			h.settle();
			assertEquals(1, h.count("[Chat] Welcome"));
		}
	}

	@Test
	void linksListsThePacksOfEachSource() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			h.pack(DRIVE_DIR + "Stations.zip");
			h.join(serving(GITHUB, DRIVE));
			// The leading slash makes this a player command, so the replies go to chat as one line
			// per pack.
			h.host.command("/mtrpacks links");
			assertTrue(h.await("[Chat] [Player]     - Stations.zip"));
			assertTrue(h.await("[Chat] [Player]     - Trains.zip"));
		}
	}

	@Test
	void reloadIsRefusedToPlayersAndRereadsTheConfigForTheConsole() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.join(serving(GITHUB, ""));
			// As a player command reload is unknown; from the console it rereads the file.
			h.host.command("/mtrpacks reload");
			assertTrue(h.host.output.contains("Unknown or incomplete command: mtrpacks reload"));

			// This config has no enabled or driveEnabled key; the summary expects Drive off and
			// the short acme/other form to resolve to branch main, and sendConfig then returns
			// true for the reloaded config.
			h.config("server", "{\"githubUrl\": \"acme/other\", \"driveUrl\": \"" + DRIVE + "\"}");
			h.host.command("mtrpacks reload");
			assertTrue(h.host.output.contains("[Server] Reloaded mtrpacks config: github=acme/other@main, drive=(off)"));
			assertTrue(MtrPacks.sendConfig(h.connection(), false));
		}
	}

	@Test
	void resendMakesOnlinePlayersSyncTheNewFolder() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			// Other.zip sits at the root of acme/other on main, matching the short form served
			// after the reload.
			h.pack("github/acme/other/main/Other.zip");
			h.join(serving(GITHUB, ""));
			assertTrue(h.await(SYNCED.formatted(1)));

			h.config("server", serving("acme/other", ""));
			h.host.command("mtrpacks reload");
			h.host.command("mtrpacks resend");
			assertTrue(h.host.output.contains("[Server] Re-sent sync config to 1 player(s)."));
			// The synced line for one pack must appear twice, once for the first folder and once
			// after resend, which removes Trains.zip and downloads Other.zip.
			assertTrue(h.await(SYNCED.formatted(1), 2));
			assertTrue(Files.exists(h.packs().resolve("Other.zip")));
			assertFalse(Files.exists(h.packs().resolve("Trains.zip")));
		}
	}

	@Test
	void githubFolderSyncSyncsOneFolder() throws Exception {
		try (Harness h = new Harness(tmp)) {
			Path pack = h.pack(GITHUB_DIR + "Trains.zip");
			Path target = tmp.resolve("out");
			// The Supplier gives a fresh GithubFolderSync per call over the same target and
			// manifest, as separate launches would see them.
			Supplier<GithubFolderSync> sync = () -> new GithubFolderSync(RepoRef.parse(GITHUB), ".zip", target,
					".manifest.json", PackDownloader.USER_AGENT, MtrPacks.LOGGER, "test");
			assertTrue(sync.get().sync());
			assertEquals(Files.readString(pack), Files.readString(target.resolve("Trains.zip")));
			assertFalse(sync.get().sync());
			// A truncated manifest cannot be parsed, so the next sync downloads again and reports
			// a change.
			Files.writeString(target.resolve(".manifest.json"), "{\"Trains.zip\":");
			assertTrue(sync.get().sync());
		}
	}
}
