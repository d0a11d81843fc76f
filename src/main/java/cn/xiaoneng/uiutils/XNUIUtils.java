/*
 * Static helpers for the chat UI layer. checkNeedReInit rebuilds SDK state when isNeedToReInit
 * returns saved data: it re-runs initSDK and login from the basic info, re-inits each saved chat
 * session and, if asked, reopens or ends the chat for one setting. saveXNSDKconfigsToSP loads the
 * bundled XML config, fills blank keys with defaults and stores them in the "xnsdkconfig"
 * preferences, turning directory keys into paths under the app's external documents directory. The
 * other methods format times, pause background music and hold a static circle flag.
 */
package cn.xiaoneng.uiutils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uiapi.Ntalker;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNSPHelper;

import com.xiaoneng.xnchatui.R;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class XNUIUtils {
	/**
	 * Cached from the first context passed to stopBackMusic and reused by later calls.
	 */
	private static AudioManager audioManager;


	/**
	 * Returns true when every step ran and false when isNeedToReInit gives null or any step
	 * throws, for example a missing or wrongly typed basicinfo entry, a null ChatSessionData, or a
	 * window class that Class.forName cannot load. Steps finished before an exception are not
	 * undone. With needToInitChat set, the chatSessionId and model arguments are replaced by the
	 * saved values.
	 */
	public static boolean checkNeedReInit(Context context,boolean needToInitChat,String settingid,String chatSessionId,int model) {
		try {
		    NtLog.i_logic("重建会话");
			Map<String, Map<String,Object>> allinfomap = XNChatSDK.getInstance().isNeedToReInit(context);
			if(allinfomap == null) return false;
			Map<String,Object> basicinfo = allinfomap.get("basicinfo");

			XNSDKUICore.getInstance().initSDK(context, (String) basicinfo.get("siteid"), (String) basicinfo.get("appkey"), (int) basicinfo.get("servertype"),1);
			// Ids starting with "guest" skip login.
			if(!((String) basicinfo.get("suid")).startsWith("guest")){
				Ntalker.getInstance().login((String) basicinfo.get("suid"), (String) basicinfo.get("uname"), (int) basicinfo.get("userlevel"));
			}
			if(needToInitChat){
				chatSessionId = (String) basicinfo.get("currentChatSessionid");
				model = (int) basicinfo.get("model");
			}
			// After removing basicinfo, every remaining value is a per-session map for the loop
			// below.
			allinfomap.remove("basicinfo");
			for(Map<String,Object> chatinfomap:allinfomap.values()){
				ChatSessionData chatData = XNSDKUICore.getInstance().getChatSessionData((String) chatinfomap.get("chatsessionid"));
				chatData.init(XNSDKUICore.getInstance(), (String) chatinfomap.get("chatsessionid"), (String) chatinfomap.get("settingid"), (String) chatinfomap.get("settingname"), (String) chatinfomap.get("kfuid"), (String) chatinfomap.get("kfuname"), (ChatParamsBody) chatinfomap.get("chatparams"));
			}

			if(needToInitChat){
				// Looked up by settingid, while the loop above looks up by chat session id.
				ChatSessionData chatData = XNSDKUICore.getInstance().getChatSessionData(settingid);
				if(chatData != null && chatData._chatParams != null){
					// The window class named in the saved params is loaded by name, and the chat
					// reopens with the chatSessionId taken from basic info.
					XNSDKUICore.getInstance().getChatSessionAndChatData(context, false, true, chatSessionId, chatData._settingid, chatData._settingname, chatData._kfid, chatData._kfname, chatData._chatParams,Class.forName(chatData._chatParams.chatWindowClassName));
				}else{
					XNSDKUICore.getInstance().plusFunctionList = null;
					// With no session data for settingid there is no chat to start before all are ended.
					if(chatData != null) XNSDKUICore.getInstance().getChatSessionAndChatData(context, false, true, chatSessionId, chatData._settingid, chatData._settingname, chatData._kfid, chatData._kfname, chatData._chatParams,null);
					XNChatSDK.getInstance().destroyAllChatSession();
				}
			}
			NtLog.i_logic("重建会话  成功");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Formatting to whole seconds and parsing back drops the milliseconds: a current time of
	 * 10:00:05.750 yields the epoch millis of 10:00:05.000, returned as a decimal string. Both
	 * steps use the default time zone, so it cancels out.
	 */
	public static String getTime() throws ParseException {     
		Date now = new Date();     
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date=dateFormat.parse(dateFormat.format(now));
		return date.getTime()+"";
    }
	/**
	 * A null argument formats the current time; otherwise the string must be epoch milliseconds,
	 * or Long.parseLong throws NumberFormatException. Both paths give "MM-dd HH:mm" in the default
	 * time zone.
	 */
	public static String getTimeFromStr(String timestampString) {
		if(null==timestampString){
			SimpleDateFormat sDateFormat  =  new  SimpleDateFormat( "MM-dd HH:mm" );
			String date  =  sDateFormat.format( new  Date());
			return date;
		}
		Long timestamp = Long.parseLong(timestampString);
		String dateString = new SimpleDateFormat("MM-dd HH:mm").format(new Date(timestamp));
		return dateString;
	}

	public static Map<String,String> getXNSDKconfigsFromSP(){
		return GlobalParam.getInstance().getXNSDKconfigs();
	}
	/**
	 * Any failure, such as a missing resource, a parse error or a null external files directory,
	 * is printed and swallowed, and keys not yet written at that point stay unwritten.
	 */
	public static void saveXNSDKconfigsToSP(Context context){
		try {
			InputStream raw = context.getResources().openRawResource(R.raw.xnsdkconfig);
			Map<String,String> xnsdkConfigMap = cn.xiaoneng.utils.XNCoreUtils.pullFromXMLToMapFU("config","",raw);
			XNSPHelper sp = new XNSPHelper(context, "xnsdkconfig");

			// Each key that is missing or blank after trimming gets a built-in default, so the
			// writes below never call trim on null.
			if(xnsdkConfigMap.get("xn_flashserver_url_test") == null || xnsdkConfigMap.get("xn_flashserver_url_test").trim().length() == 0) xnsdkConfigMap.put("xn_flashserver_url_test","http://downtest.imvendor.example/t2d/func/getflashserver.php");
			if(xnsdkConfigMap.get("xn_flashserver_url_online") == null || xnsdkConfigMap.get("xn_flashserver_url_online").trim().length() == 0) xnsdkConfigMap.put("xn_flashserver_url_online","http://downt.imvendor.example/t2d/func/getflashserver.php");
			if(xnsdkConfigMap.get("xn_flashserver_url_rd") == null || xnsdkConfigMap.get("xn_flashserver_url_rd").trim().length() == 0) xnsdkConfigMap.put("xn_flashserver_url_rd","http://downt.rd.imvendor.example/t2d/func/getflashserver.php");
			if(xnsdkConfigMap.get("xn_spname") == null || xnsdkConfigMap.get("xn_spname").trim().length() == 0) xnsdkConfigMap.put("xn_spname","XNSDKStore1.0");

			if(xnsdkConfigMap.get("xn_trailsessionrefreshtime") == null || xnsdkConfigMap.get("xn_trailsessionrefreshtime").trim().length() == 0) xnsdkConfigMap.put("xn_trailsessionrefreshtime","24");
			if(xnsdkConfigMap.get("xn_pic_dir") == null || xnsdkConfigMap.get("xn_pic_dir").trim().length() == 0) xnsdkConfigMap.put("xn_pic_dir","/xnlocalstorage/picture/");
			if(xnsdkConfigMap.get("xn_pic_thumb_dir") == null || xnsdkConfigMap.get("xn_pic_thumb_dir").trim().length() == 0) xnsdkConfigMap.put("xn_pic_thumb_dir","/xnlocalstorage/picture/thumb/");
			if(xnsdkConfigMap.get("xn_audio_dir") == null || xnsdkConfigMap.get("xn_audio_dir").trim().length() == 0) xnsdkConfigMap.put("xn_audio_dir","/recordaudio/");
			if(xnsdkConfigMap.get("xn_file_dir") == null || xnsdkConfigMap.get("xn_file_dir").trim().length() == 0) xnsdkConfigMap.put("xn_file_dir","/xnlocalstorage/file/");
			if(xnsdkConfigMap.get("xn_pic_user_manage_dir") == null || xnsdkConfigMap.get("xn_pic_user_manage_dir").trim().length() == 0) xnsdkConfigMap.put("xn_pic_user_manage_dir", "/xnuserstorage/");

			sp.putValue("xn_flashserver_url_online",xnsdkConfigMap.get("xn_flashserver_url_online").trim());
			sp.putValue("xn_flashserver_url_rd", xnsdkConfigMap.get("xn_flashserver_url_rd").trim());
			sp.putValue("xn_flashserver_url_test", xnsdkConfigMap.get("xn_flashserver_url_test").trim());

			sp.putValue("xn_spname", xnsdkConfigMap.get("xn_spname").trim());
			sp.putValue("xn_trailsessionrefreshtime", xnsdkConfigMap.get("xn_trailsessionrefreshtime").trim());
			// Directory keys are stored as absolute paths, the documents directory path followed
			// by the configured suffix; the default "/xnlocalstorage/picture/" becomes that
			// directory plus /xnlocalstorage/picture/.
			sp.putValue("xn_pic_dir", context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +xnsdkConfigMap.get("xn_pic_dir").trim());
			sp.putValue("xn_pic_thumb_dir", context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +xnsdkConfigMap.get("xn_pic_thumb_dir").trim());
			sp.putValue("xn_audio_dir", context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +xnsdkConfigMap.get("xn_audio_dir").trim());
			sp.putValue("xn_file_dir", context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +xnsdkConfigMap.get("xn_file_dir").trim());
			sp.putValue("xn_pic_user_manage_dir", context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +xnsdkConfigMap.get("xn_pic_user_manage_dir").trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only while music plays: it requests transient focus on the music stream with no
	 * listener, then broadcasts a pause command to the music service action. The focus is not
	 * abandoned here.
	 */
	public static void stopBackMusic(Context context){
		if (audioManager==null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		boolean isMusicActive = audioManager.isMusicActive();
		if (isMusicActive) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			context.sendBroadcast(intent);
		}
	}

	private static boolean _isCircle = false;
	private static boolean isGotFromLocal = false;
	public static void setCircle(Context context, boolean isCircle) {
		_isCircle = isCircle;
	}
	/**
	 * Returns the value from the last setCircle call, false if there was none; the context is not
	 * read.
	 */
	public static boolean isCircle(Context context) {
		if(_isCircle) return _isCircle;
		if(isGotFromLocal) return _isCircle;

		isGotFromLocal = true;
		return _isCircle;
	}
}
