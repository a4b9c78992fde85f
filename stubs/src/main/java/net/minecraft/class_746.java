// Stand-in for the client's own player: chat lines go to the host's output.
package net.minecraft;

import java.util.function.Consumer;

public class class_746 {
	private final Consumer<String> output;

	public class_746(Consumer<String> output) {
		this.output = output;
	}

	public void method_7353(class_2561 message, boolean actionBar) {
		output.accept("[Chat] " + message);
	}
}
