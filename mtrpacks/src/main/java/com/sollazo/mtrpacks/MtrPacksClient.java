package com.sollazo.mtrpacks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client half of the server pack-sync: listens for the config the server pushes,
 * and downloads whatever it says to download.
 */
public class MtrPacksClient implements ClientModInitializer {

	/** Guards against two sync runs piling up. */
	private static final AtomicBoolean SYNCING = new AtomicBoolean(false);

	/** The last request applied, so repeats do nothing. */
	private static final AtomicReference<SyncRequest> LAST_APPLIED = new AtomicReference<>();

	@Override
	public void onInitializeClient() {
		ClientSyncConfig.load();

		ClientPlayNetworking.registerGlobalReceiver(MtrPacks.SYNC_CONFIG_PACKET, (client, handler, buf, responseSender) -> {
			// The buffer is read here, inside the handler, and only the decoded request is handed
			// to the client thread. A null request is dropped.
			final SyncRequest request = SyncRequest.read(buf);
			if (request != null) {
				client.execute(() -> onSyncRequest(client, request));
			}
		});

		// Forgetting the last request means the same config is applied again on the next join.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> LAST_APPLIED.set(null));
	}

	private static void onSyncRequest(class_310 client, SyncRequest request) {
		final ClientSyncConfig config = ClientSyncConfig.get();
		if (!config.enabled) {
			MtrPacks.LOGGER.info("Server asked for a pack sync, but syncing is disabled in mtrpacks-client.json.");
			return;
		}

		if (!config.allowResourcePacks) {
			MtrPacks.LOGGER.info("Skipping server pack sync (allowResourcePacks=false).");
			return;
		}

		// A repeat of an unchanged request exits here, so the join message is not
		// printed again.
		if (request.equals(LAST_APPLIED.get())) {
			return;
		}

		// Trust is decided per source, not per request: rejecting the Drive source
		// must not cost the player the GitHub one they would accept.
		final List<SyncSource> sources = acceptedSources(request, config);
		if (sources.isEmpty()) {
			return;
		}

		// Only one sync thread runs at a time. A request dropped here is not stored in
		// LAST_APPLIED, so an identical request later is still applied.
		if (!SYNCING.compareAndSet(false, true)) {
			MtrPacks.LOGGER.info("A sync is already running, ignoring this request.");
			return;
		}

		// This is set only after the flag is taken. If the sync later fails, the request stays
		// recorded, and an identical one is ignored until disconnect.
		LAST_APPLIED.set(request);

		if (!request.joinMessage().isBlank()) {
			chat(client, class_2561.method_43470(request.joinMessage()).method_27692(class_124.field_1080));
		}

		final Thread syncThread = new Thread(() -> {
			try {
				runPackSync(client, sources);
			} finally {
				// The flag is released even when runPackSync throws.
				SYNCING.set(false);
			}
		}, "MTR-Server-Sync");
		syncThread.setDaemon(true);
		syncThread.start();
	}

	/** Every source this player is willing to download from, de-duplicated. */
	private static List<SyncSource> acceptedSources(SyncRequest request, ClientSyncConfig config) {
		final List<SyncSource> sources = new ArrayList<>(2);
		accept(sources, request.githubSource(), request.githubUrl(), config);
		accept(sources, request.driveSource(), request.driveUrl(), config);
		return sources;
	}

	private static void accept(List<SyncSource> sources, SyncSource source, String rawUrl, ClientSyncConfig config) {
		if (source == null) {
			// A link was advertised but could not be read - say so instead of
			// silently doing nothing.
			if (!rawUrl.isBlank()) {
				MtrPacks.LOGGER.warn("Server sent an unusable pack link: '{}' (expected a github.com repo or a drive.google.com folder URL).", rawUrl);
			}
			return;
		}

		// Any source that is not a DriveRef is gated by allowGithub.
		final boolean allowed = source instanceof DriveRef ? config.allowGoogleDrive : config.allowGithub;
		if (!allowed) {
			MtrPacks.LOGGER.info("Ignoring the server's {} packs ({}=false).", source.kind(),
					source instanceof DriveRef ? "allowGoogleDrive" : "allowGithub");
			return;
		}

		// This relies on SyncSource equality. For RepoRef that means owner, repo, branch and path
		// all match exactly.
		if (!sources.contains(source)) {
			sources.add(source);
		}
	}

	private static void runPackSync(class_310 client, List<SyncSource> sources) {
		final PackDownloader downloader = new PackDownloader(sources);
		try {
			MtrPacks.LOGGER.info("Syncing resource packs from {}", downloader.describeSources());
			final boolean changed = downloader.syncPacks();

			// The result is applied on the client thread. The chat line only appears when the
			// content changed and a reload actually ran.
			client.execute(() -> {
				final boolean reloaded = downloader.applyPacks(client, changed);
				if (changed && reloaded) {
					chat(client, class_2561.method_43470("[W-MTR] Resource packs updated ("
							+ downloader.getManagedFiles().size() + " pack(s)).")
							.method_27692(class_124.field_1060));
				}
			});
		} catch (Exception e) {
			MtrPacks.LOGGER.error("Resource pack sync failed", e);
			chat(client, class_2561.method_43470("[W-MTR] Resource pack sync failed - see the log for details.")
					.method_27692(class_124.field_1061));
		}
	}

	private static void chat(class_310 client, class_2561 message) {
		if (!ClientSyncConfig.get().showChatMessages) {
			return;
		}
		// Posted as a later client task; skipped if there is no player.
		client.execute(() -> {
			if (client.field_1724 != null) {
				client.field_1724.method_7353(message, false);
			}
		});
	}
}
