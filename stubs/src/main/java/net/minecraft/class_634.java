// Stand-in for the client's end of its connection to the server.
package net.minecraft;

public class class_634 {
	public final class_310 client;

	public class_634(class_310 client) {
		this.client = client;
	}
}
