package cn.xiaoneng;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import cn.xiaoneng.activity.ChatActivity;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uiapi.Ntalker;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNSDKUICore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What an integrating app does before a job: init, login, start a chat (each test its own setting id). */
public class ChatTestSupport {

	private static int settings = 0;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Mounted storage, init and login; clears what the stand-in server received so far. */
	public static void initAndLogin() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		XNSDKUICore.getInstance().initSDK(app(), "site_1000", "app_key", 0, 1);
		Ntalker.getInstance().login("user42", "Alice", 1);
		XNChatSDK.getInstance().received.clear();
	}

	/** Starts a chat on a new setting and returns its data; the chat window's Intent is the next started one. */
	public static ChatSessionData startChat(ChatParamsBody params) {
		initAndLogin();
		params.chatWindowClassName = ChatActivity.class.getName();
		String settingid = "site_1000_" + (++settings);
		XNSDKUICore.getInstance().getChatSessionAndChatData(app(), false, false, null, settingid, "Service", null, null, params, ChatActivity.class);
		return XNSDKUICore.getInstance().getCurrentChatSessionData();
	}

	/** Opens the chat window that the chat start asked for. */
	public static ChatActivity openChatWindow() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	public static <T> List<T> received(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Object o : XNChatSDK.getInstance().received) {
			if (type.isInstance(o)) {
				list.add(type.cast(o));
			}
		}
		return list;
	}
}
