//Stand-in for the Amazon Device Messaging receiver: it hands each ADM intent it receives to the handler service
//given to its constructor.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<?> m_handler;

	public ADMMessageReceiver(Class<?> handler) {
		m_handler = handler;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClass(context, m_handler);
		context.startService(intent);
	}
}
