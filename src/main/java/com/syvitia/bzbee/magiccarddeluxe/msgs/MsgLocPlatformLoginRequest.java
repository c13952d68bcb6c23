/*
 * Carries the account name for a sign-in request. The constructor passes its reader to fromBytes,
 * and pack and unpack each move only that one string, so the body has no other fields.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: the account name string to sign in with.
 */
public class MsgLocPlatformLoginRequest extends IMsgBase
{
	public String m_account = null;
	
	public MsgLocPlatformLoginRequest(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_PLATFORM_LOGIN_REQUEST);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		m_account = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_account);
		return true;
	}
}
