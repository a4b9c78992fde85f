// Stand-in for the API's client packet receivers, one per channel.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

	/** @return false when the channel already has a receiver */
	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	/** The channels this client announces to a server on connect. */
	public static Set<class_2960> getGlobalReceivers() {
		return Set.copyOf(RECEIVERS.keySet());
	}

	public static PlayChannelHandler getGlobalReceiver(class_2960 channel) {
		return RECEIVERS.get(channel);
	}

	public interface PlayChannelHandler {
		void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
	}
}
