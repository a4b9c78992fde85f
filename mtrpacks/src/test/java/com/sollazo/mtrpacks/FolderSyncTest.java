/*
 * Exercises FolderSync directly, without a player, against the GitHub and Google Drive folders
 * that Harness serves from its remote folder. The sync helper builds a fresh FolderSync over the
 * same out folder and manifest name on every call, so consecutive calls share only what earlier
 * ones left on disk, as separate launches would. The private record Listed supplies a fixed
 * listing or a failing one, for cases a real source cannot be made to show on demand.
 */
package com.sollazo.mtrpacks;

import static com.sollazo.mtrpacks.Harness.DRIVE;
import static com.sollazo.mtrpacks.Harness.DRIVE_DIR;
import static com.sollazo.mtrpacks.Harness.GITHUB;
import static com.sollazo.mtrpacks.Harness.GITHUB_DIR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

/** FolderSync and the source listings it rests on, against the GitHub / Google Drive stand-in. */
class FolderSyncTest {
	@TempDir
	Path tmp;

	private FolderSync sync(SyncSource... sources) {
		// Every instance writes to tmp/out with .manifest.json, so state carries between calls
		// only through those two places.
		return new FolderSync(List.of(sources), ".zip", tmp.resolve("out"), ".manifest.json",
				PackDownloader.USER_AGENT, MtrPacks.LOGGER, "test");
	}

	@Test
	void onlyNewOrChangedPacksAreFetchedAndWithdrawnOnesRemoved() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			h.pack(GITHUB_DIR + "Signs.zip");
			SyncSource github = RepoRef.parse(GITHUB);
			// The first sync downloads both packs and reports a change; the second finds every
			// version matching the manifest and reports none.
			assertTrue(sync(github).sync());
			assertFalse(sync(github).sync());

			// A pack missing on disk is fetched again even though its listed version has not
			// changed.
			Files.delete(tmp.resolve("out/Trains.zip"));
			assertTrue(sync(github).sync());
			assertTrue(Files.exists(tmp.resolve("out/Trains.zip")));

