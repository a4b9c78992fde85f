// Stand-in for the game server: its player list and its task queue.
package net.minecraft.server;

import java.util.concurrent.Executor;

import net.minecraft.class_3324;

public class MinecraftServer {
	private final Executor tasks;
	private final class_3324 players = new class_3324();

	public MinecraftServer(Executor tasks) {
		this.tasks = tasks;
	}

	public class_3324 method_3760() {
		return players;
	}

	/** Queues a task for the server thread. */
	public void execute(Runnable task) {
		tasks.execute(task);
	}
}
