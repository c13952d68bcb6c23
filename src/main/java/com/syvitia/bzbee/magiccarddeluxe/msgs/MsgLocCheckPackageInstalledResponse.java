/*
 * Reports whether a named package is installed, serialized as the package name string followed by
 * a boolean.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocCheckPackageInstalledResponse extends IMsgBase 
{
	public String m_packageName = null;
	public boolean m_ret = false;
	
	/**
	 * p_ret is the answer for p_packageName, so the name travels back with the result.
	 */
	public MsgLocCheckPackageInstalledResponse(String p_packageName, boolean p_ret)
	{
		super(MsgIds.MSG_LOC_CHECK_PACKAGE_INSTALLED_RESPONSE);
		
		m_packageName = p_packageName;
		m_ret = p_ret;
	}
	
	/**
	 * The name is read before the flag, matching pack.
	 */
	public boolean unpack(RawDataInputStream p_In)
	{
		m_packageName = p_In.readString();
		m_ret = p_In.readBoolean();
		
		return true;
	}

	public boolean pack(RawDataOutputStream output)
	{
		output.writeString(m_packageName);
		output.writeBoolean(m_ret);
		return true;
	}
}
