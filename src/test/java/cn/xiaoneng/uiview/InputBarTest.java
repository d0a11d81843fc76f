/*
 * Robolectric tests that drive the chat window's input bar through its views and check what
 * reaches the stubbed chat server. open() starts a chat and opens ChatActivity, keeping the
 * session data in d and the activity in a. The v, s, click, page and tap helpers all read a. Tests
 * flip flags on d between clicks to pick each branch of the bar. log() turns the received text
 * bodies into one string, so a test can assert the order of predicts and sends. closeDialog
 * dismisses the shared static dialog after each test.
 */
package cn.xiaoneng.uiview;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.xiaoneng.activity.ChatActivity;
import cn.xiaoneng.activity.ShowAlbumActivity;
import cn.xiaoneng.activity.ShowCameraActivity;
import cn.xiaoneng.activity.ValuationActivity;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.emotion.XNEmotion;
import cn.xiaoneng.entity.ChatEmojiBody;
import cn.xiaoneng.uiapi.EPlusFunctionType;
import cn.xiaoneng.uiapi.FunctionSettingsBody;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.video.RecordVideoActivity;

import com.xiaoneng.xnchatui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static cn.xiaoneng.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat window's input bar, as the app opens it after a chat start. */
@RunWith(RobolectricTestRunner.class)
public class InputBarTest {

	/**
	 * Session data of the chat that open() started; tests set its flags to steer which branch the
	 * input bar takes.
	 */
	private ChatSessionData d;
	private ChatActivity a;

