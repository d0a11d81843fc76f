/*
 * DisplayImage first tries the local file through show. If that fails, it shows loadingRes and the
 * optional loadingView and downloads url into localPath on a new thread. Back on the main thread
 * it hides loadingView and runs show again, falling back to failRes. show sends message 100 to the
 * optional handler each time it sets a bitmap, so a caller can react once the picture is on
 * screen.
 */
package cn.xiaoneng.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.net.URL;

/**
 * Shows a picture from its local copy, downloading the copy first when it is missing.
 */
public class ImageShow {

	private static ImageShow instance;

	/**
	 * One shared instance is created on first use; the context argument plays no part in it.
	 */
	public static synchronized ImageShow getInstance(Context context) {
		if (instance == null) {
			instance = new ImageShow();
		}
		return instance;
	}

	/**
	 * @param loadingView optional view shown while downloading
	 * @param handler     optional; gets what = 100 once the picture shows
	 */
	public void DisplayImage(int type, final String localPath, final String url, final ImageView imageView,
			final View loadingView, int loadingRes, final int failRes, final Handler handler) {
		// A readable local copy wins, so no download and no loading image happen for pictures
		// already saved.
		if (show(localPath, imageView, handler)) {
			return;
		}
		imageView.setImageResource(loadingRes);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					// copyFile creates the parent folders, writes the stream to localPath and
					// closes both streams; a failure is only logged, and the retry below decides
					// what shows.
					BitmapUtil.copyFile(new File(localPath), new URL(url).openStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The result is posted to the main looper because views may only be touched on the
				// UI thread, and this runs after a failed download too.
				main.post(new Runnable() {
					@Override
					public void run() {
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						if (!show(localPath, imageView, handler)) {
							imageView.setImageResource(failRes);
						}
					}
				});
			}
		}.start();
	}

	private boolean show(String path, ImageView imageView, Handler handler) {
		// A null path, a missing file or a file that doesn't decode all give false, which sends
		// DisplayImage to the download or the failure image.
		Bitmap bitmap = path != null && new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
		if (bitmap == null) {
			return false;
		}
		imageView.setImageBitmap(bitmap);
		if (handler != null) {
			handler.sendEmptyMessage(100);
		}
		return true;
	}
}
