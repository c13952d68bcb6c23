package com.syvitia.bzbee.magiccarddeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;
import com.syvitia.stubs.collectserver.CollectServer;
import com.syvitia.stubs.crmserver.CrmServer;
import com.syvitia.stubs.payserver.PayServer;
import com.syvitia.stubs.pushserver.PushServer;
import com.syvitia.stubs.sendingserver.SendingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: hosts MagicCardDeluxe under Robolectric and plays the native game's part. It reads a
 * text file (system property host.messages) with one message a line: the id, then typed fields
 * (s:text, i:42, b:true, l:7, f:1.5), packs them in line order and hands the frame to
 * MsgMgr.sendDataToJava. It prints each frame Java sends back to the game, each activity or service
 * started, each notification posted and each dialog shown. The CRM, push, payment, sending.io,
 * crash-dump and sign-up tracking servers' stand-ins run on this machine meanwhile (the tests'
 * hosts file points their names here).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * Counts of notifications and dialogs already printed. The shadows' lists keep growing across
	 * calls to report, so only the tail past these counts is new.
	 */
	private int m_notifications = 0;
	private int m_dialogs = 0;

	@Test
	public void play() throws Exception {
		// The default path is used when the host.messages property is not set.
		String path = System.getProperty("host.messages", "src/test/resources/host/messages.txt");
		CrmServer crm = CrmServer.start(true);
		PushServer push = PushServer.start();
		PayServer pay = PayServer.start();
		SendingServer sending = SendingServer.start();
		CollectServer collect = CollectServer.start();
		try {
			// A device without Google Play services: no advertising-id service to bind.
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
			// setup() runs the activity through create, start and resume. The report just after it
			// prints what the launch itself sent and started.
			Robolectric.buildActivity(MagicCardDeluxe.class).setup();
			report();
			for (String line : Files.readAllLines(Paths.get(path))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("game -> java: " + line);
				// The split happens only at whitespace followed by a type letter and a colon, so a
				// text value may hold spaces. "10029 s:7001 s:pay key" gives ["10029", "s:7001",
				// "s:pay key"]. A space inside text that is followed by, say, "i:" would still
				// split there.
				MsgMgr.sendDataToJava(frame(line.split("\\s+(?=[siblf]:)")));
				// The first idle runs what the message posted. The sleep lets background work post
				// its results back to the main looper, and the second idle runs those before they
				// are reported.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(300);
				shadowOf(Looper.getMainLooper()).idle();
				report();
			}
		} finally {
			// The servers are stopped in finally so their ports are freed even when the game
			// throws.
			crm.stop();
			push.stop();
			pay.stop();
			sending.stop();
			collect.stop();
		}
	}

	/**
	 * The frame layout is: a short holding the total length, a short holding the id, then the
	 * body. A 6-byte body gives a length of 10. A letter outside siblf is skipped, and a bad
	 * number throws NumberFormatException.
	 */
	static byte[] frame(String[] parts) {
		RawDataOutputStream body = new RawDataOutputStream();
		for (int i = 1; i < parts.length; i++) {
			// Every part after the first starts with a type letter and a colon, as guaranteed by
			// the split, so substring(2) is safe. "s:" on its own gives an empty string.
			String value = parts[i].substring(2);
			switch (parts[i].charAt(0)) {
			case 's': body.writeString(value); break;
			case 'i': body.writeInt(Integer.parseInt(value)); break;
			case 'b': body.writeBoolean(Boolean.parseBoolean(value)); break;
			case 'l': body.writeLong(Long.parseLong(value)); break;
			case 'f': body.writeFloat(Float.parseFloat(value)); break;
			}
		}
		RawDataOutputStream frame = new RawDataOutputStream();
		// The length counts the two 2-byte header fields as well as the body.
		frame.writeShort((short) (body.getBytes().length + 4));
		// The id is cast to a short, so ids above 32767 wrap to negative values.
		frame.writeShort((short) Integer.parseInt(parts[0].trim()));
		frame.writeBytes(body.getBytes());
		return frame.getBytes();
	}

	private void report() {
		for (byte[] data : DataLayer.takeFrames()) {
			RawDataInputStream in = new RawDataInputStream(data);
			// This skips the length. The hex dump starts at byte 4, after the length and the id.
			in.readShort();
			StringBuilder hex = new StringBuilder();
			for (int i = 4; i < data.length; i++) hex.append(String.format("%02x", data[i]));
			System.out.println("java -> game: " + in.readShort() + " " + hex);
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// The getNext calls take each intent off the queue, so every start is printed only once.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			System.out.println("activity started: " + intent);
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("service started: " + intent);
			// Android runs the program's own services; Robolectric leaves that to its host.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PushService.class.getName()))
				Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		for (; m_notifications < posted.size(); m_notifications++)
			System.out.println("notification posted: " + posted.get(m_notifications));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; m_dialogs < shown.size(); m_dialogs++)
			System.out.println("dialog shown: " + shown.get(m_dialogs).getClass().getSimpleName());
	}
}
