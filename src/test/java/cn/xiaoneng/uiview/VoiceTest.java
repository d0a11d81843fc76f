package cn.xiaoneng.uiview;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.activity.ChatActivity;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uiutils.XNUIUtils;

import com.xiaoneng.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

import static android.Manifest.permission.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static cn.xiaoneng.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The record button: hold, release, slide up; the microphone is played by a recorder shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Mic.class)
public class VoiceTest {

	/** The microphone: once recording starts, 600 bytes land in the output file. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		static String path;

		@Implementation
		protected void start() {
			super.start();
			path = getOutputPath();
			try (FileOutputStream o = new FileOutputStream(path)) {
				o.write(new byte[600]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private ChatSessionData d;
	private ChatActivity a;

	private View open(boolean grant) {
		d = startChat(new ChatParamsBody());
		if (grant) {
			shadowOf(app()).grantPermissions(READ_PHONE_STATE, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
		}
		a = openChatWindow();
		return a.findViewById(R.id.btn_record);
	}

	/** Touches b with action at height y after holding ms of real time, then runs the main looper. */
	private void touch(View b, int ms, int action, float y) throws Exception {
		Thread.sleep(ms);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** voice: the button swaps in the record button; 1.1 s held sends the file with length 1. */
	@Test
	public void recordsAndSends() throws Exception {
		View b = open(true);
		a.findViewById(R.id.btn_voice).performClick();
		assertEquals(VISIBLE, b.getVisibility());
		assertEquals(GONE, a.findViewById(R.id.et_sendmessage).getVisibility());
		touch(b, 0, MotionEvent.ACTION_DOWN, 300);
		touch(b, 1100, MotionEvent.ACTION_MOVE, 300);
		assertTrue(dialog().isShowing());
		touch(b, 0, MotionEvent.ACTION_UP, 300);
		VoiceMessageBody v = received(VoiceMessageBody.class).get(0);
		assertEquals(Mic.path, v.voicelocal);
		assertTrue(v.voicelocal.startsWith(XNUIUtils.getXNSDKconfigsFromSP().get("xn_audio_dir")));
		assertEquals(1, v.voicelength);
	}

	/** Under 1 s shows the too-short view; sliding up over 100 px shows the cancel hint and discards. */
	@Test
	public void tooShortOrSlidUpSendsNothing() throws Exception {
		View b = open(true);
		touch(b, 0, MotionEvent.ACTION_DOWN, 300);
		touch(b, 300, MotionEvent.ACTION_UP, 300);
		assertEquals(VISIBLE, dialog().findViewById(R.id.dialog_img3).getVisibility());
		touch(b, 500, MotionEvent.ACTION_DOWN, 300);
		touch(b, 1100, MotionEvent.ACTION_MOVE, 150);
		TextView hint = (TextView) dialog().findViewById(R.id.dialog_img2);
		assertEquals(VISIBLE, hint.getVisibility());
		assertEquals(a.getString(R.string.xn_releasetotalk), hint.getText().toString());
		touch(b, 0, MotionEvent.ACTION_UP, 150);
		assertTrue(received(VoiceMessageBody.class).isEmpty());
	}

	/** Offline shows the leave toast first; without permission they are requested and nothing records. */
	@Test
	public void offlineOrNoPermission() throws Exception {
		View b = open(false);
		d._ui_offline = true;
		touch(b, 0, MotionEvent.ACTION_DOWN, 300);
		assertEquals(a.getString(R.string.xn_leave), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getLastRequestedPermission());
		d._ui_offline = false;
		touch(b, 0, MotionEvent.ACTION_DOWN, 300);
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(RECORD_AUDIO));
		assertEquals(a.getString(R.string.xn_toast_authority), ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
	}
}
