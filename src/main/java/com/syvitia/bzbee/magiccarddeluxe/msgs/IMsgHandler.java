package com.syvitia.bzbee.magiccarddeluxe.msgs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the messages MsgMgr hands on and runs, on the main thread, the method registered for
 * the message id with the id and the reader positioned at the body.
 */
public class IMsgHandler extends Handler {
	public IMsgHandler() {
		// The main looper, so registered methods run on the UI thread whatever thread sent the
		// message.
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that are not from MsgMgr fall through to the default Handler behaviour.
		if (!(msg.obj instanceof MsgMgr.MsgParam)) {
			super.handleMessage(msg);
			return;
		}
		MsgMgr.MsgParam param = (MsgMgr.MsgParam) msg.obj;
		try {
			param.info.method.invoke(param.info.handler, param.msgId, param.dataReader);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
