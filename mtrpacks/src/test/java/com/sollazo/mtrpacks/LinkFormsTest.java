/*
 * Checks, by example, which link texts the parsers turn into a GitHub or Drive reference and which
 * they refuse with null. GitHub results are compared through describe(), which gives
 * owner/repo@branch and then any path. SyncSource.parse is checked to send a Google folder link to
 * DriveRef and a bare owner/repo to RepoRef.
 */
package com.sollazo.mtrpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The link forms that RepoRef, DriveRef and SyncSource accept and reject. */
class LinkFormsTest {
	/**
	 * This id is long enough to pass as a folder id; the Drive cases show that "short" is refused.
	 */
	private static final String ID = "1AbCdEfGhIjKlMnOp";

	@Test
	void githubLinks() {
		// When a link names no branch, the branch is main, as the plain repo and /docs cases show.
		// A blob link is read like a tree link. An API contents URL takes its branch from the ref
		// query.
		Map.of(
				"https://github.com/o/r", "o/r@main",
				"https://github.com/o/r/tree/dev/sub/folder", "o/r@dev/sub/folder",
				"https://github.com/o/r/blob/dev/packs", "o/r@dev/packs",
				"https://github.com/o/r/docs", "o/r@main/docs",
				"github.com/o/r.git", "o/r@main",
				"o/r", "o/r@main",
				"https://api.github.com/repos/o/r/contents/a/b?ref=dev", "o/r@dev/a/b")
				.forEach((link, described) -> assertEquals(described, RepoRef.parse(link).describe(), link));
		// A host other than GitHub gives null. So do an owner with no repo, an API path outside
		// /repos and blank input.
		for (String link : new String[] {"https://gitlab.com/o/r", "https://github.com/o", "https://api.github.com/users/o", " "}) {
			assertNull(RepoRef.parse(link), link);
		}
	}

	@Test
	void apiUrlEncodesEachSegment() {
		// Segments that are already percent-encoded come out as given: %20 and the UTF-8 escapes
		// are not encoded a second time.
		assertEquals("https://api.github.com/repos/o/r/contents/my%20packs/%C3%A9t%C3%A9?ref=dev",
				RepoRef.parse("https://github.com/o/r/tree/dev/my%20packs/%C3%A9t%C3%A9").toApiUrl());
	}

	@Test
	void driveLinks() {
		for (String link : new String[] {"https://drive.google.com/drive/folders/" + ID + "?usp=sharing",
				"https://drive.google.com/open?id=" + ID, "docs.google.com/file/d/" + ID + "/view", ID}) {
			// The id is found after /folders/, in an id= query, after /d/, or as the whole text.
			// Any query string and a trailing /view are dropped.
			assertEquals(ID, DriveRef.parse(link, "").folderId(), link);
		}
		for (String link : new String[] {"https://example.com/drive/folders/" + ID, "https://drive.google.com/drive/folders/short", "short"}) {
			assertNull(DriveRef.parse(link, ""), link);
		}
	}

	@Test
	void syncSourceRoutesGoogleLinksToDriveAndTheRestToGithub() {
		assertInstanceOf(DriveRef.class, SyncSource.parse("https://drive.google.com/drive/folders/" + ID, "key"));
		assertInstanceOf(RepoRef.class, SyncSource.parse("o/r", "key"));
		assertNull(SyncSource.parse("", "key"));
		// A Google link that has no folder id gives null; it is not handed on to RepoRef.
		assertNull(SyncSource.parse("https://drive.google.com/about", ""));
	}
}
