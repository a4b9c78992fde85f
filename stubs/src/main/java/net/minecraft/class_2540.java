// Stand-in for the game's packet byte buffer: a growable byte array with VarInts and UTF-8 strings.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
	private byte[] bytes = new byte[64];
	private int writerIndex;
	private int readerIndex;

	private void writeByte(int b) {
		if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, Math.max(64, bytes.length * 2));
		bytes[writerIndex++] = (byte) b;
	}

	private int readByte() {
		if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer");
		return bytes[readerIndex++];
	}

	/** Writes a VarInt: seven bits a byte, low bits first, the top bit set while more follow. */
	public class_2540 method_10804(int value) {
		while ((value & ~0x7F) != 0) {
			writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		writeByte(value);
		return this;
	}

	/** Reads a VarInt of at most five bytes. */
	public int method_10816() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			int b = readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
		throw new IllegalStateException("VarInt too big");
	}

	/** Writes a string of at most maxLength chars as a VarInt byte count and its UTF-8 bytes. */
	public class_2540 method_10788(String value, int maxLength) {
		byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
		if (value.length() > maxLength || utf8.length > maxLength * 3) {
			throw new IllegalArgumentException("String too big (" + value.length() + " > " + maxLength + ")");
		}
		method_10804(utf8.length);
		for (byte b : utf8) writeByte(b);
		return this;
	}

	/** Reads a string written by method_10788, refusing one longer than maxLength. */
	public String method_10800(int maxLength) {
		int length = method_10816();
		if (length < 0 || length > maxLength * 3 || length > writerIndex - readerIndex) {
			throw new IllegalStateException("Bad string length " + length);
		}
		String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
		readerIndex += length;
		if (value.length() > maxLength) throw new IllegalStateException("String too big (" + value.length() + " > " + maxLength + ")");
		return value;
	}

	/** The unread bytes as a new buffer. */
	public class_2540 copy() {
		class_2540 copy = new class_2540();
		copy.bytes = Arrays.copyOfRange(bytes, readerIndex, writerIndex);
		copy.writerIndex = writerIndex - readerIndex;
		return copy;
	}
}
