package cn.xiaoneng.uicore;

import cn.xiaoneng.coreapi.ChatParamsBody;

import java.util.List;

/**
 * The UI's state of one chat session: what the input bar and the screens read and set.
 */
public class ChatSessionData {

	public boolean _ealuated, toDestoryChatSession, _isNetInvalid, _LocalOrHistoryMsgReady, _isRequestingKf, _ui_offline, _isQueuing, isInternalPageCoverChatWindow;
	public int _evaluateFlagNum, _enableevaluation, isannounce, scenemode, _XNSDKAuthority, isopen, btn_status;
	public String leavewords, readytosendtext, _chatsessionid, _settingid, _settingname, _kfid, _kfname;
	public ChatParamsBody _chatParams;
	public List<LeaveMsgSetting> leaveMsgSettingList;

	/** One leave-message field's setting: its title, whether it shows and whether it is required (1: yes). */
	public static class LeaveMsgSetting {
		public int required, show;
		public String title;
	}

	public void init(XNSDKUICore uiCore, String chatsessionid, String settingid, String settingname, String kfuid, String kfuname, ChatParamsBody chatParams) {
		_chatsessionid = chatsessionid;
		_settingid = settingid;
		_settingname = settingname;
		_kfid = kfuid;
		_kfname = kfuname;
		_chatParams = chatParams;
	}
}
