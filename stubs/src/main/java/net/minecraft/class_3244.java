// Stand-in for the server's end of a player's connection: the player, and the client at the other end
// with the channels that client has registered.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class class_3244 {
	private final class_3222 player;
	public final class_634 client;
	public final Set<class_2960> clientChannels = new CopyOnWriteArraySet<>();

	public class_3244(class_3222 player, class_634 client) {
		this.player = player;
		this.client = client;
		player.field_13987 = this;
	}

	public class_3222 method_32311() {
		return player;
	}
}
