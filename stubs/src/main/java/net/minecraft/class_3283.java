// Stand-in for the client's resource pack manager over <game dir>/resourcepacks.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public class class_3283 {
	private final Map<String, class_3288> profiles = new LinkedHashMap<>();
	private final Set<String> enabled = new LinkedHashSet<>();

	/** Scans resourcepacks/: a profile "file/<name>" for each .zip file or folder in it. */
	public void method_14445() {
		profiles.clear();
		Path dir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> entries = Files.list(dir)) {
			entries.filter(p -> Files.isDirectory(p) || p.getFileName().toString().toLowerCase().endsWith(".zip"))
					.sorted()
					.forEach(p -> profiles.put("file/" + p.getFileName(), new class_3288("file/" + p.getFileName())));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public class_3288 method_14449(String name) {
		return profiles.get(name);
	}

	public Collection<String> method_29210() {
		return new ArrayList<>(enabled);
	}

	/**
	 * This stub keeps any name, even one with no scanned profile; the real manager drops such
	 * names from the enabled list.
	 */
	public void method_14447(Collection<String> names) {
		enabled.clear();
		enabled.addAll(names);
	}
}
