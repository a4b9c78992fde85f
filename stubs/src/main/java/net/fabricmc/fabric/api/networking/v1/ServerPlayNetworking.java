// Stand-in for the API's server-to-client packets: a packet goes straight to the receiver that the
// player's client registered for its channel.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

public final class ServerPlayNetworking {
	public static boolean canSend(class_3244 handler, class_2960 channel) {
		return handler.clientChannels.contains(channel);
	}

	public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
		class_3244 handler = player.field_13987;
		ClientPlayNetworking.PlayChannelHandler receiver = ClientPlayNetworking.getGlobalReceiver(channel);
		if (!canSend(handler, channel) || receiver == null) {
			throw new IllegalStateException("The client cannot receive " + channel);
		}
		receiver.receive(handler.client.client, handler.client, buf.copy(), null);
	}
}
