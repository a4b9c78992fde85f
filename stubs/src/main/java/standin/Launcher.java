// Stand-in for the host launcher: the short example that does the host's part and no more. Started in a
// game folder, it reads the entry points from fabric.mod.json on the classpath, calls main then client,
// registers the commands, connects one player, hands packets from the server to the client, runs the
// server's and the client's queued tasks on one thread, and reads console lines from stdin:
// "/<command>" runs as the player, "join" and "leave" connect and disconnect the player, "stop" (or the
// end of input) ends it, and any other line runs as the server console.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.S2CPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public final class Launcher {
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	/** Every line the host printed: command feedback, chat and its own messages (log lines go to SLF4J). */
	public final List<String> output = new CopyOnWriteArrayList<>();
	public final MinecraftServer server = new MinecraftServer(tasks::add);
	public final class_310 client = new class_310(tasks::add, this::print);
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final class_2168 console = new class_2168("Server", 4, server, this::print);
	private final class_2168 playerSource = new class_2168("Player", 0, server, line -> {
		if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(line), false);
	});
	private class_3244 connection;

	private void print(String line) {
		output.add(line);
		System.out.println(line);
	}

	/** Creates and calls the entry points that fabric.mod.json names, then registers the commands. */
	public void start() throws IOException, ReflectiveOperationException {
		JsonObject entrypoints;
		try (Reader reader = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
		}
		for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
			((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
		}
		for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
			((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
		}
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
	}

	/** Connects the player: JOIN, then REGISTER with the channels that the client registered. */
	public void join() {
		if (connection != null) return;
		class_3222 player = new class_3222(new GameProfile("Player"));
		client.field_1724 = new class_746(this::print);
		connection = new class_3244(player, new class_634(client));
		connection.clientChannels.addAll(ClientPlayNetworking.getGlobalReceivers());
		server.method_3760().method_14571().add(player);
		print("Player joined");
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, server);
		S2CPlayChannelEvents.REGISTER.invoker().onChannelRegister(connection, null, server, List.copyOf(connection.clientChannels));
	}

	/** Disconnects the player: the server's and the client's DISCONNECT events. */
	public void leave() {
		if (connection == null) return;
		server.method_3760().method_14571().remove(connection.method_32311());
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, server);
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection.client, client);
		client.field_1724 = null;
		connection = null;
		print("Player left");
	}

	/** Runs one console line. */
	public void command(String line) {
		String trimmed = line.trim();
		if (trimmed.equals("join")) {
			join();
		} else if (trimmed.equals("leave")) {
			leave();
		} else if (!trimmed.isEmpty()) {
			boolean asPlayer = trimmed.startsWith("/");
			try {
				dispatcher.execute(asPlayer ? trimmed.substring(1) : trimmed, asPlayer ? playerSource : console);
			} catch (IllegalArgumentException unknown) {
				print(unknown.getMessage());
			}
		}
	}

	/** Runs queued server and client tasks until done holds or the time runs out; returns done. */
	public boolean runTasks(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) return false;
			Runnable task = tasks.poll(Math.min(left, 20), TimeUnit.MILLISECONDS);
			if (task != null) task.run();
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		Launcher host = new Launcher();
		host.start();
		host.join();
		boolean[] stopped = {false};
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
					String command = line;
					host.tasks.add(() -> host.command(command));
				}
			} catch (IOException ignored) {
				// treated as the end of input
			}
			host.tasks.add(() -> stopped[0] = true);
		}, "console");
		reader.setDaemon(true);
		reader.start();
		while (!stopped[0]) {
			host.tasks.take().run();
		}
	}
}
