/*
 * Process-wide singleton holding the UI side of chats. initSDK saves the configs and starts the
 * core SDK; getChatSessionAndChatData then starts a session, keeps its ChatSessionData per setting
 * id, makes it current and opens the chat window. getAllDefaultPlusFunctions builds the plus-panel
 * items, with the integrator's plusFunctionList after the built-in ones. getPermissions checks and
 * requests runtime permissions for the screens behind those items.
 */
package cn.xiaoneng.uicore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.xiaoneng.activity.ShowAlbumActivity;
import cn.xiaoneng.activity.ShowCameraActivity;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uiapi.EPlusFunctionType;
import cn.xiaoneng.uiapi.FunctionSettingsBody;
import cn.xiaoneng.uiutils.XNUIUtils;
import cn.xiaoneng.video.RecordVideoActivity;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UI core: SDK start, the chat sessions' UI data, the plus-panel functions and permissions.
 */
public class XNSDKUICore {

	private static XNSDKUICore instance;
	/** The integrator's own plus-panel functions (SELFDEFINE), shown after the default ones. */
	public List<FunctionSettingsBody> plusFunctionList = null;
	public OnPlusFunctionClickListener onPlusFunctionClickListener = null;
	/**
	 * Keyed by setting id, in insertion order, so lookups by id scan older sessions first.
	 */
	private final Map<String, ChatSessionData> chatSessions = new LinkedHashMap<String, ChatSessionData>();
	/**
	 * The session whose start came last; screens read it after the window opens.
	 */
	private ChatSessionData currentChatSessionData = null;

	public interface OnPlusFunctionClickListener {
		void onPlusFunctionClick(String functionName);
	}

	public static synchronized XNSDKUICore getInstance() {
		if (instance == null) {
			instance = new XNSDKUICore();
		}
		return instance;
	}

	public void initSDK(Context context, String siteid, String appkey, int servertype, int model) {
		// The configs are saved before the core init; BitmapUtil later reads its picture folders
		// from the saved configs.
		XNUIUtils.saveXNSDKconfigsToSP(context);
		XNChatSDK.getInstance().initSDK(context, siteid, appkey, servertype, model);
	}

	/** The session data whose setting id or chat session id is id, else null. */
	public ChatSessionData getChatSessionData(String id) {
		// This is a linear scan matching either id. For example, "site_1000_1" finds the data
		// stored under that setting, and a null id returns null without matching anything.
		for (ChatSessionData data : chatSessions.values()) {
			if (id != null && (id.equals(data._settingid) || id.equals(data._chatsessionid))) {
				return data;
			}
		}
		return null;
	}

	public ChatSessionData getCurrentChatSessionData() {
		return currentChatSessionData;
	}

	/** Gets or creates the setting's data, starts its session and opens chatWindow when given. The two flags change nothing here. */
	public void getChatSessionAndChatData(Context context, boolean flag, boolean isRestart, String chatSessionId, String settingid, String settingname, String kfid, String kfname, ChatParamsBody chatParams, Class chatWindow) {
		// A second start on the same setting reuses its object. init overwrites only the ids,
		// names and params, so fields such as _ealuated keep their earlier values.
		ChatSessionData chatData = chatSessions.get(settingid);
		if (chatData == null) {
			chatData = new ChatSessionData();
			chatSessions.put(settingid, chatData);
		}
		// The core returns the session id that init stores, even when chatSessionId is null.
		String id = XNChatSDK.getInstance().startChatSession(chatSessionId, settingid, settingname, kfid, kfname, chatParams);
		chatData.init(this, id, settingid, settingname, kfid, kfname, chatParams);
		// This is set before the window starts, so the window finds its data as current.
		currentChatSessionData = chatData;
		// The stand-in core keeps no history, so local and history messages are ready at once.
		chatData._LocalOrHistoryMsgReady = true;
		if (chatWindow != null) {
			Intent intent = new Intent(context, chatWindow);
			// NEW_TASK lets a non-Activity context, such as the Application, start the window;
			// without it startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public List<FunctionSettingsBody> getAllDefaultPlusFunctions(Context context) {
		List<FunctionSettingsBody> list = new ArrayList<FunctionSettingsBody>();
		// The order fixes the panel: picture, camera, video, evaluate, then the integrator's
		// items. functionPosition is left at 0 here.
		list.add(function(context, EPlusFunctionType.DEFAULT_PICTRUE, R.drawable.xn_function_picture, R.string.xn_function_picture, ShowAlbumActivity.class));
		list.add(function(context, EPlusFunctionType.DEFAULT_CAMERA, R.drawable.xn_function_camera, R.string.xn_function_camera, ShowCameraActivity.class));
		list.add(function(context, EPlusFunctionType.DEFAULT_VIDEO, R.drawable.xn_function_video, R.string.xn_function_video, RecordVideoActivity.class));
		// Evaluate carries no class, so it has no screen to open.
		list.add(function(context, EPlusFunctionType.DEFAULT_EVALUATE, R.drawable.chat_summary_style, R.string.xn_valuation, null));
		if (plusFunctionList != null) {
			list.addAll(plusFunctionList);
		}
		return list;
	}

	private FunctionSettingsBody function(Context context, EPlusFunctionType type, int icon, int name, Class functionClass) {
		FunctionSettingsBody body = new FunctionSettingsBody();
		body.plusFunctionType = type;
		body.functionIcon = icon;
		body.functionName = context.getResources().getString(name);
		body.functionClass = functionClass;
		return body;
	}

	/** 0 when all are granted; else requests the missing ones with requestCode and returns 1. */
	public int getPermissions(Activity activity, int requestCode, String[] permissions) {
		// Only the permissions not yet granted are collected and requested. An empty array
		// therefore returns 0.
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return 0;
		}
		// The grant result arrives in the activity's onRequestPermissionsResult with this
		// requestCode.
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return 1;
	}
}
