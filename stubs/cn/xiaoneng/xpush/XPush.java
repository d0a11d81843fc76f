package cn.xiaoneng.xpush;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the vendor's push service: keeps whether it runs and the last notification click. */
public class XPush {

	public static boolean running = false;
	public static Intent lastNotifyIntent = null;

	public static void startXPushInReceiver(Context context) {
		running = true;
	}

	public static void stopXPush(Context context) {
		running = false;
	}

	public static void setNotifyUI(Context context, Intent intent) {
		lastNotifyIntent = intent;
	}
}
