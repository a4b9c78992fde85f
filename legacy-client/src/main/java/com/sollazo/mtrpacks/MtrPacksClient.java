/*
 * Once the client has started, pack syncing runs on a background thread, so network and file work
 * does not block the game, and the result goes back to the client thread to enable the packs.
 */
package com.sollazo.mtrpacks;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtrPacksClient implements ClientModInitializer {

	public static final String MOD_ID = "mtrpacks";
	public static final Logger LOGGER = LoggerFactory.getLogger("W-MTR Pack Sync");

	@Override
	public void onInitializeClient() {
		ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
			LOGGER.info("Starting W-MTR pack sync...");
			runSync(client);
		});
	}

	private void runSync(class_310 client) {
		Thread syncThread = new Thread(() -> {
			try {
				PackDownloader downloader = new PackDownloader();
				boolean changed = downloader.syncPacks();
				// Pack enabling touches client state, so hand it back to the main thread.
				client.execute(() -> {
					downloader.enableDownloadedPacks(client, changed);
					if (changed) {
						LOGGER.info("W-MTR packs updated, reloading resources...");
					}
				});
			} catch (Exception e) {
				// When the sync throws, no pack is enabled or reloaded this launch.
				LOGGER.error("W-MTR pack sync failed", e);
			}
		}, "MTR-Pack-Sync");
		// As a daemon, this thread does not keep the JVM alive during a slow download.
		syncThread.setDaemon(true);
		syncThread.start();
	}
}
