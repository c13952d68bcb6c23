package com.syvitia.bzbee.magiccarddeluxe;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPushSetting;
import com.syvitia.bzbee.magiccarddeluxe.utils.DumpFileUploader;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PushService extends Service {
	public static final String PUSH_SERVICE_TASK="PUSH_SERVICE_TASK";
	public static final String PUSH_SERVICE_SETTING="PUSH_SERVICE_SETTING";
	public static final String DUMP_FILE_DIR="DUMP_FILE_DIR";
	public static final String DUMP_FILE_URL="DUMP_FILE_URL";
	
	
	public  static final String KEY_NOTIFICATION_SETTING="KEY_NOTIFICATION_SETTING_%d";
	public  static final String KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG="KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG";
	public  static final String KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG="KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG";
	public  static final String KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG="KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG";
	public  static final String KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG="KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG";
	public  static final String KEY_NOTIFICATION_ID="KEY_NOTIFICATION_ID_%d";
	public  static final long	HALF_DAY_IN_MILISECOND=1000*3600*12;
	public  static final long WHOLE_DAY_IN_MILISECOND=1000*3600*24;
	public  static final long MIN_ENERGY_NOTIFICATION_INTERVAL=WHOLE_DAY_IN_MILISECOND;
	public  static final long MAX_SHOP_RERESH_DEDAY=1000*60*2; //if we are 2 mins late, we drop that refresh
	public  static final long MAX_GUILD_BATTLE_DEDAY=1000*60*2; //if we are  2 mins later, we drop that refresh
	private PushServiceTask task=null;
	private Timer	timer=null;
	
	private Map<Integer,Boolean> mapNotificationSetting=null;
	private SharedPreferences	sharedPreference=null;
	
	private HandlerEnergyNotification			mHandlerEnergyNotification=null;
	private HandlerSecretShopNotification		mHandlerSecretShopNotification=null;
	private HandlerTowerVolumnNotification		mHandlerTowerVolumnNotification=null;
	private HandlerGuildBattleNotification		mHandlerGuildBattleNotification=null;
	
	public final int NOTIFICATION_ID_ENERGE_MSG=10001;
	public final int	NOTIFICATION_ID_SECRET_SHOP=10002;
	public final int	NOTIFICATION_ID_TOWER_VOLUMN=10003;
	public final int	NOTIFICATION_ID_GUILD_BATTLE=10004;
	
	public String 				mDumpFileDir=null;
	public String				mDumpFileUrl=null;
	
	@Override
	public void onCreate(){
		super.onCreate();
		mHandlerEnergyNotification=new HandlerEnergyNotification();
		mHandlerSecretShopNotification=new HandlerSecretShopNotification();
		mHandlerTowerVolumnNotification=new HandlerTowerVolumnNotification();
		mHandlerGuildBattleNotification=new HandlerGuildBattleNotification();
		
		sharedPreference=getSharedPreferences("ServicePreference",MODE_PRIVATE);	
		
		//read cached task and notification settings
		readTaskFromCache();
		mapNotificationSetting=new HashMap<Integer,Boolean>();
		readSettingsFromCache();
		
		// A daemon timer ticks every 60 s starting at once; its thread posts to the handlers,
		// which were built in onCreate, so checks run on the main thread and don't share state
		// with the timer thread. Each handler is read once, as onDestroy may clear it meanwhile.
		timer=new Timer(true);
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				Handler handler=mHandlerEnergyNotification;
				if(handler!=null){
					Message msg=handler.obtainMessage();
					msg.obj=new Date();
					handler.sendMessage(msg);
				}
				handler=mHandlerSecretShopNotification;
				if(handler!=null){
					Message msg=handler.obtainMessage();
					msg.obj=new Date();
					handler.sendMessage(msg);
				}
				handler=mHandlerTowerVolumnNotification;
				if(handler!=null){
					Message msg=handler.obtainMessage();
					msg.obj=new Date();
					handler.sendMessage(msg);
				}				
				handler=mHandlerGuildBattleNotification;
				if(handler!=null){
					Message msg=handler.obtainMessage();
					msg.obj=new Date();
					handler.sendMessage(msg);
				}				
				
				//upload dump files
				uploadDumpFiles(mDumpFileDir,mDumpFileUrl);	
			}
		},0,60*1000);
	}
	
	private void uploadDumpFiles(String dir,String url){
		if(dir==null ||url==null){
			return;
		}
		DumpFileUploader  uploader=DumpFileUploader.getInstance();
		uploader.uploadDumpFiles(dir, url);
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		//unserializer task		
		if(intent!=null && intent.getExtras()!=null){
			String jsonTask=intent.getExtras().getString(PUSH_SERVICE_TASK);
			if(jsonTask!=null){
			   task=PushServiceTask.fromJsonString(jsonTask);				
			   saveTask();
			}
			String jsonSetting=intent.getExtras().getString(PUSH_SERVICE_SETTING);
			if(jsonSetting!=null){
				Gson gson=new Gson();
				MsgLocPushSetting setting=gson.fromJson(jsonSetting,MsgLocPushSetting.class);
				if(setting!=null){				
					Log.d("PushService","PushService:onStartCommand PushSetting NotificationId:"+setting.nNotificationId+" Enable:"+setting.bEnable);
					mapNotificationSetting.put(setting.nNotificationId,setting.bEnable);
					saveSetting(setting.nNotificationId,setting.bEnable);
				}
			}
			
			String dumpFileDir=intent.getExtras().getString(DUMP_FILE_DIR);
			if(dumpFileDir!=null){
				mDumpFileDir=dumpFileDir;
				HandlerMisc handler=HandlerMisc.getInstance();
				handler.dumpFileDir= dumpFileDir;
			}
			String dumpFileUrl=intent.getExtras().getString(DUMP_FILE_URL);
			if(dumpFileUrl!=null){
				mDumpFileUrl=dumpFileUrl;
				HandlerMisc handler=HandlerMisc.getInstance();
				handler.dumpFileUrl= dumpFileUrl;
			}
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		// Clearing the handlers makes any pending timer tick skip posting before the timer is
		// cancelled.
		mHandlerEnergyNotification=null;
		mHandlerSecretShopNotification=null;
		mHandlerTowerVolumnNotification=null;
		mHandlerGuildBattleNotification=null;
		task=null;
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer=null;
		}
		
		super.onDestroy();
	}

	class HandlerSecretShopNotification extends Handler{
		private  Date		mLastNotificationTime=null;
		public HandlerSecretShopNotification(){}
		
		@Override
		public void handleMessage(Message msg){
			
			if(isNotificationEnabled(NOTIFICATION_ID_SECRET_SHOP)==false){
				return;
			}
			
			//only app is not on foreground, we need notify
			if(isGameOnForeground()){
				return;
			}
			if(task==null){
				return;
			}
			//sync times should been set to server
			if(task.mLastSynDate==0){
				return;
			}			
			
			if(task.mMsgSecretShop==null){
				return;
			}
			//shop refresh time should been set
			if(task.mCountRefreshTime==0){
				return;
			}
			if(task.mRefreshTime.length==0){
				return;
			}
			
			//find the refresh point we are in, check if msg has been sent for it,
			//if not, then send notification, if yes, not send
			Date dateMsg=(Date)msg.obj;
			int productionId=searchLatestShopRefreshTime(dateMsg.getTime(),MAX_SHOP_RERESH_DEDAY);
			if(productionId==-1){
				return;
			}
			
			//read latest notification time
			if(mLastNotificationTime==null){
				if(sharedPreference==null){
					return;
				}
				mLastNotificationTime=new Date();
				long previousTime=sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG,0);
				mLastNotificationTime.setTime(previousTime);
			}
			
			// A stored time of 0 (never notified) yields -1 here, which differs from any found
			// slot, so the first match always notifies.
			int lastProductionId=searchLatestShopRefreshTime(mLastNotificationTime.getTime(),MAX_SHOP_RERESH_DEDAY);
			// Same slot index as the last notification means it was already sent for this refresh
			// point.
			if(lastProductionId==productionId){
				return;
			}
			//send msg			
			notifyMsg(NOTIFICATION_ID_SECRET_SHOP,task.mMsgSecretShop);		
			
			//update semaphore
			mLastNotificationTime=dateMsg;			
			saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_SECRET_SHOP_MSG,mLastNotificationTime);						
		}		
		
	}
	
	class HandlerTowerVolumnNotification extends Handler{
		private  Date		mLastNotificationTime=null;
		public HandlerTowerVolumnNotification(){}
		
		@Override
		public void handleMessage(Message msg){
			Log.d("PushService","PushService:HandlerTowerNotification:receiveMsg");
			if(isNotificationEnabled(NOTIFICATION_ID_TOWER_VOLUMN)==false){
				return;
			}
			//only app is not on foreground, we need notify
			if(isGameOnForeground()){
				return;
			}
			if(task==null){
				return;
			}
			//sync times should been set to server
			if(task.mLastSynDate==0){
				return;
			}			
			
			if(task.mMsgTowerVolumn==null){
				return;
			}
			//tower volumn refresh time should been set
			if(task.mRecoverTowerVolumnEachTime==0){
				return;
			}
			if(task.mRecoverTowerVolumnInSecond==0){
				return;
			}					
			
			//wait at least one recover interval since the last sync
			Date dateMsg=(Date)msg.obj;
						
			// No volume notification until a full recovery interval has passed since the last
			// sync.
			long towerVolumnMsgInterval=1000* task.mRecoverTowerVolumnInSecond;
			long internal=dateMsg.getTime()-task.mLastSynDate;
			if(internal < towerVolumnMsgInterval){
				return;
			}
			
			//read latest notification time
			if(mLastNotificationTime==null){
				if(sharedPreference==null){
					return;
				}
				mLastNotificationTime=new Date();
				long previousTime=sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG,0);
				mLastNotificationTime.setTime(previousTime);
			}
						
			
			// Stops once the locally tracked volume reaches the maximum; each notification below
			// adds one recovery step.
			if(task.mLastSynTowerVolumn >= task.mMaxTowerVolumn){
				return;
			}
			
			//check if time has been qualified
			if(dateMsg.getTime()-mLastNotificationTime.getTime()<1000L*task.mRecoverTowerVolumnInSecond){
				return;
			}
				
			//send msg
			notifyMsg(NOTIFICATION_ID_TOWER_VOLUMN,task.mMsgTowerVolumn);		
			
			//update semaphore
			mLastNotificationTime=dateMsg;
			
			saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_TOWER_VOLUMN_MSG,mLastNotificationTime);			
			
			// Advances the tracked volume by one step per notification, since no sync is available
			// while the game is in the background.
			task.mLastSynTowerVolumn+=task.mRecoverTowerVolumnEachTime;
			saveTask();			
		}		
		
	}
	
	
	class HandlerGuildBattleNotification extends Handler{
		private  Date		mLastNotificationTime=null;
		public HandlerGuildBattleNotification(){}
		
		@Override
		public void handleMessage(Message msg){
			Log.d("PushService","PushService:HandleGuildBattleNotification:receiveMsg");
			if(isNotificationEnabled(NOTIFICATION_ID_GUILD_BATTLE)==false){
				return;
			}
			//only app is not on foreground, we need notify
			if(isGameOnForeground()){
				return;
			}
			if(task==null){
				return;
			}
			//sync times should been set to server
			if(task.mLastSynDate==0){
				return;
			}			
			
			if(task.mMsgGuildBattle==null){
				return;
			}
			
			if(task.mCountGuildBattleStartTime==0){
				return;
			}
			if(task.mGuildBattleStartTime.length==0){
				return;
			}
			
			//check if guild battle need notify
			Date dateMsg=(Date)msg.obj;

			int guildBattleProductionId=searchLatestGuildBattleTime(dateMsg.getTime(),MAX_GUILD_BATTLE_DEDAY);
			if(guildBattleProductionId==-1){
				return;
			}
			
			//read latest notification time
			if(mLastNotificationTime==null){
				if(sharedPreference==null){
					return;
				}
				mLastNotificationTime=new Date();
				long previousTime=sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG,0);
				mLastNotificationTime.setTime(previousTime);
			}
						
			
			int latestProductionId=searchLatestGuildBattleTime(mLastNotificationTime.getTime(),MAX_GUILD_BATTLE_DEDAY);
			if(latestProductionId==guildBattleProductionId){
				return;
			}
				
			//send msg
			notifyMsg(NOTIFICATION_ID_GUILD_BATTLE,task.mMsgGuildBattle);		
			
			//update semaphore
			mLastNotificationTime=dateMsg;			
			saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_GUILD_BATTLE_MSG,mLastNotificationTime);			
		}		
		
	}

	class HandlerEnergyNotification extends Handler{
		private  Date		mLastNotificationTime=null;
		public HandlerEnergyNotification(){}
		
		@Override
		public void handleMessage(Message msg){
			
			if(isNotificationEnabled(NOTIFICATION_ID_ENERGE_MSG)==false){
				return;
			}
			//only app is not on foreground, we need notify
			if(isGameOnForeground()){
				return;
			}
			if(task==null){
				return;
			}
			//sync times should been set to server
			if(task.mLastSynDate==0){
				return;
			}
			
			if(task.mMsgEnergy==null){
				return;
			}
			//energy refresh time should been set
			if(task.mRecoverEnergyEachTime==0){
				return;
			}
			if(task.mRecoverTimeInSecond==0){
				return;
			}					
			
			//wait until energy should be fully recovered since the last sync
			Date dateMsg=(Date)msg.obj;
			// Number of recovery steps still needed, rounded up; for example max 100, last 73, 5
			// per step gives 5.4, so 6 steps, and at 300 s each a wait of 1800 s.
			double missedEnergy=(double)(task.mMaxEnergy-task.mLastSynEnergy)/task.mRecoverEnergyEachTime;
			int energyMissingTime=(int)Math.ceil(missedEnergy);
			int waitInSecond=energyMissingTime*task.mRecoverTimeInSecond;
			// Computed in int before widening to long, so waits above about 24.8 days overflow.
			long energyMsgInterval=1000*waitInSecond;
			long internal=dateMsg.getTime()-task.mLastSynDate;
			if(internal < energyMsgInterval){
				return;
			}
			
			//read latest notification time
			if(mLastNotificationTime==null){
				if(sharedPreference==null){
					return;
				}
				mLastNotificationTime=new Date();
				long previousTime=sharedPreference.getLong(KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG,0);
				mLastNotificationTime.setTime(previousTime);
			}
						
			//check if time has been qualified
			if(dateMsg.getTime()-mLastNotificationTime.getTime()<MIN_ENERGY_NOTIFICATION_INTERVAL &&
					   (task.mLastSynEnergy >= task.mMaxEnergy)	){
				return;
			}
			//send msg
			notifyMsg(NOTIFICATION_ID_ENERGE_MSG,task.mMsgEnergy);		
			
			//update semaphore
			mLastNotificationTime=dateMsg;
			saveNotificationTime(KEY_NOTIFICATION_TIME_LAST_ENERGY_MSG,mLastNotificationTime);
			
			// Marks energy as full after notifying so the once-a-day rule above applies from now
			// on.
			task.mLastSynEnergy=task.mMaxEnergy;
			saveTask();
			
		}
	}
		
	private void notifyMsg(int notificationId,String msg){		
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
   	 	Intent intent=new Intent(this,MagicCardDeluxe.class);  
   	 	// Request code 0 and only the immutability flag (Android 12 and later require one), so
   	 	// every notification shares one PendingIntent that opens MagicCardDeluxe.
   	 	PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_IMMUTABLE);  
   	 	NotificationCompat.Builder builder=new NotificationCompat.Builder(this) 
		   	 .setSmallIcon(com.syvitia.bzbee.deckheroes_tw.R.drawable.ic_stat) 
		   	 .setContentTitle(getString(com.syvitia.bzbee.deckheroes_tw.R.string.app_name))  
		   	 .setStyle(new NotificationCompat.BigTextStyle().bigText(msg)) 
		   	 .setContentText(msg); 

	    builder.setContentIntent(pendingIntent); 
	    builder.setDefaults(Notification.FLAG_AUTO_CANCEL);
	    Notification notification=builder.build();  
        // Auto-cancel is set on the built flags so tapping dismisses the notification; each id
        // replaces its own earlier notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(notificationId, notification);     	 	
	}
	
	private boolean isGameOnForeground(){
		ActivityManager activityManager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	if(activityManager!=null){
        	// Only the top task is checked; any activity of this package on top counts as
        	// foreground.
        	List<ActivityManager.RunningTaskInfo>taskList=activityManager.getRunningTasks(1);   //one is from top down to bottom, how many you want to track from top-down?
        	// Empty when the game has no task left (API 21+ lists only the caller's own tasks).
        	if(taskList!=null && !taskList.isEmpty()){
	        	ActivityManager.RunningTaskInfo topTask=taskList.get(0);
	        	String packageName=topTask.topActivity.getPackageName();
	        	if(packageName.equals(this.getPackageName())){
	        		return true;
	        	}
        	}
    	}
    	return false;
	}
	
	/**
	 * Unknown or unset ids default to enabled, matching the default of true in readSetting.
	 */
	private boolean isNotificationEnabled(int nNotificationId){
		//if we are not loaded with data feeding from notification setting,
		//we just return true.
		if(mapNotificationSetting==null){
			return true;
		}
		if(mapNotificationSetting.containsKey(nNotificationId)==false){
			return true;
		}
		return	mapNotificationSetting.get(nNotificationId);
	}
	
	
	private void saveNotificationTime(String strKey,Date date){
		if (date == null)
			return;
		
		if(sharedPreference!=null){
			SharedPreferences.Editor editor=sharedPreference.edit();
			editor.putLong(strKey,date.getTime());
			editor.commit();
		}
	}
	
	private void saveTask(){
		if(task==null){
			return;
		}
		if(sharedPreference!=null){
			SharedPreferences.Editor editor=sharedPreference.edit();
			String jsonTask=task.toJsonString();
			editor.putString(PUSH_SERVICE_TASK,jsonTask);
			editor.commit();
		}
	}
	
	private void readTaskFromCache(){
		if(sharedPreference==null){
			return;
		}
		String jsonTask=sharedPreference.getString(PUSH_SERVICE_TASK,null);
		if(jsonTask==null){
			return;
		}
		// An empty cached string is treated like no cache, leaving task null.
		if(jsonTask.length()<=0){
			return;
		}
		task=PushServiceTask.fromJsonString(jsonTask);
	}
	
	private void readSettingsFromCache(){
		readSetting(NOTIFICATION_ID_ENERGE_MSG);
		readSetting(NOTIFICATION_ID_SECRET_SHOP);
		readSetting(NOTIFICATION_ID_TOWER_VOLUMN);
		readSetting(NOTIFICATION_ID_GUILD_BATTLE);
	}
	
	private void saveSetting(int nNotificationId,boolean bEnable){
		if(sharedPreference==null){
			return;
		}
		
		// Key is one per id, for example KEY_NOTIFICATION_SETTING_10002.
		String strNotificationSetting=String.format(KEY_NOTIFICATION_SETTING,nNotificationId);
		SharedPreferences.Editor editor=sharedPreference.edit();
		editor.putBoolean(strNotificationSetting,bEnable);
		editor.commit();
	}
	
	private void readSetting(int nNotificationId){
		if(sharedPreference==null){
			return;
		}
		if(mapNotificationSetting==null){
			return;
		}
		
		String strNotificationSetting=String.format(KEY_NOTIFICATION_SETTING,nNotificationId);
		boolean bEnabled=sharedPreference.getBoolean(strNotificationSetting,true);
		mapNotificationSetting.put(nNotificationId,bEnabled);
	}
	
	
	private int searchLatestShopRefreshTime(long nowInMiliSecond,long maxDeyInMs){
		if(task.mCountRefreshTime==0){
			return -1;
		}
		if (task.mRefreshTime.length == 0) {
			return -1;
   	 	}
		Calendar cal=Calendar.getInstance();
		// The task's zone offset in minutes is added to now and the device's whole zone offset
		// (daylight saving included) taken off, as the targets below are built from a local
		// Calendar for today; both sides are compared as plain milliseconds.
		long adjustNow=nowInMiliSecond+(task.mTimeZoneInMinute*60*1000)-cal.get(Calendar.ZONE_OFFSET)-cal.get(Calendar.DST_OFFSET);
		for(int i=0;i<task.mRefreshTime.length;i++){
			int targetTime=task.mRefreshTime[i];
			// Refresh times are seconds since midnight; for example 45296 gives 12:34:56.
			int hours=(targetTime/60)/60;
			int minutes=(targetTime/60)%60;
			int seconds=targetTime%60;
			cal.set(Calendar.HOUR_OF_DAY,hours);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, seconds);
			Date dateTarget=cal.getTime();
			long refreshTimeInMs=dateTarget.getTime();
			// A slot matches only within maxDeyInMs after its time, so a tick more than two
			// minutes late skips that refresh entirely; the first matching index wins.
			boolean loopStatus=(adjustNow>=refreshTimeInMs) && (adjustNow<=(refreshTimeInMs+maxDeyInMs));
			if(loopStatus){
				return i;
			}
		}
		return -1;
	}
	
	
	private int searchLatestGuildBattleTime(long nowInMiliSecond,long maxDeyInMs){
		if(task.mCountGuildBattleStartTime==0){
			return -1;
		}
		if (task.mGuildBattleStartTime.length == 0) {
			return -1;
   	 	}
		//start times are offsets in seconds from the last sync
		long interval=nowInMiliSecond-task.mLastSynDate;
		for(int i=0;i<task.mGuildBattleStartTime.length;i++){
			long targetInMiniSecond=task.mGuildBattleStartTime[i]*1000L;
			long refreshTimeInMs=targetInMiniSecond;
			// With a one-minute timer and a two-minute window, a start time is normally seen by
			// two or three ticks; the handler suppresses repeats by comparing slot indexes.
			boolean loopStatus=(interval>=refreshTimeInMs) && (interval<=(refreshTimeInMs+maxDeyInMs));
			if(loopStatus){
				return i;
			}
		}
		return -1;
	}
	
}
