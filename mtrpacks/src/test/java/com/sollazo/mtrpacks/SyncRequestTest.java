/*
 * Round-trips SyncRequest through a packet buffer to check what the sync_config packet carries and
 * when reading it gives null.
 */
package com.sollazo.mtrpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

/** The sync_config packet on the wire. */
class SyncRequestTest {
	@Test
	void switchedOffSlotsAreSentEmptyAndReadBack() {
		ServerSyncConfig config = new ServerSyncConfig();
		config.githubUrl = "o/r";
		config.driveUrl = "https://drive.google.com/drive/folders/1AbCdEfGhIjKlMnOp";
		config.driveApiKey = "key";
		config.joinMessage = "Hi";
		class_2540 buf = PacketByteBufs.create();
		SyncRequest.fromConfig(config).write(buf);
		// Only the GitHub link and the join message come back as set. The Drive link and key are
		// read back as empty strings.
		assertEquals(new SyncRequest("o/r", "", "", "Hi"), SyncRequest.read(buf));
	}

	@Test
	void aPacketOfAnotherProtocolVersionIsIgnored() {
		class_2540 buf = PacketByteBufs.create();
		// A version one above the current one makes read return null, even though a valid string
		// follows it.
		buf.method_10804(SyncRequest.PROTOCOL_VERSION + 1);
		buf.method_10788("o/r", 512);
		assertNull(SyncRequest.read(buf));
	}
}
