/*
 * Records microphone audio as AMR narrowband into a file under the configured audio directory. The
 * constructor fixes the output path. start() checks storage and the parent directory, then runs
 * mRun on a new thread, which configures and starts the shared MediaRecorder and stores the start
 * time. stop() halts recording, returns the elapsed seconds, and schedules reset and release of
 * the recorder two seconds later. Once the recorder is released, stop and getAmplitude return 0.
 */
package cn.xiaoneng.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import cn.xiaoneng.uiutils.XNUIUtils;

import java.io.File;

public class AudioRecorder {
	private final static int SAMPLE_RATE_IN_HZ = 8000;
	private MediaRecorder recorder = new MediaRecorder();
	private String filepath;
	public boolean isReadyToRecoder = false;
	private long _startTimeStamp = 0;
	private Context _context; 

	public AudioRecorder(String filepath, Context context) {
		this.filepath = sanitizePath(filepath);
		_context = context;
	}

	public String sanitizePath(String path) {
		// A name without a dot gets ".amr" appended, so "voice1" becomes "voice1.amr". The
		// configured directory is prefixed with no separator added.
		if (!path.contains(".")) {
			path += ".amr";
		}
		
		return XNUIUtils.getXNSDKconfigsFromSP().get("xn_audio_dir") + path;
	}

	private Thread mThread = null;

	public String start() {
		try {
		    mThread = null;
			String state = Environment.getExternalStorageState();
			XNUIUtils.stopBackMusic(_context);
			// Returns null without recording when external storage is not mounted or the directory
			// cannot be created. Background music is stopped before this check either way.
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return null;
			}

			File directory = new File(filepath).getParentFile();
			if (!directory.exists() && !directory.mkdirs()) {
				return null;
			}
			// The path is returned before recording actually begins. isReadyToRecoder turns true
			// only after recorder.start succeeds, so callers can poll it.
			mThread = new Thread(mRun);
			mThread.start();
			return filepath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void stopThread(){
	    mThread.interrupt();
        try{
            mThread.join(); 
            mThread = null;
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
	public Runnable mRun = new Runnable() {
		@Override
		public void run() {

			try {
				// MediaRecorder needs this order: source, output format, encoder, then output
				// file, before prepare and start.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
				recorder.setOutputFile(filepath);

				recorder.prepare();
				_startTimeStamp = System.currentTimeMillis();
				recorder.start();
				isReadyToRecoder = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public float stop() {
		try {
			if (recorder == null)
				return 0;
			recorder.stop();
			// For example, a start at 10,000 ms and a stop at 13,500 ms gives 3.5 seconds.
			float returnDuration = ((float) (System.currentTimeMillis() - _startTimeStamp)) / 1000;
			// Handler() binds to the calling thread's Looper, so stop must be called on a thread
			// that has one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() { 
				@Override
				public void run() {
					try { 
						recorder.reset();
						recorder.release();
						recorder = null; 
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}, 2000);

			// Returns 0 only when the duration is negative and no start time was ever recorded;
			// otherwise it returns the computed seconds.
			if (returnDuration < 0 && _startTimeStamp <= 0L) {
				return 0;
			} else {
				return returnDuration;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public double getAmplitude() {
		try {
			if (recorder == null)
				return 0;
			// getMaxAmplitude reports the peak since the previous call, so repeated polling gives
			// a level for each interval.
			return recorder.getMaxAmplitude();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
