// Stand-in for the game's chat text: a literal with a formatting and appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2561 {
	private final String literal;
	private final List<class_2561> siblings = new ArrayList<>();

	private class_2561(String literal) {
		this.literal = literal;
	}

	public static class_2561 method_43470(String literal) {
		return new class_2561(literal);
	}

	/** Formatting has no effect on the plain text this stand-in prints. */
	public class_2561 method_27692(class_124 formatting) {
		return this;
	}

	public class_2561 method_10852(class_2561 sibling) {
		siblings.add(sibling);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(literal);
		siblings.forEach(text::append);
		return text.toString();
	}
}
