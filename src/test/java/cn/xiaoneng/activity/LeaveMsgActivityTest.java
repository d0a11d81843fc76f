/*
 * Robolectric tests drive the leave-message screen through its views. Each test first seeds a chat
 * session with ChatTestSupport.startChat and only then builds the activity, so the screen reads
 * that session during setup. Submissions are made by clicking the finish button. They are checked
 * by the latest toast text or by the LeaveMessageBody objects that ChatTestSupport.received
 * collects. GlobalParam's inLeavePage flag is singleton state shared across tests, so a test sets
 * it back to false before checking that a path sets it.
 */
package cn.xiaoneng.activity;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.ChatTestSupport;
import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.uicore.ChatSessionData;

import com.xiaoneng.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaveMsgActivityTest {

	/**
	 * The activity under test; every build() call replaces it.
	 */
	LeaveMsgActivity a;

	/**
	 * Looks a field up in the current activity, so it only works after build() has run.
	 */
	TextView v(int id) {
		return (TextView) a.findViewById(id);
	}

	/**
	 * Clicks finish and compares the newest toast with the tip; only the latest toast is read, so
	 * each call checks the message raised by this click.
	 */
	void submit(String tip) {
		a.findViewById(R.id.sdk_leave_finish).performClick();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Must run before build(), because the activity reads the session while it is set up. The
	 * board text set here is what leavesAMessage expects on tv_leavemsgBoard.
	 */
	ChatSessionData open(String title, String url) {
		ChatParamsBody p = new ChatParamsBody();
		p.startPageTitle = title;
		p.startPageUrl = url;
		ChatSessionData d = ChatTestSupport.startChat(p);
		d.leavewords = "Back at 9";
		return d;
	}

	void build() {
		// setup() takes the activity to resumed, so the form is filled from whatever session is
		// current at this moment.
		a = Robolectric.buildActivity(LeaveMsgActivity.class).setup().get();
	}

	/** Default form: four fields, the board, statistic 22; a valid message reaches the server with the start page. */
	@Test
	public void leavesAMessage() {
		open("Shoes", "http://shop/shoes");
		build();
		assertEquals("Back at 9", v(R.id.tv_leavemsgBoard).getText().toString());
		// The board plus the four input fields, all shown when the session has no field settings.
		for (int id : new int[]{R.id.tv_leavemsgBoard, R.id.tv_leavemsg, R.id.tv_name, R.id.tv_phone, R.id.tv_email})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// Opening the page sends statistic 22 as the first Integer the fake server receives.
		assertEquals(22, ChatTestSupport.received(Integer.class).get(0).intValue());
		// The surrounding spaces let the assertion below show that the text is trimmed: " Size 42
		// please " arrives as "Size 42 please".
		v(R.id.tv_leavemsg).setText(" Size 42 please ");
		v(R.id.tv_name).setText("Bob");
		v(R.id.tv_phone).setText("13812345678");
		v(R.id.tv_email).setText("bob@mail.com");
		a.findViewById(R.id.sdk_leave_finish).performClick();
		LeaveMessageBody m = ChatTestSupport.received(LeaveMessageBody.class).get(0);
		// Joined with '|' so that one assertion checks all six values in order, including the
		// start page title and url given to open().
		assertEquals("Size 42 please|Bob|13812345678|bob@mail.com|Shoes|http://shop/shoes",
				m.leavetext + "|" + m.leavename + "|" + m.phonenumber + "|" + m.email + "|" + m.parentpagetitle + "|" + m.parentpageurl);
		assertTrue(a.isFinishing());
		assertTrue(GlobalParam.getInstance().inLeavePage);
	}

	/** Default form: one tip at a time in the fixed order; disallowed characters stripped; the back key and view set inLeavePage. */
	@Test
	public void defaultFormRules() {
		open(null, null);
		build();
		submit("Please enter your message");
		// '!' and '#' are removed as soon as the text is set, leaving "ok", and the removal raises
		// its own toast.
		v(R.id.tv_leavemsg).setText("ok!#");
		assertEquals("ok", v(R.id.tv_leavemsg).getText().toString());
		assertEquals("Unsupported characters were removed", ShadowToast.getTextOfLatestToast());
		submit("Please enter your name");
		v(R.id.tv_name).setText("Bob");
		// With the name filled but neither contact field set, the screen shows one combined tip.
		submit("Please enter a phone number or an email");
		// Both contacts are invalid, and phone is checked first. Once phone is cleared, the email
		// tip appears, so an empty phone passes when an email is present.
		v(R.id.tv_phone).setText("12ab");
		v(R.id.tv_email).setText("bad");
		submit("Please enter a valid phone number");
		v(R.id.tv_phone).setText("");
		submit("Please enter a valid email");
		assertTrue(ChatTestSupport.received(LeaveMessageBody.class).isEmpty());
		assertFalse(a.isFinishing());
		// Cleared so the next assertion proves that the back key sets it.
		GlobalParam.getInstance().inLeavePage = false;
		// Returning true means the screen consumed the back key.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(GlobalParam.getInstance().inLeavePage && a.isFinishing());
		GlobalParam.getInstance().inLeavePage = false;
		// The title-bar back view sets the same flag.
		a.findViewById(R.id.sdt_chat_back).performClick();
		assertTrue(GlobalParam.getInstance().inLeavePage);
	}

	/**
	 * Builds one settings row; the tests use 1 and 0 for required and show.
	 */
	ChatSessionData.LeaveMsgSetting s(String title, int required, int show) {
		ChatSessionData.LeaveMsgSetting s = new ChatSessionData.LeaveMsgSetting();
		s.title = title;
		s.required = required;
		s.show = show;
		return s;
	}

	/** Settings form: shown fields only, labels and checks by box whatever the titles, values reach the message; board hidden when isannounce is 1; no start page without its url. */
	@Test
	public void settingsFormRules() {
		// The url is a single space, and the sent parentpagetitle ends up null, so a blank url
		// drops the title too.
		ChatSessionData d = open("Shoes", " ");
		d.isannounce = 1;
		// Rows are added in the order message, name, phone, email. The hints below show that each
		// row labels the box at its position, whatever its title says.
		d.leaveMsgSettingList = new ArrayList<ChatSessionData.LeaveMsgSetting>();
		d.leaveMsgSettingList.add(s("Your question", 1, 1));
		d.leaveMsgSettingList.add(s("Full name", 0, 1));
		d.leaveMsgSettingList.add(s("Mobile", 0, 1));
		d.leaveMsgSettingList.add(s("E-mail", 1, 1));
		build();
		assertEquals(View.GONE, v(R.id.tv_leavemsgBoard).getVisibility());
		// Each hint is the row title plus "(required)" or "(optional)" according to the required
		// value.
		assertEquals("Your question(required)|Full name(optional)|Mobile(optional)|E-mail(required)",
				v(R.id.tv_leavemsg).getHint() + "|" + v(R.id.tv_name).getHint() + "|" + v(R.id.tv_phone).getHint() + "|" + v(R.id.tv_email).getHint());
		// Required rows are checked in row order, message before email, and the tip quotes the row
		// title.
		submit("Please fill in Your question.");
		v(R.id.tv_leavemsg).setText("Refund for order 88");
		submit("Please fill in E-mail.");
		// Phone is optional here, but it is still validated once something is typed.
		v(R.id.tv_phone).setText("12ab");
		submit("Please enter a valid phone number");
		v(R.id.tv_phone).setText("13812345678");
		v(R.id.tv_email).setText("ann@");
		submit("Please enter a valid email");
		assertTrue(ChatTestSupport.received(LeaveMessageBody.class).isEmpty());
		// The name is optional but filled, to show that its value travels into leavename.
		v(R.id.tv_name).setText("Ann Lee");
		v(R.id.tv_email).setText("ann@x.cn");
		a.findViewById(R.id.sdk_leave_finish).performClick();
		LeaveMessageBody m = ChatTestSupport.received(LeaveMessageBody.class).get(0);
		assertEquals("Refund for order 88 | Ann Lee | 13812345678 | ann@x.cn | null", m.leavetext + " | " + m.leavename + " | " + m.phonenumber + " | " + m.email + " | " + m.parentpagetitle);
		assertTrue(a.isFinishing());
		// Editing the session's row and rebuilding shows that show 0 hides the matching field.
		d.leaveMsgSettingList.get(1).show = 0;
		build();
		assertEquals(View.GONE, v(R.id.tv_name).getVisibility());
	}

	/** Without a chat session every field stays hidden and submit sends nothing. */
	@Test
	public void noSession() throws Exception {
		open(null, null);
		// Clears the UI core's private current session through reflection, so the activity is
		// built as if no chat were open.
		java.lang.reflect.Field f = cn.xiaoneng.uicore.XNSDKUICore.class.getDeclaredField("currentChatSessionData");
		f.setAccessible(true);
		f.set(cn.xiaoneng.uicore.XNSDKUICore.getInstance(), null);
		build();
		assertEquals(View.GONE, v(R.id.tv_leavemsg).getVisibility());
		a.findViewById(R.id.sdk_leave_finish).performClick();
		assertTrue(ChatTestSupport.received(LeaveMessageBody.class).isEmpty());
		assertFalse(a.isFinishing());
	}

	/** createLoadingDialog shows the message and cannot be cancelled. */
	@Test
	public void loadingDialog() {
		open(null, null);
		build();
		Dialog d = a.createLoadingDialog(a, "Sending");
		d.show();
		assertEquals("Sending", ((TextView) d.findViewById(R.id.sdktipTextView)).getText().toString());
		assertFalse(shadowOf(d).isCancelable());
		// Back on the non-cancelable dialog leaves it showing.
		d.onBackPressed();
		assertTrue(d.isShowing());
	}
}
