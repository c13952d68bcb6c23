/*
 * Carries a single path string as message 10013: the constructor hands the stream to the base
 * class's fromBytes, unpack reads the string and pack writes it back.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

public class MsgLocAddAssets extends IMsgBase {
	
	public String strPath;
	
	public MsgLocAddAssets(RawDataInputStream ris) {
		super(10013);
		
		fromBytes(ris);
	}

	@Override
	public boolean unpack(RawDataInputStream ris) {
		this.strPath = ris.readString();
		return true;
	}

	@Override
	public boolean pack(RawDataOutputStream ros) {
		ros.writeString(this.strPath);
		return true;
	}
}
