// Stand-in for the API's event fired when a client announces the channels it can receive.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class S2CPlayChannelEvents {
	public static final Event<Register> REGISTER = new Event<>(listeners -> (handler, sender, server, channels) ->
			listeners.forEach(l -> l.onChannelRegister(handler, sender, server, channels)));

	public interface Register {
		void onChannelRegister(class_3244 handler, PacketSender sender, MinecraftServer server, List<class_2960> channels);
	}
}
