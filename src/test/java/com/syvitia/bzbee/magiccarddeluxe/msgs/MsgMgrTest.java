/*
 * Checks both directions of MsgMgr's framing. A frame from the game is routed by its id to a
 * handler method registered by name, and a message sent from Java is handed to DataLayer with its
 * header. Each frame starts with a 2-byte length that counts the 4-byte header, then a 2-byte id,
 * then the body.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvitia.bzbee.magiccarddeluxe.DataLayer;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgMgrTest {
	public static class Recorder extends IMsgHandler {
		public int id;
		public String text;
		public int number;

		/**
		 * registerMessage finds this method by its name string, so renaming it breaks the route.
		 */
		public void onTest(int msgId, RawDataInputStream in) {
			id = msgId;
			text = in.readString();
			number = in.readInt();
		}
	}

	@Test
	public void frameFromTheGameReachesTheRegisteredMethodAtTheBody() {
		Recorder recorder = new Recorder();
		MsgMgr.getInstance().registerMessage(10017, recorder, "onTest");
		RawDataOutputStream body = new RawDataOutputStream();
		body.writeString("http://127.0.0.1/update");
		body.writeInt(42);
		RawDataOutputStream frame = new RawDataOutputStream();
		// The length includes the 4 header bytes: the body's size plus 4.
		frame.writeShort((short) (body.getBytes().length + 4));
		frame.writeShort((short) 10017);
		frame.writeBytes(body.getBytes());

		MsgMgr.sendDataToJava(frame.getBytes());
		// Delivery goes through the main looper, so the recorder sees nothing until the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(10017, recorder.id);
		assertEquals("http://127.0.0.1/update", recorder.text);
		assertEquals(42, recorder.number);
	}

	@Test
	public void messageSentBackReachesTheGameWithLengthAndIdHeader() {
		// Discards frames left by earlier work, so exactly one new frame can be counted.
		DataLayer.takeFrames();
		MsgMgr.getInstance().sendMessage(new MsgLocActionRes(1, 120));

		List<byte[]> frames = DataLayer.takeFrames();
		assertEquals(1, frames.size());
		RawDataInputStream in = new RawDataInputStream(frames.get(0));
		// 12 = 4 header bytes + two 4-byte ints.
		assertEquals(12, in.readShort());
		assertEquals(MsgIds.MSG_LOC_ACTION_RES, in.readShort());
		assertEquals(1, in.readInt());
		assertEquals(120, in.readInt());
	}
}
