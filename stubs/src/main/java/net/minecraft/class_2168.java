// Stand-in for the game's command source: a name, a permission level, the server and where feedback goes.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
	private final String name;
	private final int permissionLevel;
	private final MinecraftServer server;
	private final Consumer<String> output;

	public class_2168(String name, int permissionLevel, MinecraftServer server, Consumer<String> output) {
		this.name = name;
		this.permissionLevel = permissionLevel;
		this.server = server;
		this.output = output;
	}

	public boolean method_9259(int level) {
		return permissionLevel >= level;
	}

	/** Sends command feedback, prefixed with the source's name. */
	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		output.accept("[" + name + "] " + feedback.get());
	}

	public MinecraftServer method_9211() {
		return server;
	}
}
