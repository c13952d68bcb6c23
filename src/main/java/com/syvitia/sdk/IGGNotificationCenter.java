package com.syvitia.sdk;

import java.util.ArrayList;
import java.util.HashMap;

public class IGGNotificationCenter {
	private static IGGNotificationCenter instance;
	
	private HashMap<String, ArrayList<NotificationObserver>> observers;
	
	public static IGGNotificationCenter sharedInstance() {
		if (instance == null) {
			instance = new IGGNotificationCenter();
		}
		return instance;
	}
	
	public IGGNotificationCenter() {
		observers = new HashMap<String, ArrayList<NotificationObserver>>();
	}
	
	public  void addObserver(String notificationName, NotificationObserver observer) {
		if (!observers.containsKey(notificationName)) {
			observers.put(notificationName, new ArrayList<NotificationObserver>());
		}
		if (!observers.get(notificationName).contains(observer)) {
			observers.get(notificationName).add(observer);
		}
	}
	
	public  void removeObserver(String notificationName, NotificationObserver observer) {
		if (observers.containsKey(notificationName) == false) {
			return;
		}
		if (observers.get(notificationName).contains(observer)) {
			observers.get(notificationName).remove(observer);
		}
	}
	
	public  void clearObservers(String notificationName) {
		if (observers.containsKey(notificationName)) {
			observers.remove(notificationName);
		}
	}
	
	public interface NotificationObserver {
		public void onNotification(IGGNotification notification);
	}
	
	public void postNotification(IGGNotification notification) {
		if (observers.containsKey(notification.getName())) {
			for (NotificationObserver observer : observers.get(notification.getName())) {
				observer.onNotification(notification);
			}
		}
	}
}
