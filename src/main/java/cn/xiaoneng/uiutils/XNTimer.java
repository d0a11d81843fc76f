package cn.xiaoneng.uiutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * A per-instance click limiter and a repeating main-thread timer.
 */
public class XNTimer {

	private Handler handler = new Handler(Looper.getMainLooper());
	private long lastTime = -1;

	/**
	 * True at most once per ms on this timer; inside the window false, with tip as a toast when
	 * it is not empty.
	 */
	public boolean doOnceTime(Context context, long ms, String tip) {
		long now = SystemClock.elapsedRealtime();
		if (lastTime >= 0 && now - lastTime < ms) {
			if (!TextUtils.isEmpty(tip)) {
				new ToastUtils().showToast(context, tip);
			}
			return false;
		}
		lastTime = now;
		return true;
	}

	/**
	 * Calls OnIntervalTimeEnd(n) on the main thread for n = 1..times, the n-th call at
	 * delayMs + n * intervalMs. The next call is posted before the listener runs, so a cancel()
	 * inside the listener stops it.
	 */
	public void intervalTimeEndSchedule(final int intervalMs, int delayMs, final int times, final OnIntervalTimeEndListener listener) {
		if (times < 1) {
			return;
		}
		handler.postDelayed(new Runnable() {
			int n = 0;

			public void run() {
				if (++n < times) {
					handler.postDelayed(this, intervalMs);
				}
				listener.OnIntervalTimeEnd(n);
			}
		}, delayMs + intervalMs);
	}

	public void cancel() {
		handler.removeCallbacksAndMessages(null);
	}

	public interface OnIntervalTimeEndListener {
		void OnIntervalTimeEnd(int implementNumber);
	}
}
