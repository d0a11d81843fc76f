package cn.xiaoneng.chatcore;

import android.content.Context;

import cn.xiaoneng.coreapi.XNChatSDK;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the vendor chat core's global state: the leave-page flag and the saved SDK configs. */
public class GlobalParam {

	private static GlobalParam instance;
	public boolean inLeavePage = false;

	public static synchronized GlobalParam getInstance() {
		if (instance == null) {
			instance = new GlobalParam();
		}
		return instance;
	}

	/** What XNUIUtils.saveXNSDKconfigsToSP stored in the "xnsdkconfig" preferences. */
	public Map<String, String> getXNSDKconfigs() {
		Map<String, String> configs = new HashMap<String, String>();
		Context context = XNChatSDK.getInstance().getContext();
		if (context != null) {
			for (Map.Entry<String, ?> e : context.getSharedPreferences("xnsdkconfig", Context.MODE_PRIVATE).getAll().entrySet()) {
				configs.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return configs;
	}
}
