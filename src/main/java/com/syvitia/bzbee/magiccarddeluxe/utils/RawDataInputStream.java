/*
 * Reads little-endian primitives and strings in sequence from a byte array, each call moving past
 * the bytes it consumed. The array variants repeat the single reads.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import java.io.ByteArrayInputStream;

public class RawDataInputStream {
	private ByteArrayInputStream bais;
	
	public RawDataInputStream(byte [] bytes) {
		bais = new ByteArrayInputStream(bytes);
	}
	
	public boolean readBoolean() {
		byte value = (byte)bais.read();
		// Any non-zero byte reads as true.
		return (value != 0) ? true : false;
	}
	
	public byte readByte() {
		return (byte)bais.read();
	}
	
	public boolean readBytes(byte [] bytes) {
		// Returns false only when the stream was already at its end, so a short read still returns
		// true.
		return bais.read(bytes, 0, bytes.length) == -1 ? false : true;
	}
	
	public short readShort() {
		byte [] bytes = new byte[2];
		bais.read(bytes, 0, bytes.length);
		// Low byte first, so bytes 0x34, 0x12 give 0x1234.
		return (short)(((short)(bytes[0] & 0xFF)) | (((short)(bytes[1] & 0xFF)) << 8));
	}
	
	public void readShorts(short [] shorts) {
		int i;
		for(i=0;i<shorts.length;i++) {
			shorts[i] = readShort();
		}
	}
	
	public int readInt() {
		byte [] bytes = new byte[4];
		bais.read(bytes, 0, bytes.length);
		// Same byte order over four bytes, so 01 00 00 00 gives 1.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}
	
	public void readInts(int[] ints) {
		int i;
		for(i=0; i<ints.length; i++) {
			ints[i] = readInt();
		}
	}

	public float readFloat() {
		byte [] bytes = new byte[4];
		bais.read(bytes, 0, bytes.length);
		int floatValue = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
		// The four bytes are taken as IEEE 754 bits, so 00 00 80 3F gives 1.0f.
		return Float.intBitsToFloat(floatValue);
	}
	
	public void readFloats(float [] floats) {
		int i;
		for(i=0;i<floats.length;i++) {
			floats[i] = readFloat();
		}
	}
	
	public long readLong() {
		byte [] bytes = new byte[8];
		bais.read(bytes, 0, bytes.length);
		return ((long)(bytes[0] & 0xFF)) | (((long)(bytes[1] & 0xFF)) << 8) | (((long)(bytes[2] & 0xFF)) << 16) | (((long)(bytes[3] & 0xFF)) << 24)
				| (((long)(bytes[4] & 0xFF)) << 32) | (((long)(bytes[5] & 0xFF)) << 40) | (((long)(bytes[6] & 0xFF)) << 48) | (((long)(bytes[7] & 0xFF)) << 56);
	}
	
	public void readLongs(long [] longs) {
		int i;
		for(i=0;i<longs.length;i++) {
			longs[i] = readLong();
		}
	}
	
	public String readString() {
		// A string is a 4-byte length then its bytes. The length is clamped to 0..available, so a
		// length of 5 with 3 bytes left reads 3.
		int len = readInt();
		if (len < 0)
			len = 0;
		if (len > bais.available())
			len = bais.available();
		byte [] bytes = new byte[len];
		bais.read(bytes, 0, bytes.length);
		return StringUtil.convertBytesToString(bytes);
	}

	public void reset() {
		// With no mark set, this returns to the start of the array.
		bais.reset();
	}
}
