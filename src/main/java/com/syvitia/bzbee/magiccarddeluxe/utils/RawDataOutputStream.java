package com.syvitia.bzbee.magiccarddeluxe.utils;

import java.io.ByteArrayOutputStream;

/**
 * The writer that RawDataInputStream reads: multi-byte values little-endian, strings as a 4-byte
 * length followed by the bytes.
 */
public class RawDataOutputStream {
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public void writeBoolean(boolean value) {
		baos.write(value ? 1 : 0);
	}

	public void writeByte(byte value) {
		baos.write(value);
	}

	public void writeBytes(byte [] bytes) {
		baos.write(bytes, 0, bytes.length);
	}

	public void writeShort(short value) {
		// Low byte first: 0x1234 is written as 34 12.
		baos.write(value & 0xFF);
		baos.write((value >> 8) & 0xFF);
	}

	public void writeInt(int value) {
		for (int i = 0; i < 4; i++) {
			// Little-endian: 0x01020304 is written as 04 03 02 01.
			baos.write((value >> (8 * i)) & 0xFF);
		}
	}

	public void writeInts(int [] ints) {
		for (int i = 0; i < ints.length; i++) {
			writeInt(ints[i]);
		}
	}

	public void writeLong(long value) {
		for (int i = 0; i < 8; i++) {
			baos.write((int)(value >> (8 * i)) & 0xFF);
		}
	}

	/**
	 * A float goes out as its IEEE bits, in the same byte order as an int.
	 */
	public void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));
	}

	/**
	 * A null string is written as an empty one.
	 */
	public void writeString(String value) {
		// The length prefix counts bytes in the platform's default charset, not characters.
		byte [] bytes = value != null ? value.getBytes() : new byte[0];
		writeInt(bytes.length);
		writeBytes(bytes);
	}

	public byte [] getBytes() {
		return baos.toByteArray();
	}
}
