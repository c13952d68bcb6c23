/*
 * Holds one account string, sent as MSG_LOC_PLATFORM_LOGIN_REQUEST and decoded from the stream as
 * soon as the object is constructed. unpack reads the string and pack writes it.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocPickAccountRequest extends IMsgBase {

	public String m_account = null;
	
	public MsgLocPickAccountRequest(RawDataInputStream ris) {
		super(MsgIds.MSG_LOC_PLATFORM_LOGIN_REQUEST);
		fromBytes(ris);
	}

	@Override
	public boolean unpack(RawDataInputStream ris) {
		m_account = ris.readString();
		return true;
	}

	@Override
	public boolean pack(RawDataOutputStream ros) {
		ros.writeString(m_account);
		
		return true;
	}

}
