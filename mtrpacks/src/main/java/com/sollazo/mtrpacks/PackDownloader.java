package com.sollazo.mtrpacks;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3283;

/**
 * Pack sync facade: syncs every {@code .zip} in every configured source into
 * {@code .minecraft/resourcepacks}. The transfer work lives in
 * {@link FolderSync}; this class applies the results to the resource pack
 * manager and exposes the query helpers the rest of the mod uses.
 */
public class PackDownloader {

	public static final String USER_AGENT = "W-MTR-Pack-Sync-FabricMod";
	/** A Minecraft resource pack is a single {@code .zip} file. */
	public static final String EXTENSION = ".zip";

	private final List<SyncSource> sources;
	private final FolderSync sync;

	public PackDownloader(List<SyncSource> sources) {
		// This copy keeps later changes to the caller's list from affecting this downloader.
		this.sources = List.copyOf(sources);
		final Path gameDir = FabricLoader.getInstance().getGameDir();
		final Path resourcePacksDir = gameDir.resolve("resourcepacks");
		this.sync = new FolderSync(this.sources, EXTENSION, resourcePacksDir,
				".mtrpacks-manifest.json", USER_AGENT, MtrPacks.LOGGER, "packs");
	}

	public List<SyncSource> sources() {
		return sources;
	}

	/**
	 * @return true if the on-disk pack set changed this run.
	 */
	public boolean syncPacks() throws IOException, InterruptedException {
		return sync.sync();
	}

	public List<String> getManagedFiles() {
		return sync.getManagedFiles();
	}

	/** Human-readable list of what we sync, shown in chat and the log. */
	public String describeSources() {
		return sources.isEmpty() ? "(none)"
				: sources.stream().map(SyncSource::describe).collect(Collectors.joining(" + "));
	}

	/**
	 * Disables packs the sync removed and, when {@code autoEnablePacks} is on,
	 * enables every managed pack the manager found. Reloads resources if the
	 * enabled list or the pack content changed.
	 *
	 * @return {@code true} if a reload was triggered.
	 */
	public boolean applyPacks(class_310 client, boolean contentChanged) {
		final class_3283 manager = client.method_1520();
		manager.method_14445(); // enumerate the freshly-downloaded zips

		// Kept in the player's order, which is the packs' priority; new packs go last.
		final Set<String> enabled = new LinkedHashSet<>(manager.method_29210());
		boolean profilesChanged = false;

		// vanilla "file/<name>" naming for discovered resourcepacks/ zips.
		for (final String fileName : sync.getRemovedFiles()) {
			// remove returns true only if the pack was enabled, so removed packs that were never
			// on do not force a reload.
			if (enabled.remove("file/" + fileName)) {
				profilesChanged = true;
			}
		}

		if (ClientSyncConfig.get().autoEnablePacks) {
			for (final String fileName : sync.getManagedFiles()) {
				final String packId = "file/" + fileName;
				// Only packs the manager actually found are enabled, and only newly added ones
				// mark a change.
				if (manager.method_14449(packId) != null && enabled.add(packId)) {
					profilesChanged = true;
				}
			}
		}

		if (profilesChanged) {
			// The enabled list is written only when it changed.
			manager.method_14447(enabled);
		}

		// With neither the enabled list nor the content changed, there is no reload and the caller
		// prints nothing.
		if (!profilesChanged && !contentChanged) {
			return false;
		}
		client.method_1521();
		MtrPacks.LOGGER.info("Applied {} synced resource pack(s) from {}.",
				sync.getManagedFiles().size(), describeSources());
		return true;
	}
}
