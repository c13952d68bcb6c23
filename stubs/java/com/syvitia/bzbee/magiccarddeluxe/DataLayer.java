package com.syvitia.bzbee.magiccarddeluxe;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the native game's side of the bridge (libgame.so is not in this repository).
 * GetData answers from the game's settings: the file named by the system property
 * "game.settings", else game.properties on the classpath. The set... calls are kept by name, and
 * each frame that Java sends to the game is kept in order for the host to read.
 */
public class DataLayer {
	private static Properties s_settings;
	private static final Map<String, String> s_values = new HashMap<String, String>();
	private static final List<byte[]> s_frames = new ArrayList<byte[]>();
	private static final List<byte[]> s_invoked = new ArrayList<byte[]>();

	public static synchronized String GetData(int key) {
		if (s_settings == null) {
			s_settings = new Properties();
			String path = System.getProperty("game.settings");
			try (InputStream in = path != null ? new FileInputStream(path)
					: DataLayer.class.getResourceAsStream("/game.properties")) {
				if (in != null) s_settings.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("game settings unreadable: " + path, e);
			}
		}
		return s_settings.getProperty(String.valueOf(key));
	}

	/** Replaces one of the game's settings; the host uses it to play another configuration. */
	public static synchronized void putData(int key, String value) {
		GetData(key);
		s_settings.setProperty(String.valueOf(key), value);
	}

	public static synchronized void sendDataToCpp(byte[] data) { s_frames.add(data); }
	public static synchronized void invokeMsg(byte[] data) { s_invoked.add(data); }

	/** The frames sent to the game since the last call, oldest first. */
	public static synchronized List<byte[]> takeFrames() {
		List<byte[]> frames = new ArrayList<byte[]>(s_frames);
		s_frames.clear();
		return frames;
	}

	public static synchronized List<byte[]> takeInvoked() {
		List<byte[]> frames = new ArrayList<byte[]>(s_invoked);
		s_invoked.clear();
		return frames;
	}

	/** The last value a set... call handed to the game, by the setter's name without "set". */
	public static synchronized String getValue(String name) { return s_values.get(name); }

	private static synchronized void keep(String name, String value) { s_values.put(name, value); }

	public static void setDeviceId(String value) { keep("DeviceId", value); }
	public static void setGoogleAdvertisingId(String value) { keep("GoogleAdvertisingId", value); }
	public static void setAndroidId(String value) { keep("AndroidId", value); }
	public static void setDeviceModel(String value) { keep("DeviceModel", value); }
	public static void setSystemVersion(String value) { keep("SystemVersion", value); }
	public static void setVersionName(String value) { keep("VersionName", value); }
	public static void setLanguage(String value) { keep("Language", value); }
	public static void setAId(String value) { keep("AId", value); }
	public static void setMacAddress(String value) { keep("MacAddress", value); }
	public static void setPackageName(String value) { keep("PackageName", value); }
	public static void setDumpFilePath(String value) { keep("DumpFilePath", value); }
	public static void setAccounts(String value) { keep("Accounts", value); }
}
