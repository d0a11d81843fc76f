/*
 * Tests the rating screen. open() seeds a session with both evaluation flags at 1 and
 * toDestoryChatSession true, then builds the activity. Clicks pick the score and status, and
 * sent() flattens the sent SystemMessageBody into one '|' string so a single assertion checks
 * every field.
 */
package cn.xiaoneng.activity;

import android.widget.TextView;

import cn.xiaoneng.ChatTestSupport;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNSDKUICore;

import com.xiaoneng.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValuationActivityTest {

	ValuationActivity a;
	/**
	 * The session from the last open(), kept so tests can read the flags the screen changes.
	 */
	ChatSessionData d;

	void open() {
		d = ChatTestSupport.startChat(new ChatParamsBody());
		d._evaluateFlagNum = 1;
		d._enableevaluation = 1;
		d.toDestoryChatSession = true;
		a = Robolectric.buildActivity(ValuationActivity.class).setup().get();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	String sent() {
		SystemMessageBody m = ChatTestSupport.received(SystemMessageBody.class).get(0);
		// Field order: subtype, score, score text, solve status, its text, proposal, isonlyone.
		return m.msgsubtype + "|" + m.score + "|" + m.scoreresult + "|" + m.solvestatus + "|" + m.solvestatustext + "|" + m.proposal + "|" + m.isonlyone;
	}

	/** Picked score and status, their texts and the trimmed proposal reach the server; flags reset; result 100. */
	@Test
	public void ratesTheService() {
		open();
		click(R.id.re_good);
		// re_good gives score 4, "Satisfied"; unsolved gives status 10, "Unsolved"; the proposal
		// arrives trimmed.
		click(R.id.unsolved);
		((TextView) a.findViewById(R.id.sdk_support)).setText("  Fast help ");
		click(R.id.sdk_define);
		assertEquals("53|4|Satisfied|10|Unsolved|Fast help|true", sent());
		// A sum of zero shows that both flags are reset after sending.
		assertEquals(0, d._evaluateFlagNum + d._enableevaluation);
		assertEquals(100, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	/** Score 5 and solved at first; a proposal over 200 characters is cut with a toast. */
	@Test
	public void defaultsAndCut() {
		open();
		String s = new String(new char[250]).replace('\0', 'x');
		TextView p = (TextView) a.findViewById(R.id.sdk_support);
		// 250 'x' characters are cut to 200 as they are set, with a toast.
		p.setText(s);
		assertEquals("At most 200 characters", ShadowToast.getTextOfLatestToast());
		assertEquals(200, p.getText().length());
		click(R.id.sdk_define);
		// Untouched, the score is 5 and the status is 30, "Solved"; s.substring(50) is simply 200
		// x's, matching the cut text.
		assertEquals("53|5|Very satisfied|30|Solved|" + s.substring(50) + "|true", sent());
	}

	/** Net invalid toasts and closes unsent; cancel clears toDestoryChatSession; without a session confirm does nothing. */
	@Test
	public void errorPaths() throws Exception {
		open();
		// With the network marked invalid, confirm toasts and closes, and _evaluateFlagNum stays
		// 1.
		d._isNetInvalid = true;
		click(R.id.sdk_define);
		assertEquals("Network unavailable, cannot rate now", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(1, d._evaluateFlagNum);
		// Each open() starts a new session and a new activity.
		open();
		click(R.id.sdk_cancel);
		assertFalse(d.toDestoryChatSession);
		assertTrue(a.isFinishing());
		open();
		// Clears the current session through reflection; confirm then neither sends nor closes.
		Field f = XNSDKUICore.class.getDeclaredField("currentChatSessionData");
		f.setAccessible(true);
		f.set(XNSDKUICore.getInstance(), null);
		click(R.id.sdk_define);
		assertFalse(a.isFinishing());
		assertTrue(ChatTestSupport.received(SystemMessageBody.class).isEmpty());
	}
}
