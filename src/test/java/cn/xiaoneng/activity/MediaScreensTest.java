/*
 * Tests start the album, camera, picture viewer, video player and recorder screens with intents
 * the way the app does, and the test plays the device's side. Shadows and helpers supply picked or
 * shot images, media-store rows, a camera that cannot open and video frames. Each test first calls
 * ChatTestSupport.initAndLogin. Results are read from the folders in the SDK config map (via dir),
 * from the messages collected by ChatTestSupport.received, and from the latest toast. Background
 * downloads are awaited by sleeping and idling the main looper, because their results are posted
 * back to it.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import cn.xiaoneng.ChatTestSupport;
import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.VideoMessageBody;
import cn.xiaoneng.image.ImageCompress;
import cn.xiaoneng.uiutils.XNUIUtils;
import cn.xiaoneng.video.RecordVideoActivity;
import cn.xiaoneng.video.XNVideoPlayer;

import com.xiaoneng.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The media screens started as the app starts them; the device's part played by shadows and the test. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

	/**
	 * The folder values end with '/', which is why callers strip it with replaceAll when they need
	 * the folder itself as a file path.
	 */
	static String dir(String key) {
		return XNUIUtils.getXNSDKconfigsFromSP().get(key);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// Sets the component on the caller's own Intent, so an Intent reused across calls keeps
		// its earlier extras. setup() runs the screen up to resumed.
		return Robolectric.buildActivity(c, i.setClass(ChatTestSupport.app(), c)).setup().get();
	}

	/** A noisy w x h PNG, so that it stays large when compressed. */
	static byte[] png(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Seeding with the width makes each size give the same bytes. OR-ing 0xff000000 makes
		// every pixel opaque, and random colours compress poorly, so the file stays large.
		Random r = new Random(w);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, r.nextInt() | 0xff000000);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/**
	 * Writes into the app's cache folder and returns the file's path.
	 */
	static String write(String name, byte[] b) throws Exception {
		File f = new File(ChatTestSupport.app().getCacheDir(), name);
		write(new FileOutputStream(f), b);
		return f.getPath();
	}

	/**
	 * Closes the stream after writing. It is also used to put a plain file where a folder is
	 * expected.
	 */
	static void write(OutputStream o, byte[] b) throws Exception {
		o.write(b);
		o.close();
	}

	/** Writes b into the file behind a media-store row (a new one when u is null); the row. */
	static Uri media(Uri u, byte[] b) throws Exception {
		ContentResolver r = ChatTestSupport.app().getContentResolver();
		// A new empty row; its DATA column is read back below as the file to write.
		if (u == null) u = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Cursor c = r.query(u, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		c.moveToFirst();
		File f = new File(c.getString(0));
		c.close();
		// Creates the parent folder so the write has somewhere to go. With b null, only the row
		// and folder exist and the file stays absent, which albumCancelAndUnreadablePick relies
		// on.
		f.getParentFile().mkdirs();
		if (b != null) write(new FileOutputStream(f), b);
		return u;
	}

	static BitmapFactory.Options bounds(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is decoded, so outWidth gives the stored width without loading pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o;
	}

	/** The one picture sent: a compressed 800x600 JPEG in the picture folder and its 100x75 thumbnail. */
	static void assertPictureSent() {
		PictureMessageBody p = ChatTestSupport.received(PictureMessageBody.class).get(0);
		// The path doubles as the failure message, so a wrong location is shown when the test
		// fails.
		assertTrue(p.picturelocal, p.picturelocal.startsWith(dir("xn_pic_dir")) && p.picturelocal.endsWith("as.jpg"));
		// Width 800 shows that compression kept the size of the 800x600 source.
		assertEquals(800, bounds(p.picturelocal).outWidth);
		assertTrue(p.picturethumblocal.startsWith(dir("xn_pic_thumb_dir")));
		assertEquals(100, bounds(p.picturethumblocal).outWidth);
	}

	/** Waits up to 5 s for a background download's result to reach the main thread, then asserts it. */
	static void await(BooleanSupplier done) throws Exception {
		// 500 rounds of 10 ms give about 5 s, and each round idles the main looper so posted
		// results can run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets a background download end and its result reach the main thread. */
	static void settle() throws Exception {
		// A fixed wait for cases where the expected outcome is that nothing appears, so there is
		// no condition to poll.
		Thread.sleep(500);
		idle(0);
	}

	static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Touches the centre of the view, with down time and event time both now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2, v.getHeight() / 2, 0));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void albumSendsThePickedImageCompressedWithThumbnail() throws Exception {
		ChatTestSupport.initAndLogin();
		ShowAlbumActivity a = start(ShowAlbumActivity.class, new Intent());
		ShadowActivity s = shadowOf(a);
		// The album screen asks for a pick as soon as it starts; the test answers with a
		// media-store uri.
		Intent pick = s.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media(null, png(800, 600))));
		assertPictureSent();
		assertTrue(a.isFinishing());
	}

	@Test
	public void albumCancelAndUnreadablePick() throws Exception {
		ChatTestSupport.initAndLogin();
		ShowAlbumActivity a = start(ShowAlbumActivity.class, new Intent());
		// A cancelled pick closes the screen with no toast.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		assertNull(toast());
		a = start(ShowAlbumActivity.class, new Intent());
		// The row's file was never written, so reading the pick fails and "Failed to send" is
		// shown.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(media(null, null)));
		assertEquals("Failed to send", toast());
		assertTrue(a.isFinishing());
		assertTrue(ChatTestSupport.received(PictureMessageBody.class).isEmpty());
	}

	static void cameraApp() {
		// Registers an activity for ACTION_IMAGE_CAPTURE so the camera screen finds a camera app.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "camera.app";
		ri.activityInfo.name = "camera.app.Shoot";
		shadowOf(ChatTestSupport.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
	}

	@Test
	public void cameraSendsTheShotFromTheUserFolder() throws Exception {
		ChatTestSupport.initAndLogin();
		cameraApp();
		ShowCameraActivity a = start(ShowCameraActivity.class, new Intent());
		Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
		byte[] shot = png(800, 600);
		// Acts as the camera app by writing the shot into the row named by EXTRA_OUTPUT before
		// returning RESULT_OK.
		media((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot);
		shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
		File[] copies = new File(dir("xn_pic_user_manage_dir")).listFiles();
		// The copy in the user folder has the shot's exact length, so it is stored as taken, while
		// the sent picture is the compressed one.
		assertEquals(shot.length, copies[0].length());
		assertPictureSent();
		assertTrue(a.isFinishing());
	}

	@Test
	public void cameraSendsTheShotWhenRecreatedMeanwhile() throws Exception {
		ChatTestSupport.initAndLogin();
		cameraApp();
		ActivityController<ShowCameraActivity> c = Robolectric.buildActivity(ShowCameraActivity.class, new Intent().setClass(ChatTestSupport.app(), ShowCameraActivity.class)).setup();
		Intent shoot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		media((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png(800, 600));
		// The screen is recreated with no result ever delivered, yet the shot is still found and
		// sent.
		c.recreate();
		assertPictureSent();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void cameraWithoutAppOrCancelled() throws Exception {
		ChatTestSupport.initAndLogin();
		ShowCameraActivity a = start(ShowCameraActivity.class, new Intent());
		// Without a camera app, the screen toasts and closes without starting anything.
		assertEquals("No camera app found", toast());
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		cameraApp();
		a = start(ShowCameraActivity.class, new Intent());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Photo cancelled", toast());
		assertTrue(a.isFinishing());
		assertTrue(ChatTestSupport.received(PictureMessageBody.class).isEmpty());
	}

	@Test
	public void pictureShowsZoomsSavesAndCloses() throws Exception {
		ChatTestSupport.initAndLogin();
		// With picturesource "unknown", the viewer shows the given local file.
		Intent i = new Intent().putExtra("picturesource", "unknown").putExtra("picturetype", "png")
				.putExtra("picturelocal", write("p.png", png(400, 300)));
		ShowPictureActivity a = start(ShowPictureActivity.class, i);
		// Lets the work posted to the main looper run before the drawable is read.
		idle(0);
		ImageView iv = a.findViewById(R.id.show_image_item);
		View bar = a.findViewById(R.id.ll_pic_bottom);
		assertEquals(400, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		// A press held for 1000 ms brings up the bottom bar with the save action.
		touch(iv, MotionEvent.ACTION_DOWN);
		idle(1000);
		touch(iv, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, bar.getVisibility());
		String folder = dir("xn_pic_user_manage_dir").replaceAll("/$", "");
		// A plain file at the user folder's path stops the folder from being created, so saving
		// fails without a toast.
		write(new FileOutputStream(folder), new byte[1]);
		a.findViewById(R.id.tv_stolocal).performClick();
		assertNull(toast());
		// With that file gone, the next save succeeds.
		new File(folder).delete();
		a.findViewById(R.id.tv_stolocal).performClick();
		assertEquals("Picture saved", toast());
		File[] saved = new File(dir("xn_pic_user_manage_dir")).listFiles();
		assertTrue(saved[0].getName().endsWith("user.png") && saved[0].length() > 0);
		// The first tap leaves the screen open and the second closes it; by then the bar is hidden
		// again.
		for (int n = 0; n < 2; n++) {
			touch(iv, MotionEvent.ACTION_DOWN);
			touch(iv, MotionEvent.ACTION_UP);
			idle(500);
			assertEquals(n == 1, a.isFinishing());
		}
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void pictureGifInWebViewAndDownloads() throws Exception {
		ChatTestSupport.initAndLogin();
		// Three bytes are enough, because a .gif path is routed to the web view.
		String gif = write("a.gif", new byte[] {'G', 'I', 'F'});
		ShowPictureActivity a = start(ShowPictureActivity.class, new Intent().putExtra("picturesource", "unknown").putExtra("picturelocal", gif));
		WebView wv = a.findViewById(R.id.wv_biggif);
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.show_image_item).getVisibility());
		// The gif is loaded as data, with the file url as the base.
		assertEquals("file://" + gif, shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
		String local = new File(ChatTestSupport.app().getCacheDir(), "dl.png").getPath();
		Intent i = new Intent().putExtra("picturetype", "png").putExtra("picturelocal", local);
		// The same Intent i is reused, and the second putExtra of picturesource replaces this one.
		// picturelocal is where a download is stored.
		ImageView iv = start(ShowPictureActivity.class, i.putExtra("picturesource", "file://" + write("src.png", png(400, 300)))).findViewById(R.id.show_image_item);
		await(() -> ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 400);
		// Deleted so the later check shows that the failed download wrote nothing.
		new File(local).delete();
		ImageView failed = start(ShowPictureActivity.class, i.putExtra("picturesource", "file:///missing.png")).findViewById(R.id.show_image_item);
		settle();
		// A missing source leaves the pic_icon placeholder in place.
		assertEquals(R.drawable.pic_icon, shadowOf(failed.getDrawable()).getCreatedFromResId());
		assertFalse(new File(local).exists());
	}

	@Test
	public void compressShrinksOnlyLargeNonGifFiles() throws Exception {
		ChatTestSupport.initAndLogin();
		// A 300x300 noise PNG is large enough to be compressed; 40x40 is returned unchanged, and
		// so is a .gif path even with the same large bytes.
		byte[] big = png(300, 300);
		String p = write("big.png", big);
		String c = ImageCompress.compressImageFile(p);
		assertTrue(c, c.startsWith(dir("xn_pic_dir")) && c.endsWith("as.jpg"));
		assertTrue(new File(c).length() < big.length);
		assertEquals(300, bounds(c).outWidth);
		String small = write("small.png", png(40, 40));
		assertEquals(small, ImageCompress.compressImageFile(small));
		String gif = write("big.gif", big);
		assertEquals(gif, ImageCompress.compressImageFile(gif));
		// The output and its folder are removed and a plain file is put in the folder's place, so
		// compression cannot write and returns the original path.
		new File(c).delete();
		new File(dir("xn_pic_dir")).delete();
		write(new FileOutputStream(dir("xn_pic_dir").replaceAll("/$", "")), new byte[1]);
		assertEquals(p, ImageCompress.compressImageFile(p));
	}

	@Test
	public void videoPlayerPlaysLocalFileLoopingAndClosesOnTap() throws Exception {
		ChatTestSupport.initAndLogin();
		String local = write("v.mp4", new byte[100]);
		// The local file exists, so it is played instead of the url, which points nowhere.
		XNVideoPlayer a = start(XNVideoPlayer.class, new Intent().putExtra("localpath", local).putExtra("videourl", "file:///missing.mp4"));
		VideoView vv = a.findViewById(R.id.videoplayer);
		assertEquals(local, shadowOf(vv).getVideoPath());
		assertTrue(vv.isPlaying());
		MediaPlayer mp = new MediaPlayer();
		// The prepared listener is called by hand with a fresh MediaPlayer to check that it turns
		// looping on.
		shadowOf(vv).getOnPreparedListener().onPrepared(mp);
		assertTrue(mp.isLooping());
		// A tap on the layout stops playback and closes the screen.
		a.findViewById(R.id.videoplay_layout).performClick();
		assertTrue(a.isFinishing());
		assertFalse(vv.isPlaying());
	}

	@Test
	public void videoPlayerDownloadsIntoLocalPathOrPlaysNothing() throws Exception {
		ChatTestSupport.initAndLogin();
		String local = new File(ChatTestSupport.app().getCacheDir(), "dl.mp4").getPath();
		Intent i = new Intent().putExtra("localpath", local);
		// There is no local file, so the player downloads the url's 5000 bytes into localpath and
		// plays from there.
		VideoView vv = start(XNVideoPlayer.class, i.putExtra("videourl", "file://" + write("src.mp4", new byte[5000]))).findViewById(R.id.videoplayer);
		await(vv::isPlaying);
		assertEquals(local, shadowOf(vv).getVideoPath());
		assertEquals(5000, new File(local).length());
		new File(local).delete();
		// A missing url leaves no video path and creates no file.
		VideoView none = start(XNVideoPlayer.class, i.putExtra("videourl", "file:///missing.mp4")).findViewById(R.id.videoplayer);
		settle();
		assertNull(shadowOf(none).getVideoPath());
		assertFalse(new File(local).exists());
	}

	/** Opens the recorder and makes its surface available. */
	static RecordVideoActivity recorder() {
		RecordVideoActivity a = start(RecordVideoActivity.class, new Intent());
		TextureView tv = a.findViewById(R.id.mTextureView);
		SurfaceTexture st = new SurfaceTexture(0);
		tv.setSurfaceTexture(st);
		// The listener is called directly with a 480x640 size, as happens once a real surface
		// exists.
		tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 480, 640);
		return a;
	}

	/** Holds shoot for ms while the recorder's file gets size bytes; the clip's file. */
	static File record(RecordVideoActivity a, long ms, int size, boolean release) throws Exception {
		// Lets work posted after the surface appeared run before shoot is pressed.
		idle(1000);
		View b = a.findViewById(R.id.btn_shoot);
		touch(b, MotionEvent.ACTION_DOWN);
		// The first zero-length .mp4 in the audio folder is the file the recorder opened on the
		// press; size bytes are written into it as the recording.
		File[] f = new File(dir("xn_audio_dir")).listFiles((d, n) -> n.endsWith(".mp4") && new File(d, n).length() == 0);
		write(new FileOutputStream(f[0]), new byte[size]);
		idle(ms);
		// With release false the button stays held, so only the recorder itself can stop.
		if (release) touch(b, MotionEvent.ACTION_UP);
		return f[0];
	}

	@Test
	public void recorderSendsAGoodClipAndCloses() throws Exception {
		ChatTestSupport.initAndLogin();
		RecordVideoActivity a = recorder();
		// A 2100 ms hold with 10000 bytes is kept, and the send button appears.
		File clip = record(a, 2100, 10000, true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_send).getVisibility());
		byte[] f = png(64, 48);
		// Registers a frame at time 1 for the clip's path, so a first image can be taken from it.
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, BitmapFactory.decodeByteArray(f, 0, f.length));
		a.findViewById(R.id.btn_send).performClick();
		VideoMessageBody v = ChatTestSupport.received(VideoMessageBody.class).get(0);
		assertEquals(clip.getPath(), v.videolocal);
		// The first frame is saved in the picture folder at the frame's 64-pixel width.
		assertTrue(v.firstImg.startsWith(dir("xn_pic_dir")));
		assertEquals(64, bounds(v.firstImg).outWidth);
		// The clip file is kept after sending.
		assertTrue(clip.exists());
		assertTrue(a.isFinishing());
	}

	/** The device's camera, held by another app: it can't be opened. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void recorderWithoutCameraStaysReadyToLeave() throws Exception {
		ChatTestSupport.initAndLogin();
		RecordVideoActivity a = recorder();
		idle(1000);
		View shoot = a.findViewById(R.id.btn_shoot);
		touch(shoot, MotionEvent.ACTION_DOWN);
		touch(shoot, MotionEvent.ACTION_UP);
		// With no camera, press and release record nothing: exit and shoot stay visible and the
		// audio folder gets no file.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_exit).getVisibility());
		assertEquals(View.VISIBLE, shoot.getVisibility());
		assertEquals(0, new File(dir("xn_audio_dir")).listFiles().length);
	}

	@Test
	public void recorderDiscardsShortOrSmallClipsRedoesAndStopsAt7s() throws Exception {
		ChatTestSupport.initAndLogin();
		RecordVideoActivity a = recorder();
		View shoot = a.findViewById(R.id.btn_shoot);
		// A 1900 ms hold is discarded with the short-clip toast and its file is deleted.
		File clip = record(a, 1900, 20000, true);
		assertEquals("Recordings shorter than 1.5 s are not kept", toast());
		assertFalse(clip.exists());
		assertEquals(View.VISIBLE, shoot.getVisibility());
		// 2100 ms passes the time check, but 9999 bytes, one under the 10000 kept earlier, is
		// discarded too.
		clip = record(a, 2100, 9999, true);
		assertFalse(clip.exists());
		assertEquals(View.VISIBLE, shoot.getVisibility());
		// After 7400 ms still held, retake is not yet shown; 200 ms later it is, so the recorder
		// stopped by itself while the button was still down.
		clip = record(a, 7400, 10000, false);
		assertEquals(View.GONE, a.findViewById(R.id.btn_re).getVisibility());
		idle(200);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_re).getVisibility());
		// Retake deletes the clip and brings back shoot; nothing was sent in this test.
		a.findViewById(R.id.btn_re).performClick();
		assertFalse(clip.exists());
		assertEquals(View.VISIBLE, shoot.getVisibility());
		assertTrue(ChatTestSupport.received(VideoMessageBody.class).isEmpty());
	}
}