	/**
	 * Call this before any other helper, since they all read a; it returns the activity's input
	 * bar.
	 */
	private FaceRelativeLayout open() {
		d = startChat(new ChatParamsBody());
		a = openChatWindow();
		return a.faceRelativeLayout;
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	private void click(int id) {
		v(id).performClick();
		// Advancing the main looper 200 ms runs any work the click posted with a short delay
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private String s(int id) {
		return a.getString(id);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Texts the server got: "?" predict, "!" sent. */
	private String log() {
		// Each body adds a "?" or "!", its text and "|", in received order; predicting "Hi",
		// sending it and then predicting the cleared box gives "?Hi|!Hi|?|".
		String l = "";
		for (TextMessageBody t : received(TextMessageBody.class)) {
			l += (t.ispredict ? "?" : "!") + t.textmsg + "|";
		}
		return l;
	}

	/** The page the pager shows. */
	private AdapterView<?> page() {
		ViewPager p = (ViewPager) v(R.id.vp_contains);
		for (int i = 0; i < p.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll offset; if no
			// child lines up, the method returns null.
			if (p.getChildAt(i).getLeft() == p.getScrollX()) {
				return (AdapterView<?>) p.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps item i of the page shown; gives the tapped item. */
	private Object tap(int i) {
		AdapterView<?> g = page();
		// Position and id are both i; the adapter's item at i is returned so the caller can check
		// what was tapped.
		g.performItemClick(g, i, i);
		return g.getAdapter().getItem(i);
	}

	/** The screen closes its dialog, as its window going away would; the tests share the static one. */
	@After
	public void closeDialog() {
		XNGeneralDialog.dismissGeneralDialog();
	}

	/** send-text: predicts each change, sends with font and colour, clears the box and swaps the buttons. */
	@Test
	public void sendsText() {
		FaceRelativeLayout f = open();
		f.mEditTextContent.setText("Hi");
		assertEquals(VISIBLE, v(R.id.btn_send).getVisibility());
		assertEquals(INVISIBLE, v(R.id.btn_plus).getVisibility());
		click(R.id.btn_send);
		// The trailing "?|" is the predict of the box after it was cleared.
		assertEquals("?Hi|!Hi|?|", log());
		TextMessageBody t = received(TextMessageBody.class).get(1);
		assertEquals(20, t.fontsize);
		assertEquals("0x000000", t.color);
		assertEquals("", f.mEditTextContent.getText().toString());
		assertEquals(VISIBLE, v(R.id.btn_plus).getVisibility());
	}

	/** Whitespace is not sent; over 400 characters is cut to 400 with a toast, 400 is kept. */
	@Test
	public void emptyOrLongText() {
		FaceRelativeLayout f = open();
		// Builds 400 'a' characters by replacing the nul chars of a fresh array.
		String x = new String(new char[400]).replace('\0', 'a');
		f.mEditTextContent.setText(x);
		// Exactly 400 characters is within the limit, so no toast has been shown yet.
		assertNull(toast());
		f.mEditTextContent.setText(x + "b");
		assertEquals(s(R.string.xn_inputtext_size), toast());
		assertEquals(x, f.mEditTextContent.getText().toString());
		// Text made only of whitespace counts as empty: the send toasts and the log gets no "!".
		f.mEditTextContent.setText(" \n ");
		click(R.id.btn_send);
		assertEquals(s(R.string.xn_toast_errorinput), toast());
		assertFalse(log().contains("!"));
	}

	/** blocked-states: each state toasts and blocks while the network is valid; authority dialog; not ready. */
	@Test
	public void blockedStates() {
		FaceRelativeLayout f = open();
		f.mEditTextContent.setText("Hi");
		// Each flag is set and then cleared, so only one blocking state is active for each click.
		d._isRequestingKf = true;
		click(R.id.btn_send);
		assertEquals(s(R.string.xn_requestkf), toast());
		d._isRequestingKf = false;
		d._ui_offline = true;
		click(R.id.btn_face);
		assertEquals(s(R.string.xn_leave), toast());
		// While offline, the face click gives the leave toast; once isopen is 1, the plus click
		// gives the offline toast instead.
		d.isopen = 1;
		click(R.id.btn_plus);
		assertEquals(s(R.string.xn_offline), toast());
		d._ui_offline = false;
		d._isQueuing = true;
		click(R.id.btn_send);
		assertEquals(s(R.string.xn_queuing_toast), toast());
		// The blocked face click left the emoji panel hidden.
		assertEquals(GONE, v(R.id.ll_facechoose).getVisibility());
		assertEquals("?Hi|", log());
		// With the network invalid, queuing no longer blocks, so "Hi" is sent and the cleared box
		// is predicted.
		d._isNetInvalid = true;
		click(R.id.btn_send);
		assertEquals("?Hi|!Hi|?|", log());
		// While history is not ready, "Yo" is predicted but not sent, and the box keeps it.
		d._LocalOrHistoryMsgReady = false;
		f.mEditTextContent.setText("Yo");
		click(R.id.btn_send);
		assertEquals("Yo", f.mEditTextContent.getText().toString());
		// An authority of -1 opens the general dialog with a confirm button and no cancel button;
		// "Yo" is still never sent.
		d._XNSDKAuthority = -1;
		click(R.id.btn_send);
		Dialog g = ShadowDialog.getLatestDialog();
		assertEquals(s(R.string.xn_contact_provider), ((TextView) g.findViewById(R.id.tv_contents)).getText().toString());
		assertEquals(VISIBLE, g.findViewById(R.id.tv_toconfirm).getVisibility());
		assertEquals(GONE, g.findViewById(R.id.tv_tocancel).getVisibility());
		assertEquals("?Hi|!Hi|?|?Yo|", log());
	}

	/** emoji: the tapped emoji goes in as its image, on the first page and after a swipe; the delete key. */
	@Test
	public void emoji() {
		FaceRelativeLayout f = open();
		click(R.id.btn_face);
		assertEquals(VISIBLE, v(R.id.ll_facechoose).getVisibility());
		ChatEmojiBody e1 = (ChatEmojiBody) tap(0);
		((ViewPager) v(R.id.vp_contains)).setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		ChatEmojiBody e2 = (ChatEmojiBody) tap(3);
		assertNotEquals(e1.getCharacter(), e2.getCharacter());
		Editable t = f.mEditTextContent.getText();
		// Each tapped emoji goes in as its character followed by a space.
		assertEquals(e1.getCharacter() + " " + e2.getCharacter() + " ", t.toString());
		ImageSpan[] sp = t.getSpans(0, t.length(), ImageSpan.class);
		assertEquals(2, sp.length);
		assertEquals(e2.getId(), shadowOf(sp[1].getDrawable()).getCreatedFromResId());
		// Item 6 is the delete key: one tap removes e2 and its space as a whole, while after "xy"
		// a tap removes only "y".
		assertEquals(R.drawable.face_del_icon, ((ChatEmojiBody) tap(6)).getId());
		assertEquals(e1.getCharacter() + " ", t.toString());
		f.mEditTextContent.append("xy");
		tap(6);
		assertEquals(e1.getCharacter() + " x", t.toString());
		// Every emoji XNEmotion defines is on a page between the edges, and goes in when tapped.
		ViewPager p = (ViewPager) v(R.id.vp_contains);
		// Edge pages are skipped, and j stops before the last item so that the delete key is never
		// tapped.
		for (int i = 1; i < p.getAdapter().getCount() - 1; i++) {
			p.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int j = 0; j < page().getCount() - 1; j++) tap(j);
		}
		for (List<ChatEmojiBody> l : XNEmotion.getInstance().emojiLists)
			for (ChatEmojiBody e : l)
				assertTrue(e.getCharacter(), f.mEditTextContent.getText().toString().contains(e.getCharacter() + " "));
	}

	/** plus-panel: picture, camera and video open their screens once granted; evaluate; the integrator's item. */
	@Test
	public void plusPanel() {
		FunctionSettingsBody own = new FunctionSettingsBody();
		own.functionName = "Orders";
		own.plusFunctionType = EPlusFunctionType.SELFDEFINE;
		// The list is set before open() builds the panel; it is cleared right after, because the
		// singleton outlives this test.
		XNSDKUICore.getInstance().plusFunctionList = Arrays.asList(own);
		final String[] got = new String[1];
		XNSDKUICore.getInstance().onPlusFunctionClickListener = new XNSDKUICore.OnPlusFunctionClickListener() {
			public void onPlusFunctionClick(String functionName) {
				got[0] = functionName;
			}
		};
		open();
		XNSDKUICore.getInstance().plusFunctionList = null;
		shadowOf(app()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		click(R.id.btn_plus);
		assertEquals(VISIBLE, v(R.id.ll_facechoose).getVisibility());
		Class<?>[] c = {ShowAlbumActivity.class, ShowCameraActivity.class, RecordVideoActivity.class, ValuationActivity.class};
		// With the evaluate flag at 1, item 3 starts ValuationActivity.
		d._evaluateFlagNum = 1;
		// Items 0 to 3 must each start exactly the screen at the same index of c.
		for (int i = 0; i < 4; i++) {
			tap(i);
			assertEquals(c[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
		// Item 4 is the integrator's own item; tapping it hands its name to the listener.
		tap(4);
		assertEquals("Orders", got[0]);
	}

	/** Without permission each screen toasts; evaluate's toasts and relabelling; plus after an emoji swipe. */
	@Test
	public void plusPanelRules() {
		open();
		click(R.id.btn_face);
		((ViewPager) v(R.id.vp_contains)).setCurrentItem(2, false);
		// Showing plus after swiping the emoji pager checks that the plus panel's own items are
		// the ones tapped.
		click(R.id.btn_plus);
		// No permission is granted and the evaluate flag is unset, so each of the four items only
		// toasts.
		int[] t = {R.string.xn_toast_restoreauthority, R.string.xn_toast_storecamauthority, R.string.xn_toast_videoauthority, R.string.xn_noevaluat};
		for (int i = 0; i < 4; i++) {
			tap(i);
			assertEquals(s(t[i]), toast());
		}
		Intent n;
		// Drains every started intent; none may name a component, so no screen was opened.
		while ((n = shadowOf(app()).getNextStartedActivity()) != null) {
			assertNull(n.getComponent());
		}
		d._isNetInvalid = true;
		tap(3);
		assertEquals(s(R.string.xn_netinvalid_valuation), toast());
		d._isNetInvalid = false;
		// Refreshing with true relabels item 3 as already evaluated; the toast reset makes sure
		// that tapping it shows no new toast.
		a.faceRelativeLayout.refreshEvaluateFunction(true);
		ShadowToast.reset();
		assertEquals(s(R.string.xn_sdk_havevaluation), ((FunctionSettingsBody) tap(3)).functionName);
		assertNull(toast());
		a.faceRelativeLayout.refreshEvaluateFunction(false);
		assertEquals(s(R.string.xn_valuation), ((FunctionSettingsBody) page().getAdapter().getItem(3)).functionName);
	}

	/** draft: typed text (with its emoji image) and voice mode come back in a new input bar. */
	@Test
	public void draft() {
		d = startChat(new ChatParamsBody());
		Intent i = shadowOf(app()).getNextStartedActivity();
		// Each rebuild reuses the intent of the chat start, so the new input bar reads the same
		// session data.
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
		c.get().faceRelativeLayout.mEditTextContent.setText("Hi [smile]");
		// Pausing stores the bar's mode in d: 1 while text is typed, 2 after switching to voice.
		c.pause();
		assertEquals(1, d.btn_status);
		c = Robolectric.buildActivity(ChatActivity.class, i).setup();
		a = c.get();
		Editable t = a.faceRelativeLayout.mEditTextContent.getText();
		assertEquals("Hi [smile]", t.toString());
		// The "[smile]" token, which starts at index 3, comes back with an image span.
		assertEquals(3, t.getSpanStart(t.getSpans(0, 10, ImageSpan.class)[0]));
		assertEquals(VISIBLE, v(R.id.btn_send).getVisibility());
		click(R.id.btn_voice);
		c.pause();
		assertEquals(2, d.btn_status);
		a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		assertEquals(VISIBLE, v(R.id.btn_record).getVisibility());
		assertEquals(INVISIBLE, v(R.id.et_sendmessage).getVisibility());
	}

	/** robot: user type 1 with scenemode 1 shows only the robot button, which asks for the robot. */
	@Test
	public void robot() {
		d = startChat(new ChatParamsBody());
		// Both the core session's user type and the scene mode must be 1 for the bar to show only
		// the robot button.
		XNChatSDK.getInstance().findChatSessionBySettingid(d._settingid)._usertype = 1;
		d.scenemode = 1;
		a = openChatWindow();
		assertEquals(GONE, v(R.id.btn_face).getVisibility());
		assertEquals(GONE, v(R.id.btn_voice).getVisibility());
		click(R.id.rl_robot);
		TextMessageBody t = (TextMessageBody) XNChatSDK.getInstance().received.get(0);
		assertTrue(t.isrobert);
		assertEquals(s(R.string.xn_swifttorobot), t.textmsg);
		// The robot request is followed by a system message whose subtype must be 662.
		assertEquals(662, ((SystemMessageBody) XNChatSDK.getInstance().received.get(1)).msgsubtype);
	}

	/** general-dialog: texts, confirm and cancel call the listener and close; no cancel without listener or text. */
	@Test
	public void generalDialog() {
		open();
		final String[] got = new String[1];
		XNGeneralDialog.OnCustomDialogListener l = new XNGeneralDialog.OnCustomDialogListener() {
			public void back(String name) {
				got[0] = "back";
			}

			public void confirm(String name) {
				got[0] = "confirm";
			}
		};
		String[] b = {"confirm", "back"};
		int[] ids = {R.id.tv_toconfirm, R.id.tv_tocancel};
		// Pass 0 clicks confirm and pass 1 clicks cancel; each must call the matching listener
		// method and close the dialog.
		for (int i = 0; i < 2; i++) {
			XNGeneralDialog.getInstance(a, R.style.XNDialog, "Tip", "Yes", "No", l).show();
			Dialog g = ShadowDialog.getLatestDialog();
			assertEquals("Tip", ((TextView) g.findViewById(R.id.tv_contents)).getText().toString());
			assertEquals("Yes", ((TextView) g.findViewById(R.id.tv_toconfirm)).getText().toString());
			assertEquals("No", ((TextView) g.findViewById(R.id.tv_tocancel)).getText().toString());
			g.findViewById(ids[i]).performClick();
			assertEquals(b[i], got[0]);
			assertFalse(g.isShowing());
		}
		// A null cancel text hides the cancel button, and so does a null listener.
		XNGeneralDialog.getInstance(a, R.style.XNDialog, "Tip", "Yes", null, l).show();
		assertEquals(GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_tocancel).getVisibility());
		XNGeneralDialog.getInstance(a, R.style.XNDialog, "Tip", "Yes", "No", null).show();
		assertEquals(GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_tocancel).getVisibility());
	}
}
