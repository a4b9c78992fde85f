// Stand-in for the game client: its task queue, its player, its resource pack manager and a reload.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class class_310 {
	private final Executor tasks;
	private final Consumer<String> output;
	private final class_3283 packs = new class_3283();
	public class_746 field_1724;

	public class_310(Executor tasks, Consumer<String> output) {
		this.tasks = tasks;
		this.output = output;
	}

	/** Queues a task for the client thread. */
	public void execute(Runnable task) {
		tasks.execute(task);
	}

	public class_3283 method_1520() {
		return packs;
	}

	/** Reloads resources: here it only reports the enabled packs. */
	public void method_1521() {
		output.accept("[Client] Reloaded resources with packs " + packs.method_29210());
	}
}
