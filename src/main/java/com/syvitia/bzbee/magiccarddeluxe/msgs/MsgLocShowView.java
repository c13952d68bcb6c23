/*
 * Describes a page the game wants shown: its address, whether to open it in another app, and its
 * heading. The constructor passes its reader to fromBytes.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: URL string, boolean open-with-external-app flag, title string.
 */
public class MsgLocShowView extends IMsgBase
{
	public String strUrl = null;
	public boolean bOpenWithExternalApp = false;
	public String strTitle = null;
	
	public MsgLocShowView(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_SHOW_VIEW);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		strUrl = p_In.readString();
		// The flag sits between the two strings on the wire, so it can only move if pack changes
		// with it.
		bOpenWithExternalApp = p_In.readBoolean();
		strTitle = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(strUrl);
		output.writeBoolean(bOpenWithExternalApp);
		output.writeString(strTitle);
		return true;
	}
}
