/*
 * Checks when PushService posts its four notifications by handing its handlers chosen times
 * instead of waiting on its timer. setUp pins the default zone to a fixed UTC+8 (raw +7 plus
 * daylight saving all year) and computes local midnight and a sync time one hour later; tearDown
 * destroys the service and restores the zone. Most tests fill one feature of a PushServiceTask,
 * start the service with it as an intent extra, then call tick, which cancels all notifications,
 * sends the time to each handler, runs the looper and lists which of ids 10001 to 10004 were
 * posted.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

/** The times PushService posts its notifications at: 10001 energy, 10002 shop, 10003 tower, 10004 guild battle. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	/**
	 * Milliseconds per second, so offsets below read as seconds.
	 */
	private static final long S = 1000L;
	private TimeZone m_zone;
	private ServiceController<PushService> m_service;
	private NotificationManager m_nm;
	private long m_day;
	private long m_sync;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// Saved and restored in tearDown, since TimeZone.setDefault changes the zone for the whole
		// JVM.
		m_zone = TimeZone.getDefault();
		// UTC+8 as raw UTC+7 with one hour of daylight saving all the year.
		TimeZone.setDefault(new SimpleTimeZone(7 * 3600 * 1000, "UTC+7 DST", Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 24 * 3600 * 1000 - 1));
		m_nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Local midnight today in the zone just set; day times below are offsets from it.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		m_day = today.getTimeInMillis();
		// The sync is 01:00 local, the base for energy, tower and battle times.
		m_sync = m_day + 3600 * S;
	}

	@After
	public void tearDown() {
		if (m_service != null) m_service.destroy();
		TimeZone.setDefault(m_zone);
	}

	/** Started as Android starts it, past the timer's first tick (which comes before the extras). */
	static ServiceController<PushService> start(Intent intent) throws InterruptedException {
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, intent).create();
		// Waits up to 400 times 5 ms, about 2 s, for a message to be queued on the main looper,
		// runs it, and only then calls onStartCommand.
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
		return service.startCommand(0, 1);
	}

	private void startWith(String key, String json) throws InterruptedException {
		// Destroys the previous instance first, so only one service's handlers are ticked.
		if (m_service != null) m_service.destroy();
		m_service = start(new Intent().putExtra(key, json));
	}

	/** The ids posted by a timer tick at this time. */
	private List<Integer> tick(long time) {
		// Cleared first so only ids posted by this tick are counted.
		m_nm.cancelAll();
		for (String name : new String[] {"mHandlerEnergyNotification", "mHandlerSecretShopNotification",
				"mHandlerTowerVolumnNotification", "mHandlerGuildBattleNotification"}) {
			// Each handler is read by field name through reflection, and all four get the same
			// Date.
			Handler handler = ReflectionHelpers.getField(m_service.get(), name);
			handler.sendMessage(handler.obtainMessage(0, new Date(time)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		TreeSet<Integer> ids = new TreeSet<Integer>();
		// The TreeSet yields the posted ids in ascending order, which the expected lists follow.
		for (int id = 10001; id <= 10004; id++) {
			if (shadowOf(m_nm).getNotification(id) != null) ids.add(id);
		}
		return Arrays.asList(ids.toArray(new Integer[0]));
	}

	private PushServiceTask task() {
		PushServiceTask task = new PushServiceTask();
		// Each task's sync time is the fixture's 01:00, so due times are offsets from it.
		task.mLastSynDate = m_sync;
		return task;
	}

	private static final List<Integer> NONE = Collections.emptyList();

	@Test
	public void aPushTaskFromTheGameIsPostedWhenDueSaveWhatTheSettingTurnedOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MagicCardDeluxe.class).setup();
		while (shadowOf(app).getNextStartedService() != null) ;
		// Seconds since local midnight minus 10, floored at 0; at 08:00:30 it gives 28830 - 10 =
		// 28820.
		int shopRefresh = Math.max(0, (int) ((System.currentTimeMillis() - m_day) / S) - 10);
		send(10091, 10001, false);
		// Energy full (due at once), tower an hour away, the shop refreshed 10 s ago in the game's zone (here the device's), a battle now.
		send(10090, 50, 50, 360, 1, "Energy full", 0, 5, 3600, 1, "Tower", "Shop", 480, 1, shopRefresh, "Battle", 1, 0);
		// The first started intent comes from 10091 and the second from 10090, delivered as start
		// ids 1 and 2 to the same service.
		m_service = Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		m_service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Energy is missing though due, because 10091 turned 10001 off.
		assertEquals(Arrays.asList(10002, 10004), tick(System.currentTimeMillis()));
		assertEquals("Shop", shadowOf(shadowOf(m_nm).getNotification(10002)).getContentText());
	}

	@Test
	public void energyWhenFullyRecoveredSinceTheSyncThenOnceADay() throws Exception {
		PushServiceTask task = task();
		task.mMsgEnergy = "Energy full";
		task.mLastSynEnergy = 73;
		task.mMaxEnergy = 100;
		task.mRecoverEnergyEachTime = 5;
		task.mRecoverTimeInSecond = 300;
		startWith(PushService.PUSH_SERVICE_TASK, task.toJsonString());
		// 27 missing, 6 steps of 300 s.
		assertEquals(NONE, tick(m_sync + 1799 * S));
		assertEquals(Arrays.asList(10001), tick(m_sync + 1800 * S));
		assertEquals("Energy full", shadowOf(shadowOf(m_nm).getNotification(10001)).getContentText());
		// A minute later nothing posts again; the next post comes a full day after the first.
		assertEquals(NONE, tick(m_sync + 1860 * S));
		assertEquals(Arrays.asList(10001), tick(m_sync + 1800 * S + 24 * 3600 * S));
	}

	@Test
	public void towerEachRecoveryIntervalUntilFull() throws Exception {
		PushServiceTask task = task();
		task.mMsgTowerVolumn = "Tower";
		task.mLastSynTowerVolumn = 1;
		task.mMaxTowerVolumn = 3;
		task.mRecoverTowerVolumnEachTime = 1;
		task.mRecoverTowerVolumnInSecond = 600;
		startWith(PushService.PUSH_SERVICE_TASK, task.toJsonString());
		// Tower at 1 of 3, gaining 1 per 600 s: posts at 600 s (2) and 1200 s (3), nothing
		// between, and nothing at 1800 s once full.
		assertEquals(NONE, tick(m_sync + 599 * S));
		assertEquals(Arrays.asList(10003), tick(m_sync + 600 * S));
		assertEquals(NONE, tick(m_sync + 900 * S));
		assertEquals(Arrays.asList(10003), tick(m_sync + 1200 * S));
		assertEquals(NONE, tick(m_sync + 1800 * S));
	}

	@Test
	public void shopOnceForEachRefreshTimeOfTheServersDayWithinTwoMinutes() throws Exception {
		PushServiceTask task = task();
		task.mMsgSecretShop = "Shop";
		// Server zone offset in minutes: 60 means UTC+1, seven hours behind the zone set in setUp.
		task.mTimeZoneInMinute = 60;
		task.mCountRefreshTime = 2;
		// Refresh times in seconds after the server's midnight: 01:00 and 02:00.
		task.mRefreshTime = new int[] {3600, 7200};
		startWith(PushService.PUSH_SERVICE_TASK, task.toJsonString());
		// The server's 01:00 and 02:00 are 08:00 and 09:00 here (UTC+8 with daylight saving).
		assertEquals(Arrays.asList(10002), tick(m_day + 8 * 3600 * S + 30 * S));
		// A second tick inside the same window does not post again.
		assertEquals(NONE, tick(m_day + 8 * 3600 * S + 90 * S));
		// 121 s after 09:00 is past the two-minute window, yet that miss does not use up the
		// refresh, so a tick 119 s in still posts.
		assertEquals(NONE, tick(m_day + 9 * 3600 * S + 121 * S));
		assertEquals(Arrays.asList(10002), tick(m_day + 9 * 3600 * S + 119 * S));
	}

	@Test
	public void guildBattleAtEachStartAfterTheSyncWithinTwoMinutes() throws Exception {
		PushServiceTask task = task();
		task.mMsgGuildBattle = "Battle";
		task.mCountGuildBattleStartTime = 2;
		// Battle start times in seconds after the sync: 600 and 1800.
		task.mGuildBattleStartTime = new int[] {600, 1800};
		startWith(PushService.PUSH_SERVICE_TASK, task.toJsonString());
		assertEquals(NONE, tick(m_sync + 599 * S));
		// 630 s is 30 s into the first start's window and posts; 690 s is a second tick in that
		// window and does not.
		assertEquals(Arrays.asList(10004), tick(m_sync + 630 * S));
		assertEquals(NONE, tick(m_sync + 690 * S));
		// 1921 s is 121 s after the second start, outside its window, so that start is missed.
		assertEquals(NONE, tick(m_sync + 1921 * S));
	}

	@Test
	public void noneWhileTheGameIsOnTopOrWhileTurnedOffEvenAfterARestart() throws Exception {
		PushServiceTask task = task();
		task.mMsgGuildBattle = "Battle";
		task.mCountGuildBattleStartTime = 3;
		task.mGuildBattleStartTime = new int[] {0, 600, 1200};
		startWith(PushService.PUSH_SERVICE_TASK, task.toJsonString());
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MagicCardDeluxe.class);
		// With the game's activity on top nothing posts; the same RunningTaskInfo is changed below
		// to put a launcher on top.
		shadowOf(am).setTasks(Arrays.asList(top));
		assertEquals(NONE, tick(m_sync + 30 * S));
		top.topActivity = new ComponentName("com.android.launcher", "Home");
		assertEquals(Arrays.asList(10004), tick(m_sync + 30 * S));

		// Turning 10004 off holds even when the task is sent again, and only a setting with
		// bEnable true brings the 1200 s start back, ticked 30 s into its window.
		startWith(PushService.PUSH_SERVICE_SETTING, "{\"nNotificationId\":10004,\"bEnable\":false}");
		assertEquals(NONE, tick(m_sync + 630 * S));
		startWith(PushService.PUSH_SERVICE_TASK, task.toJsonString());
		assertEquals(NONE, tick(m_sync + 640 * S));
		startWith(PushService.PUSH_SERVICE_SETTING, "{\"nNotificationId\":10004,\"bEnable\":true}");
		assertEquals(Arrays.asList(10004), tick(m_sync + 1230 * S));
	}
}
