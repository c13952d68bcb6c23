/*
 * Push-service settings, decoded from a stream when the object is built. They cover energy
 * recovery, tower volume recovery, a secret-shop message, a time zone offset, a list of refresh
 * times and a list of guild battle start times. unpack and pack share one field order that differs
 * from the declaration order. Each int list is stored as a count followed by that many ints.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocPushService extends IMsgBase 
{
	/**
	 * The energy fields (last value, maximum, recovery interval in seconds, amount per step and
	 * message) form the first block on the wire.
	 */
	public int    mLastSynEnergy;
	public int    mMaxEnergy;
	public int    mRecoverTimeInSecond;
	public int    mRecoverEnergyEachTime;
	public String mMsgEnergy;
	
	public String mMsgSecretShop;
	
	public int    mTimeZoneInMinute;
	
	public int    mCountRefreshTime;
	/**
	 * Sized by mCountRefreshTime when unpacked.
	 */
	public int[]  mRefreshTime;
	
	public int    mLastSynTowerVolumn;
	public int    mMaxTowerVolumn;
	public int    mRecoverTowerVolumnInSecond;
	public int    mRecoverTowerVolumnEachTime;
	public String mMsgTowerVolumn;
	
	public String mMsgGuildBattle;
	public int    mCountGuildBattleStartTime;
	public int[]  mGuildBattleStartTime;
	
	/**
	 * Every field is reset to zero or null before decoding, so any field unpack does not reach
	 * keeps that value.
	 */
	public MsgLocPushService(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_PUSH_SERVICE);
		mLastSynEnergy = 0;
		mMaxEnergy = 0;
		mRecoverTimeInSecond = 0;
		mRecoverEnergyEachTime = 0;
		mMsgEnergy = null;
		
		mMsgSecretShop = null;
		
		mTimeZoneInMinute = 0;
		
		mCountRefreshTime = 0;
		mRefreshTime = null;
		
		mLastSynTowerVolumn = 0;
		mMaxTowerVolumn = 0;
		mRecoverTowerVolumnInSecond = 0;
		mRecoverTowerVolumnEachTime = 0;
		mMsgTowerVolumn = null;
		mMsgGuildBattle = null;
		
		mCountGuildBattleStartTime = 0;
		mGuildBattleStartTime = null;
		
		fromBytes(p_In);
	}
	
	/**
	 * The tower volume block comes before the secret-shop string on the wire, even though it is
	 * declared after it. Keep this order in step with pack.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		mLastSynEnergy          = p_In.readInt();
		mMaxEnergy              = p_In.readInt();
		mRecoverTimeInSecond    = p_In.readInt();
		mRecoverEnergyEachTime  = p_In.readInt();
		mMsgEnergy              = p_In.readString();
		
		mLastSynTowerVolumn        = p_In.readInt();
		mMaxTowerVolumn            = p_In.readInt();
		mRecoverTowerVolumnInSecond = p_In.readInt();
		mRecoverTowerVolumnEachTime = p_In.readInt();
		mMsgTowerVolumn              = p_In.readString();
		
		mMsgSecretShop           = p_In.readString();
		
		mTimeZoneInMinute = p_In.readInt();
		
		// The count read just before sizes the array that readInts fills. For example, a count of
		// 3 creates int[3]. A negative count makes the array allocation throw.
		mCountRefreshTime = p_In.readInt();
		mRefreshTime      = new int[mCountRefreshTime];
		p_In.readInts(mRefreshTime);
		
		mMsgGuildBattle   = p_In.readString();
		mCountGuildBattleStartTime = p_In.readInt();
		mGuildBattleStartTime = new int[mCountGuildBattleStartTime];		
		p_In.readInts(mGuildBattleStartTime);
		
		return true;
	}
	
	/**
	 * Each count is written just before its array, so a count must equal its array's length for
	 * unpack to read the data back in line.
	 */
	public boolean pack(RawDataOutputStream output)
	{
		output.writeInt(mLastSynEnergy);
		output.writeInt(mMaxEnergy);
		output.writeInt(mRecoverTimeInSecond);
		output.writeInt(mRecoverEnergyEachTime);
		output.writeString(mMsgEnergy);
		
		output.writeInt(mLastSynTowerVolumn);
		output.writeInt(mMaxTowerVolumn);		
		output.writeInt(mRecoverTowerVolumnInSecond);
		output.writeInt(mRecoverTowerVolumnEachTime);
		output.writeString(mMsgTowerVolumn);
				
		output.writeString(mMsgSecretShop);
		
		output.writeInt(mTimeZoneInMinute);
		
		output.writeInt(mCountRefreshTime);
		output.writeInts(mRefreshTime);
		
		output.writeString(mMsgGuildBattle);
		output.writeInt(mCountGuildBattleStartTime);
		output.writeInts(mGuildBattleStartTime);
		
		return true;
	}
}
