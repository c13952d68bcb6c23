package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Wire layout: the package name string; the answer is a MsgLocCheckPackageInstalledResponse for
 * the same name.
 */
public class MsgLocCheckPackageInstalledRequest extends IMsgBase
{
	public String m_packageName = null;
	
	public MsgLocCheckPackageInstalledRequest(RawDataInputStream p_In)
	{
		super(MsgIds.MSG_LOC_CHECK_PACKAGE_INSTALLED_REQUEST);
		
		fromBytes(p_In);
	}
	
	public boolean unpack(RawDataInputStream p_In)
	{
		// The only field. The answer names this same package, so it is kept as it was read.
		m_packageName = p_In.readString();
		return true;
	}
	
	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_packageName);
		return true;
	}
}
