/*
 * Drives the host through Harness to check the server and client config files, the links command's
 * report for an empty or unreadable source, and how synced packs are applied to the enabled pack
 * list. Each test builds its own Harness over the JUnit temp folder inside try-with-resources, so
 * background threads, the player connection and the remote server are ended before the next test.
 * Remote packs and configs are written first, then the host starts or joins, because the sync
 * reads what is present at that moment.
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
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server and client configs, the links report's other outcomes, and how synced packs are applied. */
class ConfigAndApplyTest {
	@TempDir
	Path tmp;

	@Test
	void aLegacyPacksUrlMovesToGithubUrl() throws Exception {
		try (Harness h = new Harness(tmp)) {
			// The repo is named only under the older packsUrl key; after start, the saved file is
			// expected to hold it under githubUrl and to keep packsUrl as an empty string.
			h.config("server", "{\"enabled\": true, \"packsUrl\": \"acme/packs\"}");
			h.host.start();
			JsonObject saved = JsonParser.parseString(Files.readString(h.game.resolve("config/mtrpacks-server.json"))).getAsJsonObject();
			assertEquals("acme/packs", saved.get("githubUrl").getAsString());
			assertEquals("", saved.get("packsUrl").getAsString());
		}
	}

	@Test
	void nothingIsSentWhileTheServerIsOff() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			// With the server config switched off, no welcome line should appear, and sendConfig
			// is expected to return false even with its second argument set to true.
			h.join("{\"enabled\": false, \"githubUrl\": \"" + GITHUB + "\", \"joinMessage\": \"Welcome\"}");
			// settle runs tasks for 500 ms with no stop condition, so a line that was going to
			// appear has time to.
			h.settle();
			assertEquals(0, h.count("[Chat] Welcome"));
			assertFalse(MtrPacks.sendConfig(h.connection(), true));
		}
	}

	@Test
	void theClientConsentsPerSource() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			h.pack(DRIVE_DIR + "Stations.zip");
			// allowGithub false refuses only the GitHub source, so the synced count is 1 and only
			// the Drive pack reaches the folder.
			h.config("client", "{\"allowGithub\": false}");
			h.join(serving(GITHUB, DRIVE));
			assertTrue(h.await(SYNCED.formatted(1)));
			assertTrue(Files.exists(h.packs().resolve("Stations.zip")));
			assertFalse(Files.exists(h.packs().resolve("Trains.zip")));
		}
	}

	@Test
	void aClientThatIsOffOrRefusesPacksSyncsNothing() throws Exception {
		List<String> clients = List.of("{\"enabled\": false}", "{\"allowResourcePacks\": false}");
		for (int i = 0; i < clients.size(); i++) {
			String client = clients.get(i);
			// Each case gets its own subfolder because the TempDir is shared across the loop and
			// every Harness creates game and remote folders under the path it is given.
			try (Harness h = new Harness(Files.createDirectories(tmp.resolve("case" + i)))) {
				h.pack(GITHUB_DIR + "Trains.zip");
				h.config("client", client);
				h.join(serving(GITHUB, ""));
				h.settle();
				assertEquals(0, h.count("[Chat] Welcome"), client);
				// The config string is passed as the message so a failure shows which case broke;
				// even the resourcepacks folder is expected not to be created.
				assertFalse(Files.exists(h.packs()), client);
			}
		}
	}

	@Test
	void linksReportsAnEmptyAndAnUnreadableSource() throws Exception {
		try (Harness h = new Harness(tmp)) {
			// readme.txt is not a .zip, so the GitHub folder exists but offers nothing; closing
			// the remote server then makes the same listing fail, which gives the second report
			// line.
			h.pack(GITHUB_DIR + "readme.txt");
			h.join(serving(GITHUB, ""));
			h.host.command("mtrpacks links");
			assertTrue(h.await("[Server]   GitHub: no .zip files found."));
			h.server.close();
			h.host.command("mtrpacks links");
			assertTrue(h.await("[Server]   GitHub: could not be read - see the server log."));
		}
	}

	@Test
	void aWithdrawnPackIsDisabledAndThePlayersOrderKept() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			h.pack(GITHUB_DIR + "Signs.zip");
			h.join(serving(GITHUB, ""));
			assertTrue(h.await(SYNCED.formatted(2)));
			// Own.zip is written straight into the resource pack folder and is in no manifest, so
			// it plays a pack the player added; putting it first in the enabled list checks that
			// the player's order is kept.
			Files.writeString(h.packs().resolve("Own.zip"), "own");
			h.host.client.method_1520().method_14447(List.of("file/Own.zip", "file/Trains.zip", "file/Signs.zip"));
			// Deleting Signs.zip remotely and rejoining gives a sync of one pack; its ID is
			// expected to leave the enabled list while the other two keep their order.
			Files.delete(h.remote.resolve(GITHUB_DIR + "Signs.zip"));
			h.host.leave();
			h.host.join();
			assertTrue(h.await(SYNCED.formatted(1)));
			assertEquals(List.of("file/Own.zip", "file/Trains.zip"), List.copyOf(h.host.client.method_1520().method_29210()));
		}
	}

	@Test
	void packsStayOffWithoutAutoEnable() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			// With autoEnablePacks false the pack is still downloaded and the update still
			// reported, but nothing is added to the enabled list, which stays empty.
			h.config("client", "{\"autoEnablePacks\": false}");
			h.join(serving(GITHUB, ""));
			assertTrue(h.await(SYNCED.formatted(1)));
			assertTrue(Files.exists(h.packs().resolve("Trains.zip")));
			assertEquals(List.of(), List.copyOf(h.host.client.method_1520().method_29210()));
		}
	}
}
