package cn.xiaoneng.coreapi;

import android.content.Context;

import cn.xiaoneng.chatsession.ChatSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's chat core, which is not served anywhere. It plays the chat server
 * locally: everything the UI sends is kept, in order, in {@link #received}. Besides that list it
 * keeps only what init, login and a chat start hand it, so that {@link #isNeedToReInit} can
 * give it back.
 */
public class XNChatSDK {

	private static XNChatSDK instance;
	/** What the server received, in order: message bodies and statistic codes (Integer). */
	public final List<Object> received = new ArrayList<Object>();
	private Context context;
	private Map<String, Object> basicinfo;
	private final Map<String, Map<String, Object>> chatinfos = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, ChatSession> sessions = new HashMap<String, ChatSession>();

	public static synchronized XNChatSDK getInstance() {
		if (instance == null) {
			instance = new XNChatSDK();
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public void initSDK(Context context, String siteid, String appkey, int servertype, int model) {
		this.context = context.getApplicationContext();
		if (basicinfo == null) {
			basicinfo = new HashMap<String, Object>();
			basicinfo.put("suid", "guest" + System.currentTimeMillis());
			basicinfo.put("uname", "");
			basicinfo.put("userlevel", 0);
		}
		basicinfo.put("siteid", siteid);
		basicinfo.put("appkey", appkey);
		basicinfo.put("servertype", servertype);
		basicinfo.put("model", model);
	}

	public void login(String uid, String uname, int userlevel) {
		basicinfo.put("suid", uid);
		basicinfo.put("uname", uname);
		basicinfo.put("userlevel", userlevel);
	}

	/** Starts (or joins) the setting's chat session and returns its id: the given one, else a new one. */
	public String startChatSession(String chatsessionid, String settingid, String settingname, String kfuid, String kfuname, ChatParamsBody chatparams) {
		if (chatsessionid == null || chatsessionid.trim().length() == 0) {
			chatsessionid = settingid + "-" + System.currentTimeMillis();
		}
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("chatsessionid", chatsessionid);
		info.put("settingid", settingid);
		info.put("settingname", settingname);
		info.put("kfuid", kfuid);
		info.put("kfuname", kfuname);
		info.put("chatparams", chatparams);
		chatinfos.put(settingid, info);
		if (!sessions.containsKey(settingid)) {
			sessions.put(settingid, new ChatSession());
		}
		basicinfo.put("currentChatSessionid", chatsessionid);
		return chatsessionid;
	}

	public ChatSession findChatSessionBySettingid(String settingid) {
		return sessions.get(settingid);
	}

	public void destroyAllChatSession() {
		sessions.clear();
		chatinfos.clear();
	}

	/** Null before init; else "basicinfo" and one map a chat session, as copies. */
	public Map<String, Map<String, Object>> isNeedToReInit(Context context) {
		if (basicinfo == null) {
			return null;
		}
		Map<String, Map<String, Object>> all = new LinkedHashMap<String, Map<String, Object>>();
		all.put("basicinfo", new HashMap<String, Object>(basicinfo));
		for (Map.Entry<String, Map<String, Object>> e : chatinfos.entrySet()) {
			all.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
		}
		return all;
	}

	public void sendTextMessage(TextMessageBody body) {
		received.add(body);
	}

	public void sendPictureMessage(PictureMessageBody body) {
		received.add(body);
	}

	public void sendVoiceMessage(VoiceMessageBody body) {
		received.add(body);
	}

	public void sendVideoMessage(VideoMessageBody body) {
		received.add(body);
	}

	public void sendSystemMessage(SystemMessageBody body) {
		received.add(body);
	}

	public void sendLeaveMessage(LeaveMessageBody body) {
		received.add(body);
	}

	public void sendStatisticalData(int type) {
		received.add(type);
	}
}
