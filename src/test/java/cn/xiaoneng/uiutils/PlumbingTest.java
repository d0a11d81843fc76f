/*
 * Tests the SDK's supporting pieces one at a time: the config map and its folders, core
 * re-initialisation after a lost login, the push receiver, function callbacks, robot text spacing,
 * the time and audio helpers, view inflation, album uris and the video player's first-frame
 * helper. Several tests swap singletons through reflection (XNChatSDK.instance,
 * XNUIUtils.audioManager) so the code meets a missing core or a fresh audio manager.
 */
package cn.xiaoneng.uiutils;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import cn.xiaoneng.ChatTestSupport;
import cn.xiaoneng.activity.ChatActivity;
import cn.xiaoneng.activity.ShowAlbumActivity;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uiapi.FunctionSettingsBody;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNCallBack;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.uiview.ExpandView;
import cn.xiaoneng.uiview.RobotTextView;
import cn.xiaoneng.uiview.XCustomMsg;
import cn.xiaoneng.video.XNVideoPlayer;
import cn.xiaoneng.xpush.XPush;

import com.xiaoneng.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SDK plumbing: configs, rebuild, push receiver, callbacks, robot text, helpers, album and video helpers. */
@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {

	private final Application app = ChatTestSupport.app();

	@Test
	public void configStoresValuesDefaultsAndAbsoluteFolders() {
		ChatTestSupport.initAndLogin();
		Map<String, String> m = XNUIUtils.getXNSDKconfigsFromSP();
		// Every folder sits under the app's external documents folder and ends with '/'.
		String d = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
		assertEquals("http://downtest.imvendor.example/t2d/func/getflashserver.php", m.get("xn_flashserver_url_test"));
		assertEquals("http://downt.imvendor.example/t2d/func/getflashserver.php", m.get("xn_flashserver_url_online"));
		assertEquals("http://downt.rd.imvendor.example/t2d/func/getflashserver.php", m.get("xn_flashserver_url_rd"));
		assertEquals("XNSDKStore1.0", m.get("xn_spname"));
		assertEquals("24", m.get("xn_trailsessionrefreshtime"));
		assertEquals(d + "/xnlocalstorage/picture/", m.get("xn_pic_dir"));
		assertEquals(d + "/xnlocalstorage/picture/thumb/", m.get("xn_pic_thumb_dir"));
		assertEquals(d + "/recordaudio/", m.get("xn_audio_dir"));
		assertEquals(d + "/xnlocalstorage/file/", m.get("xn_file_dir"));
		assertEquals(d + "/xnuserstorage/", m.get("xn_pic_user_manage_dir"));
	}

	/** The app's context; the core's init through it drops the login, as a restarted core would. */
	private Context restarted() {
		// Each call to getApplicationContext first replaces the login with user "x".
		return new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				XNChatSDK.getInstance().login("x", "", 0);
				return app;
			}
		};
	}

	private String suid() {
		// Reads suid from the basicinfo entry of the map the core reports for re-init.
		return (String) XNChatSDK.getInstance().isNeedToReInit(app).get("basicinfo").get("suid");
	}

	@Test
	public void reinitRestoresLoginSessionsAndChatWindow() {
		ChatSessionData data = ChatTestSupport.startChat(new ChatParamsBody());
		shadowOf(app).clearNextStartedActivities();
		// Cleared so the assertion shows that re-init fills it back in as "Service".
		data._settingname = null;
		// The login was replaced by "x" during init, yet suid is user42 afterwards, so re-init
		// restores the earlier login. With false, no chat window is opened.
		assertTrue(XNUIUtils.checkNeedReInit(restarted(), false, null, null, 0));
		assertEquals("user42", suid());
		assertEquals("Service", data._settingname);
		assertNull(shadowOf(app).getNextStartedActivity());
		// With true and the session's setting id, the chat window is started again.
		assertTrue(XNUIUtils.checkNeedReInit(app, true, data._settingid, null, 0));
		assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reinitFailsBeforeInitKeepsGuestAndEndsChatsForMissingSetting() throws Exception {
		ChatTestSupport.startChat(new ChatParamsBody());
		// Removes the core singleton; with no core, checkNeedReInit returns false.
		Field f = XNChatSDK.class.getDeclaredField("instance");
		f.setAccessible(true);
		Object core = f.get(null);
		f.set(null, null);
		assertFalse(XNUIUtils.checkNeedReInit(app, false, null, null, 0));
		// After a fresh init with no login, re-init keeps "x" as suid.
		XNSDKUICore.getInstance().initSDK(app, "site_1000", "app_key", 0, 1);
		assertTrue(XNUIUtils.checkNeedReInit(restarted(), false, null, null, 0));
		assertEquals("x", suid());
		// Puts the original core back; for an unknown setting id, re-init leaves its map with one
		// entry and opens no window.
		f.set(null, core);
		shadowOf(app).clearNextStartedActivities();
		assertTrue(XNUIUtils.checkNeedReInit(app, true, "no_such_setting", null, 0));
		assertEquals(1, XNChatSDK.getInstance().isNeedToReInit(app).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private void push(String action) {
		app.sendBroadcast(new Intent().setClass(app, XPushReceiver.class).putExtra("XPushAction", action));
		// Idling the main looper delivers the broadcast before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushReceiverFollowsAction() {
		// "stop" stops push, while no action or an unknown action starts it; "onClickXNIM" stops
		// it and keeps its intent as lastNotifyIntent.
		push("stop");
		assertFalse(XPush.running);
		push(null);
		assertTrue(XPush.running);
		push("stop");
		push("onClickXNIM");
		assertFalse(XPush.running);
		assertEquals("onClickXNIM", XPush.lastNotifyIntent.getStringExtra("XPushAction"));
		push("other");
		assertTrue(XPush.running);
	}

	@Test
	public void functionCallbackGetsContextAndKey() {
		List<Object> got = new ArrayList<Object>();
		List<FunctionSettingsBody> list = new ArrayList<FunctionSettingsBody>();
		XNCallBack cb = XNCallBack.getInstance();
		// The callback records the context and key it receives.
		cb.setXNFunctions(list, (c, key) -> got.addAll(Arrays.asList(c, key)));
		cb.xiaonengCallBack(app, 3);
		assertSame(list, cb.functionList);
		assertEquals(Arrays.asList(app, 3), got);
		// Clearing both and calling again must not throw; nothing else is asserted.
		cb.setXNFunctions(null, null);
		cb.xiaonengCallBack(app, 4);
	}

	@Test
	public void robotTextSpacesBracketLinesOnly() {
		RobotTextView v = new RobotTextView(app);
		// Spannable text gets a blank line around each line that is wholly in brackets. A plain
		// String and spannable text with unclosed brackets come back unchanged.
		v.setText(new SpannableStringBuilder("Pick:\n[a]\n[b]\nok"));
		assertEquals("Pick:\n\n[a]\n\n[b]\n\nok", v.getText().toString());
		for (CharSequence s : new CharSequence[] {"Pick:\n[a]", new SpannableStringBuilder("a\n[b"), new SpannableStringBuilder("a\nb]")}) {
			v.setText(s);
			assertEquals(s.toString(), v.getText().toString());
		}
	}

	@Test
	public void utilsTimeMusicAndCircle() throws Exception {
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, so month 2 prints as 03; the format is month-day hour:minute
		// with no seconds.
		c.set(2021, 2, 4, 5, 6, 7);
		assertEquals("03-04 05:06", XNUIUtils.getTimeFromStr("" + c.getTimeInMillis()));
		// null is treated as the current time.
		assertEquals(XNUIUtils.getTimeFromStr("" + System.currentTimeMillis()), XNUIUtils.getTimeFromStr(null));
		long t = Long.parseLong(XNUIUtils.getTime()), n = System.currentTimeMillis() - t;
		// getTime is now in ms rounded down to a whole second, so it lags the clock by under 1100
		// ms.
		assertTrue(t % 1000 == 0 && n >= 0 && n < 1100);

		Field f = XNUIUtils.class.getDeclaredField("audioManager");
		f.setAccessible(true);
		// Clears the cached audio manager so stopBackMusic looks up the shadowed one.
		f.set(null, null);
		ShadowAudioManager am = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		// With no music playing, nothing is requested; with music active, transient focus is
		// requested and a "pause" command is broadcast.
		XNUIUtils.stopBackMusic(app);
		assertNull(am.getLastAudioFocusRequest());
		am.setIsMusicActive(true);
		XNUIUtils.stopBackMusic(app);
		am.setIsMusicActive(false);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, am.getLastAudioFocusRequest().durationHint);
		Intent b = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.music.musicservicecommand", b.getAction());
		assertEquals("pause", b.getStringExtra("command"));

		XNUIUtils.setCircle(app, true);
		assertTrue(XNUIUtils.isCircle(app));
		XNUIUtils.setCircle(app, false);
		assertFalse(XNUIUtils.isCircle(app));
	}

	@Test
	public void customViewsInflateTheLayout() {
		// mInflate returns the inflated root, so the layout's views can be found in it.
		assertNotNull(new ExpandView(app).mInflate(R.layout.xn_normal_dialog).findViewById(R.id.tv_tocancel));
		assertNotNull(new XCustomMsg(app).mInflate(R.layout.xn_normal_dialog).findViewById(R.id.tv_tocancel));
	}

	@Test
	public void photoFilesGiveAContentUriPerImage() {
		List<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < 2; i++) {
			uris.add(app.getContentResolver().insert(EXTERNAL_CONTENT_URI, new ContentValues()));
		}
		// Compared as sets, so order does not matter: one uri for each inserted row.
		assertEquals(new HashSet<Uri>(uris), new HashSet<Uri>(ShowAlbumActivity.loadPhotoFiles(app)));
	}

	@Test
	public void firstFrameIsReadThenFileDeleted() throws Exception {
		File f = new File(app.getFilesDir(), "v.mp4");
		Files.write(f.toPath(), new byte[] {1});
		Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, frame);
		XNVideoPlayer p = Robolectric.buildActivity(XNVideoPlayer.class, new Intent(app, XNVideoPlayer.class).putExtra("videourl", f.getPath())).setup().get();
		// getFirstImg returns the registered frame and deletes the file. Afterwards, whether the
		// file is missing or recreated empty, it returns null.
		assertTrue(frame.sameAs(p.getFirstImg()));
		assertFalse(f.exists());
		assertNull(p.getFirstImg());
		f.createNewFile();
		assertNull(p.getFirstImg());
	}
}