			// Rewriting Trains.zip gives it new content, since pack appends nanoTime; with
			// Signs.zip deleted, one run is expected to both update and remove, and
			// getRemovedFiles names only Signs.zip.
			h.pack(GITHUB_DIR + "Trains.zip");
			Files.delete(h.remote.resolve(GITHUB_DIR + "Signs.zip"));
			FolderSync sync = sync(github);
			assertTrue(sync.sync());
			assertEquals(Files.readString(h.remote.resolve(GITHUB_DIR + "Trains.zip")), Files.readString(tmp.resolve("out/Trains.zip")));
			assertEquals(List.of("Signs.zip"), sync.getRemovedFiles());
			assertFalse(Files.exists(tmp.resolve("out/Signs.zip")));
		}
	}

	@Test
	void theFirstSourceWinsANameConflictAndUnsafeNamesAreSkipped() throws Exception {
		try (Harness h = new Harness(tmp)) {
			Path fromGithub = h.pack(GITHUB_DIR + "Same.zip");
			h.pack(DRIVE_DIR + "Same.zip");
			// Both sources offer Same.zip, and Drive also offers names starting with .. or holding
			// a colon; only the GitHub copy of Same.zip, from the first source listed, is expected
			// to be managed.
			h.pack(DRIVE_DIR + "..evil.zip");
			h.pack(DRIVE_DIR + "C:evil.zip");
			FolderSync sync = sync(RepoRef.parse(GITHUB), DriveRef.parse(DRIVE, ""));
			sync.sync();
			assertEquals(List.of("Same.zip"), sync.getManagedFiles());
			assertEquals(Files.readString(fromGithub), Files.readString(tmp.resolve("out/Same.zip")));
		}
	}

	@Test
	void aForeignDownloadHostIsRefusedAndAFailingSourceDoesNotStopTheOthers() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			// Listed(null) throws from listFiles and the foreign entry points outside GitHub's
			// download hosts; both are expected to be dropped while the GitHub source still syncs
			// Trains.zip.
			SyncSource failing = new Listed(null);
			SyncSource foreign = new Listed(List.of(new SyncSource.RemoteFile("Foreign.zip", "1", "https://example.com/Foreign.zip")));
			FolderSync sync = sync(failing, foreign, RepoRef.parse(GITHUB));
			assertTrue(sync.sync());
			assertEquals(List.of("Trains.zip"), sync.getManagedFiles());
		}
	}

	@Test
	void aSourceThatCannotBeListedKeepsItsPacks() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			assertTrue(sync(RepoRef.parse(GITHUB)).sync());
			// With the server closed the listing fails; the test expects no change, the pack still
			// on disk and its manifest entry kept, so an outage is not taken as the pack being
			// withdrawn.
			h.server.close();
			FolderSync sync = sync(RepoRef.parse(GITHUB));
			assertFalse(sync.sync());
			assertTrue(Files.exists(tmp.resolve("out/Trains.zip")));
			assertTrue(Files.readString(tmp.resolve("out/.manifest.json")).contains("Trains.zip"));
		}
	}

	@Test
	void aFailedUpdateIsRetriedAPlusIsKeptAndABrokenManifestStartsFresh() throws Exception {
		try (Harness h = new Harness(tmp)) {
			h.pack(GITHUB_DIR + "Trains.zip");
			h.pack(GITHUB_DIR + "A+B.zip");
			// raw is on GitHub's download host, so Listed's host check accepts URLs built from it.
			String raw = "https://raw.githubusercontent.com/acme/packs/main/packs/";
			// A+B.zip checks that a literal plus in the URL reaches the server as a plus and not a
			// space, or the download would miss.
			SyncSource.RemoteFile plus = new SyncSource.RemoteFile("A+B.zip", "1", raw + "A+B.zip");
			assertTrue(sync(new Listed(List.of(new SyncSource.RemoteFile("Trains.zip", "1", raw + "Trains.zip"), plus))).sync());
			assertTrue(Files.exists(tmp.resolve("out/A+B.zip")));

			// Version 2 points at Gone.zip, which does not exist remotely, so this update fails;
			// the next sync with the right URL reporting a change shows the old version stayed in
			// the manifest and the update was retried.
			sync(new Listed(List.of(new SyncSource.RemoteFile("Trains.zip", "2", raw + "Gone.zip"), plus))).sync();
			SyncSource updated = new Listed(List.of(new SyncSource.RemoteFile("Trains.zip", "2", raw + "Trains.zip"), plus));
			assertTrue(sync(updated).sync());
			// A truncated manifest cannot be parsed, so the sync starts from an empty map,
			// downloads again and reports a change.
			Files.writeString(tmp.resolve("out/.manifest.json"), "{\"Trains.zip\":");
			assertTrue(sync(updated).sync());
		}
	}

	@Test
	void driveListsThroughTheApiWithAKeyAndThePublicPageWithout() throws Exception {
		try (Harness h = new Harness(tmp)) {
			Path pack = h.pack(DRIVE_DIR + "Stations.zip");
			// With an API key the listing is expected to come from googleapis.com, with each
			// file's version being the MD5 hex of its bytes.
			SyncSource.RemoteFile viaApi = FolderSync.preview(DriveRef.parse(DRIVE, "key"), ".zip",
					PackDownloader.USER_AGENT, MtrPacks.LOGGER, "test").get(0);
			assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pack))), viaApi.version());
			assertTrue(viaApi.url().startsWith("https://www.googleapis.com/"));
			assertTrue(sync(DriveRef.parse(DRIVE, "key")).sync());
			assertEquals(Files.readString(pack), Files.readString(tmp.resolve("out/Stations.zip")));

			// Without a key the listing is read from the public folder page, and the version
			// doubles as the file id in the download URL.
			SyncSource.RemoteFile viaPage = FolderSync.preview(DriveRef.parse(DRIVE, ""), ".zip",
					PackDownloader.USER_AGENT, MtrPacks.LOGGER, "test").get(0);
			assertEquals("Stations.zip", viaPage.name());
			assertTrue(viaPage.url().startsWith("https://drive.usercontent.google.com/download?id=" + viaPage.version()));
		}
	}

	/** A source with a fixed listing on GitHub's download hosts, or one that fails to list (null). */
	private record Listed(List<RemoteFile> files) implements SyncSource {
		@Override
		public List<RemoteFile> listFiles(HttpClient http, String userAgent, String extension, Logger log, String label)
				throws IOException {
			// A null listing makes this source fail the way a listing error does, by throwing
			// IOException.
			if (files == null) throw new IOException("listing failed");
			return files;
		}

		@Override
		public boolean isAllowedDownloadHost(String url) {
			// Uses RepoRef's GitHub host check, so only GitHub download URLs pass; this is what
			// rejects Foreign.zip.
			return RepoRef.isGithubDownloadHost(url);
		}

		@Override
		public String describe() {
			return "listed";
		}

		@Override
		public String kind() {
			return "Listed";
		}
	}
}
