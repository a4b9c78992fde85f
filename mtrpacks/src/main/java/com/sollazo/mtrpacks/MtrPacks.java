package com.sollazo.mtrpacks;

import com.mojang.brigadier.context.CommandContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.S2CPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * W-MTR server pack-sync.
 *
 * <p>The server is the single source of truth: every joining client is pointed
 * at the same GitHub repo and/or Google Drive folder, and the client mod
 * downloads the resource packs found there.
 *
 * <p>The sync target is server config only; each client still decides per
 * source whether to accept it.
 */
public class MtrPacks implements ModInitializer {

	public static final String MOD_ID = "mtrpacks";
	public static final Logger LOGGER = LoggerFactory.getLogger("W-MTR Pack Sync");

	/** Broadcast from the server telling clients where to fetch packs from. */
	public static final class_2960 SYNC_CONFIG_PACKET = new class_2960(MOD_ID, "sync_config");

	/**
	 * Players already sent the config, so it is not pushed to them again on its
	 * own. Held with weak keys so entries cannot leak after the connection is
	 * gone even if the disconnect event is missed.
	 */
	private static final Set<class_3244> ALREADY_SENT = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	@Override
	public void onInitialize() {
		final ServerSyncConfig config = ServerSyncConfig.load();

		if (config.hasAnythingToSync()) {
			LOGGER.info("Serving pack sync config: {}", describeSources(config));
		} else {
			LOGGER.info("No pack sync configured (see config/mtrpacks-server.json).");
		}

		// JOIN and the channel REGISTER event below can both fire for the same player. The
		// ALREADY_SENT check in sendConfig keeps that to a single packet unless the send is
		// forced.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// Send on join if the client already has the channel.
			if (ServerPlayNetworking.canSend(handler, SYNC_CONFIG_PACKET)) {
				sendConfig(handler, false);
			}
		});

		// Clients that register the channel after joining get the config here.
		S2CPlayChannelEvents.REGISTER.register((handler, sender, server, channels) -> {
			if (channels.contains(SYNC_CONFIG_PACKET)) {
				sendConfig(handler, false);
			}
		});

		// Dropping the player here lets a reconnect get the config again. The weak keys only
		// matter if this event is missed.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ALREADY_SENT.remove(handler));

		registerCommands();
	}

	/**
	 * Pushes the current config to one player.
	 *
	 * @param force send even if this player was already sent (used by /resend)
	 * @return whether a request was actually sent
	 */
	public static boolean sendConfig(class_3244 handler, boolean force) {
		// This reads the cached config. Only startup and /mtrpacks reload read the file.
		final ServerSyncConfig config = ServerSyncConfig.get();
		// This is checked before anything is recorded, so no player is marked as sent while
		// syncing is off.
		if (!config.enabled) {
			return false;
		}

		// A client without the channel is not recorded. It can then still receive the config from
		// the REGISTER event once it announces the channel.
		if (!ServerPlayNetworking.canSend(handler, SYNC_CONFIG_PACKET)) {
			return false;
		}

		// Set.add returns false when the handler is already present, so this records and tests the
		// player in one call on the synchronized set. With force, the short-circuit skips it.
		if (!force && !ALREADY_SENT.add(handler)) {
			return false;
		}

		// This also records forced sends, so a later join or channel event does not push the same
		// config again.
		ALREADY_SENT.add(handler);
		final class_2540 buf = PacketByteBufs.create();
		SyncRequest.fromConfig(config).write(buf);
		ServerPlayNetworking.send(handler.method_32311(), SYNC_CONFIG_PACKET, buf);

		LOGGER.debug("Sent sync config to {}", handler.method_32311().method_7334().getName());
		return true;
	}

	// ------------------------------------------------------------------
	// Commands
	// ------------------------------------------------------------------

	private void registerCommands() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
				// /mtrpacks links is open to anyone; reload and resend need
				// permission level 2.
				class_2170.method_9247("mtrpacks")
						.then(class_2170.method_9247("links")
								.executes(MtrPacks::runLinks))
						.then(class_2170.method_9247("reload")
								.requires(source -> source.method_9259(2))
								.executes(MtrPacks::runReload))
						.then(class_2170.method_9247("resend")
								.requires(source -> source.method_9259(2))
								.executes(MtrPacks::runResend))));
	}

	private static int runReload(CommandContext<class_2168> ctx) {
		final ServerSyncConfig config = ServerSyncConfig.load();
		// Clearing the set lets the next join or channel registration send the reloaded config.
		// Players already online only get it through /mtrpacks resend.
		ALREADY_SENT.clear();
		ctx.getSource().method_9226(() -> class_2561.method_43470("Reloaded mtrpacks config: " + describeSources(config))
				.method_27692(class_124.field_1060), true);
		return 1;
	}

	private static int runResend(CommandContext<class_2168> ctx) {
		int sent = 0;
		for (final class_3222 player : ctx.getSource().method_9211().method_3760().method_14571()) {
			// Forced, so a player counts even if already sent. Players with syncing off or without
			// the channel still return false and are not counted.
			if (sendConfig(player.field_13987, true)) {
				sent++;
			}
		}
		// This is an effectively final copy, so the feedback lambda can capture the count.
		final int total = sent;
		ctx.getSource().method_9226(() -> class_2561.method_43470("Re-sent sync config to " + total + " player(s).")
				.method_27692(class_124.field_1060), true);
		return sent;
	}

	/**
	 * Shows where the server syncs packs from AND walks those sources on a
	 * background thread, so an admin can confirm the link works - and see exactly
	 * what a client would download - without having to join as well.
	 */
	private static int runLinks(CommandContext<class_2168> ctx) {
		final ServerSyncConfig config = ServerSyncConfig.get();
		final class_2168 source = ctx.getSource();
		final MinecraftServer server = source.method_9211();

		source.method_9226(() -> class_2561.method_43470("W-MTR pack sync: ").method_27692(class_124.field_1075)
				.method_10852(class_2561.method_43470(config.enabled ? "on" : "off")
						.method_27692(config.enabled ? class_124.field_1060 : class_124.field_1061)), false);

		final List<SyncSource> sources = config.sources();
		// With syncing off, nothing is listed and the command reports 0.
		if (!config.enabled || sources.isEmpty()) {
			source.method_9226(() -> class_2561.method_43470("  Nothing is being synced - no packs will be downloaded.")
					.method_27692(class_124.field_1080), false);
			return 0;
		}

		for (final SyncSource syncSource : sources) {
			source.method_9226(() -> class_2561.method_43470("  " + syncSource.kind() + ": ").method_27692(class_124.field_1054)
					.method_10852(class_2561.method_43470(syncSource.describe()).method_27692(class_124.field_1068)), false);
		}

		// Listing goes over the network, so it runs off the server thread and
		// posts its feedback back when done.
		source.method_9226(() -> class_2561.method_43470("  Checking what's in there...").method_27692(class_124.field_1080), false);

		// Every chat line from this thread goes back through server.execute, so feedback is only
		// sent on the server thread.
		final Thread lister = new Thread(() -> {
			for (final SyncSource syncSource : sources) {
				final List<SyncSource.RemoteFile> files;
				try {
					files = FolderSync.preview(syncSource, PackDownloader.EXTENSION, PackDownloader.USER_AGENT, LOGGER, "links");
				} catch (InterruptedException interrupted) {
					// This restores the interrupt flag and stops without listing the remaining
					// sources.
					Thread.currentThread().interrupt();
					return;
				} catch (Exception listingError) {
					LOGGER.error("Could not list {} for /mtrpacks links", syncSource.describe(), listingError);
					server.execute(() -> source.method_9226(() -> class_2561.method_43470("  " + syncSource.kind()
							+ ": could not be read - see the server log.").method_27692(class_124.field_1061), false));
					// One unreadable source does not stop the others from being listed.
					continue;
				}

				server.execute(() -> {
					if (files.isEmpty()) {
						source.method_9226(() -> class_2561.method_43470("  " + syncSource.kind() + ": no "
								+ PackDownloader.EXTENSION + " files found.").method_27692(class_124.field_1061), false);
						return;
					}
					source.method_9226(() -> class_2561.method_43470("  " + syncSource.kind() + " - " + files.size()
							+ " pack(s):").method_27692(class_124.field_1054), false);
					for (final SyncSource.RemoteFile file : files) {
						source.method_9226(() -> class_2561.method_43470("    - " + file.name())
								.method_27692(class_124.field_1068), false);
					}
				});
			}
		}, "MTR-Pack-Links");
		// The thread is a daemon, so an unfinished listing does not keep the JVM alive at
		// shutdown.
		lister.setDaemon(true);
		lister.start();
		// This returns as soon as the thread starts, before any listing has finished.
		return sources.size();
	}

	private static String describeSources(ServerSyncConfig config) {
		// A null source means that kind is switched off and shows as "(off)".
		final SyncSource github = config.githubSource();
		final SyncSource drive = config.driveSource();
		return "github=" + (github == null ? "(off)" : github.describe())
				+ ", drive=" + (drive == null ? "(off)" : drive.describe());
	}
}
