/*
 * Follows an integrating app's steps: initialise the UI core, log in, and request a chat with
 * ChatActivity as its window. It then builds that activity from the intent the core started, types
 * a text and presses send. The fake core's received list is cleared just before typing, so only
 * traffic from the send remains; the last text message not flagged ispredict is printed and
 * checked.
 */
package cn.xiaoneng.example;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import cn.xiaoneng.activity.ChatActivity;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uiapi.Ntalker;
import cn.xiaoneng.uicore.XNSDKUICore;

import com.xiaoneng.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: an integrating app's part (init, login, start a chat with the chat
 * window), then a text typed into the opened input bar and sent; prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExampleTest {

	@Test
	public void typesAndSendsAText() {
		Application app = RuntimeEnvironment.getApplication();
		XNSDKUICore.getInstance().initSDK(app, "site_1000", "app_key", 0, 1);
		Ntalker.getInstance().login("user42", "Alice", 1);
		ChatParamsBody params = new ChatParamsBody();
		params.chatWindowClassName = ChatActivity.class.getName();
		// Because ChatActivity is passed, the core starts it; the test takes that intent from the
		// shadow application instead of launching it.
		XNSDKUICore.getInstance().getChatSessionAndChatData(app, false, false, null, "site_1000_9999", "Service", null, null, params, ChatActivity.class);

		Intent opened = shadowOf(app).getNextStartedActivity();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
		// Drops whatever opening the chat sent, so the loop below only sees the send.
		XNChatSDK.getInstance().received.clear();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("Hello, where is my parcel?");
		chat.findViewById(R.id.btn_send).performClick();

		TextMessageBody sent = null;
		for (Object message : XNChatSDK.getInstance().received) {
			// Messages flagged ispredict are skipped, and the last other text message wins.
			if (message instanceof TextMessageBody && !((TextMessageBody) message).ispredict) {
				sent = (TextMessageBody) message;
				System.out.println("server received: " + sent.textmsg);
			}
		}
		assertEquals("Hello, where is my parcel?", sent.textmsg);
	}
}
