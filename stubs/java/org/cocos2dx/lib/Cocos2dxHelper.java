package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper: ends the process through Android, as the engine
 * does (under Robolectric the kill is recorded and the JVM goes on).
 */
public class Cocos2dxHelper {
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
