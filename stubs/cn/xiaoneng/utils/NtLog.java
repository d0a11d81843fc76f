package cn.xiaoneng.utils;

import android.util.Log;

/** Stand-in for the vendor chat core's logger: writes to android.util.Log. */
public class NtLog {

	public static void i_ui(String... msgs) {
		for (String msg : msgs) {
			Log.i("xn_ui", msg);
		}
	}

	public static void i_logic(String msg) {
		Log.i("xn_logic", msg);
	}
}
