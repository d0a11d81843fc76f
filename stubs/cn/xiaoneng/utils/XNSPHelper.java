package cn.xiaoneng.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the vendor chat core's preferences helper. */
public class XNSPHelper {

	private final SharedPreferences sp;

	public XNSPHelper(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void putValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
