// Stand-in for Amazon Device Messaging's receiver (not on any registry): hands each intent it
// receives to the handler service it was made for.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private Class<?> handler;

	public ADMMessageReceiver(Class<?> handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, handler));
	}
}
