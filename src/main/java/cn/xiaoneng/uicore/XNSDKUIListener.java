package cn.xiaoneng.uicore;

/**
 * Holds the listener the chat window sets, so that other parts (the voice recorder) can reach it.
 */
public class XNSDKUIListener {

	private static XNSDKUIListener instance;
	public OnToChatListener _OnToChatListener;

	public static synchronized XNSDKUIListener getInstance() {
		if (instance == null) {
			instance = new XNSDKUIListener();
		}
		return instance;
	}

	public interface OnToChatListener {
		/** A recording starts: stop any voice message that is playing. */
		void onNotityStopVoice();
	}
}
