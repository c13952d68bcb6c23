package com.syvitia.bzbee.magiccarddeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/** The native game's part in the handler tests: frames to Java, and the answer Java sends back. */
class GameFrames {
	/** Sends one frame; fields are packed in order (String, Float, Integer, Long, Boolean). */
	static void send(int msgId, Object... fields) {
		RawDataOutputStream body = new RawDataOutputStream();
		for (Object field : fields) {
			if (field instanceof Float) body.writeFloat((Float) field);
			else if (field instanceof Integer) body.writeInt((Integer) field);
			else if (field instanceof Long) body.writeLong((Long) field);
			else if (field instanceof Boolean) body.writeBoolean((Boolean) field);
			else body.writeString((String) field);
		}
		RawDataOutputStream frame = new RawDataOutputStream();
		// The length counts the two header shorts too: a body of one int (4 bytes) gives 8. Both
		// shorts hold values only up to 32767.
		frame.writeShort((short) (body.getBytes().length + 4));
		frame.writeShort((short) msgId);
		frame.writeBytes(body.getBytes());
		MsgMgr.sendDataToJava(frame.getBytes());
		// Runs whatever the frame posted to the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits (at most 10 s, running the main looper) for the next frame with this id and returns its
	 * int result, then its strings, joined with "|"; null when none came.
	 */
	static String answer(int msgId, int strings) throws InterruptedException {
		// 400 tries, 25 ms apart, make the 10 s limit.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// takeFrames empties the queue. Frames of other ids, and any frames after the match in
			// the same batch, are lost.
			for (byte[] frame : DataLayer.takeFrames()) {
				RawDataInputStream in = new RawDataInputStream(frame);
				// Skips the length short.
				in.readShort();
				if (in.readShort() != msgId) continue;
				StringBuilder answer = new StringBuilder().append(in.readInt());
				// strings must not exceed the number of strings the frame holds.
				for (int s = 0; s < strings; s++) answer.append('|').append(in.readString());
				return answer.toString();
			}
			Thread.sleep(25);
		}
		return null;
	}

	/** Waits like answer for the next frame with this id and returns its body; null when none came. */
	static RawDataInputStream body(int msgId) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (byte[] frame : DataLayer.takeFrames()) {
				RawDataInputStream in = new RawDataInputStream(frame);
				in.readShort();
				if (in.readShort() == msgId) return in;
			}
			Thread.sleep(25);
		}
		return null;
	}
}
