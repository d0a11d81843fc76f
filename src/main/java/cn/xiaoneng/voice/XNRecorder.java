/*
 * Drives push-to-talk voice recording from one button. The touch listener checks offline state and
 * permissions on press, starts an AudioRecorder and a monitor thread, and tracks how far the
 * finger slides upward. On release or cancel it posts a stop command. The monitor thread polls
 * elapsed time every 100 ms and posts message codes to a Handler, which updates the level or
 * countdown image, shows and dismisses the dialog, and forces a stop at MAX_TIME. On stop, the
 * recording is sent as a VoiceMessageBody only when the finger stayed within 100 pixels of where
 * it pressed (or _isCallComing is set) and the length and file checks pass.
 */
package cn.xiaoneng.voice;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.xiaoneng.coreapi.VoiceMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.uicore.XNSDKUIListener;
import cn.xiaoneng.uiutils.ToastUtils;
import cn.xiaoneng.uiview.FaceRelativeLayout;

import com.xiaoneng.xnchatui.R;

import java.io.File;

public class XNRecorder {

	/**
	 * Both limits are in seconds and are compared with getRecordingTimeLength: at 60 s the monitor
	 * thread forces a stop, and under 1 s nothing is sent.
	 */
	private static final int MAX_TIME = 60;
	private static final int MIN_TIME = 1;
	private static final int RECORD_NO = 0;
	public static final int RECORD_ING = 1; // 正在录音
	/**
	 * Shared with the monitor thread, whose loop keeps polling only while this equals RECORD_ING;
	 * the stop handler clears it, which ends that loop.
	 */
	public int recordState = RECORD_NO; // 录音状态

	Context _context;
	private Button _btnRecord;
	private Dialog voiceDialog; // 录音对话框
    private ToastUtils mToastUtils;
	// 文本布局
	private TextView dialog_img, dialog_img2, dialog_img3;
	private String voicePath = null; // 录音文件全路径
	private float _voiceLength = 0; // /录制的语音长度
	private Thread _recordMonitorThread; // 录音监控线程
	public long recodeStartTimeStamp = 0; // 录音开始录音时间
	/**
	 * Set to 1 when starting the recorder throws; while it is 1, up, cancel and move events leave
	 * yEnd unchanged.
	 */
	private int authorityCatch = 0;
    /**
     * yStart is taken on press and yEnd on move, up and cancel; an upward slide makes yStart -
     * yEnd positive, and more than 100 discards the recording. Example: press at y=500 and release
     * at y=380 gives 120, so nothing is sent.
     */
    private float yStart,yEnd;	// 记录语音手指滑动高度
    private boolean _cancelRecord = false; // 是否取消录音
    private boolean _isCallComing = false; // 是否有来电
    private AudioRecorder mRecorder;
    private String tooshort = null;
    private String releasetotalk = null;
    private String fingerslip_totalk = null;
    // 最后10秒倒计时图片
    private int[] countdownImages = {R.drawable.ll9,R.drawable.ll8,R.drawable.ll7,R.drawable.ll6,
            R.drawable.ll5,R.drawable.ll4,R.drawable.ll3,R.drawable.ll2,R.drawable.ll1,R.drawable.ll0};

 	/**
 	 * Takes the record button and toast helper from the layout and installs the touch listener; an
 	 * exception is printed and leaves the button without a listener.
 	 */
 	public XNRecorder(Context context, FaceRelativeLayout faceRelativeLayout) {
		try {
			_context = context;
            _btnRecord = faceRelativeLayout.btnRecord;
            mToastUtils = faceRelativeLayout.mToastUtils;
			initRecordFunction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initRecordFunction() {

		// Without a record button there is nothing to attach the listener to.
		if (_btnRecord == null) {
			return;
		}
		_btnRecord.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {

                    if(mToastUtils == null){
                        mToastUtils = new ToastUtils();
                    }
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
                        {   // 当前为离线状态,弹出框提示
                            // While the session is offline, a press only shows a toast and is
                            // consumed without recording.
                            if (XNSDKUICore.getInstance().getCurrentChatSessionData()._ui_offline) {
                                mToastUtils.showToast(v.getContext(), v.getResources().getString(R.string.xn_leave));
                                return true;
                            }

                            String permission[] = {
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };

                            int permissionflag = XNSDKUICore.getInstance().getPermissions((Activity) _context,200,permission);

                            // A flag of 1 is treated as permission missing: below API 23 a toast
                            // is shown; on newer versions the toast appears only when no rationale
                            // would be shown for RECORD_AUDIO, and the press is consumed either
                            // way.
                            if(permissionflag == 1){

                                if(Build.VERSION.SDK_INT < 23){
                                    mToastUtils.showToast(_context, _context.getResources().getString(R.string.xn_toast_authority));
                                    return true;
                                }

                                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) _context, permission[1]);
                                if(showRationale == false){
                                    //用户选择了禁止不再询问，指引用户手动打开
                                    mToastUtils.showToast(_context, _context.getResources().getString(R.string.xn_toast_authority));
                                }

                                return true;
                            }


							_cancelRecord = false;
							_isCallComing = false;
                            // Restarts the poll count the monitor thread uses to decide when to
                            // show the dialog.
                            zeroAmplitudeCount = 0;

                            XNSDKUIListener.getInstance()._OnToChatListener.onNotityStopVoice();

                            // A dialog still open from the previous recording, during its 350 ms
                            // tail, is closed before a new one is built.
                            if (voiceDialog != null && voiceDialog.isShowing()) {
                                voiceDialog.dismiss();
                                _btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
                                _btnRecord.setBackgroundResource(R.drawable.record1);
                            }

                            authorityCatch = 0;
							// A press while already recording starts nothing new.
							if (recordState != RECORD_ING) {
								try {
									// 录音
									setVoiceDialog();
									// The current time in milliseconds plus a suffix is passed to
									// AudioRecorder, so each press gives it a different value.
									String date = System.currentTimeMillis() + "as";
									mRecorder = new AudioRecorder(date,_context);
									recordState = RECORD_ING;
									_voiceLength = 0.0f;
									voicePath = mRecorder.start();

									// A null or blank path from start() is treated as a failed
									// recording: the state returns to RECORD_NO, the authority
									// toast is shown and the recorder is reset.
									if (voicePath != null && voicePath.trim().length() != 0) {
										// Kept in a field because the Handler and the monitor
										// thread both check the file's existence and size.
										file = new File(voicePath);
                                        file.setWritable(true);
										recordingMonitorThreadStart();
                                        yStart = event.getY();
									} else {
										_btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
										recordState = RECORD_NO;
										mToastUtils.showToast(_context, _context.getResources().getString(R.string.xn_toast_authority));
										resetRecorder();
									}
								} catch (Exception e) {
									// Makes later move, up and cancel events leave yEnd alone for
									// this gesture.
									authorityCatch = 1;
                                    	resetRecorder();
									mToastUtils.showToast(_context, _context.getResources().getString(R.string.xn_toast_authority));
                                    return true;
								}
							}
							break;
                        }
						case MotionEvent.ACTION_UP:
                        {
                            _cancelRecord = false;
                            if (authorityCatch == 0) {
                                yEnd = event.getY();
                            }
                            // The second argument is ignored by sendHandleCommand.
                            sendHandleCommand(RECORD_EVENT_STOP, 2);
                            _btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
                            _btnRecord.setBackgroundResource(R.drawable.record1);
                            break;
                        }
						case MotionEvent.ACTION_CANCEL:
                        {
                            if (authorityCatch == 0) {
                                yEnd = event.getY();
                            }
                            // Cancel stops exactly like release; whether the recording is sent
                            // still depends on the slide distance.
                            sendHandleCommand(RECORD_EVENT_STOP, 3);
                            _btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
                            _btnRecord.setBackgroundResource(R.drawable.record1);
                            break;
                        }
						case MotionEvent.ACTION_MOVE:
                        {
                            _cancelRecord = false;
                            if (authorityCatch == 0) {   // 有录音权限
                                yEnd = event.getY();

                                // 根据上划距离，显示取消提示
                                if (yStart - yEnd > 100) {
                               	    dialog_img.setVisibility(View.GONE);
                                    dialog_img2.setText(releasetotalk);
                                    dialog_img2.setVisibility(View.VISIBLE);
                                } else if (yStart - yEnd <= 100) {
                                    dialog_img2.setVisibility(View.GONE);
                                    dialog_img.setText(fingerslip_totalk);
                                    dialog_img.setVisibility(View.VISIBLE);
                                } else {
                                    break;
                                }
                            }

							break;
                        }
						default:
						{
						    // Other actions are ignored while recording; otherwise any leftover
						    // dialog and recorder are reset.
						    if (recordState == RECORD_ING){
								return true;
						    }

							_cancelRecord = false;
							resetRecorder();
							return true;
						}

					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}

    /**
     * Closes the dialog and restores the button, then stops mRecorder; exceptions are printed and
     * swallowed.
     */
    public void resetRecorder() {

        try {
            if (voiceDialog != null && voiceDialog.isShowing()) {
                voiceDialog.dismiss();
                _btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
                _btnRecord.setBackgroundResource(R.drawable.record1);
            }

            if (mRecorder != null) {
                mRecorder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	 /**
	  * Builds a new full-screen, untitled dialog that outside touches and Back cannot close, but
	  * does not show it; the monitor thread's RECORD_SHOW does that once the file has data.
	  */
	 private void setVoiceDialog() {
		try {
			 // 对话框布局
			 voiceDialog = new Dialog(_context,R.style.DialogStyle);
			 voiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			 voiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 voiceDialog.setContentView(R.layout.xn_dialog_myvioce);

			 dialog_img = (TextView) voiceDialog.findViewById(R.id.dialog_img);
			 dialog_img2 = (TextView) voiceDialog.findViewById(R.id.dialog_img2);
			 dialog_img3 = (TextView) voiceDialog.findViewById(R.id.dialog_img3);
            releasetotalk = _context.getResources().getString(R.string.xn_releasetotalk);
            fingerslip_totalk = _context.getResources().getString(R.string.xn_fingerslip_totalk);
			 voiceDialog.setCanceledOnTouchOutside(false);
			 voiceDialog.setCancelable(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showVoiceDialog() {
		try {
			// Skips show() when no dialog was built or it is already visible.
			if (voiceDialog == null || voiceDialog.isShowing()) {
				return;
			}
			voiceDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void setDialogImage() {
        try {
            // Maps amplitude to seven level images, sy7 quietest to sy1 loudest. Values of 10 or
            // less, or exactly on a boundary such as 1000 or 3200, leave the current image.
            // Example: 4000 selects sy5.
            double voiceValue = mRecorder.getAmplitude();
            dialog_img.setText(fingerslip_totalk);
            if (voiceValue > 10.0 && voiceValue < 1000) {
                dialog_img.setBackgroundResource(R.drawable.sy7);
            } else if (voiceValue > 1000 && voiceValue < 3200) {
                dialog_img.setBackgroundResource(R.drawable.sy6);
            } else if (voiceValue > 3200 && voiceValue < 5000) {
                dialog_img.setBackgroundResource(R.drawable.sy5);
            } else if (voiceValue > 5000 && voiceValue < 8000) {
                dialog_img.setBackgroundResource(R.drawable.sy4);
            } else if (voiceValue > 8000 && voiceValue < 14000) {
                dialog_img.setBackgroundResource(R.drawable.sy3);
            } else if (voiceValue > 14000 && voiceValue < 20000) {
                dialog_img.setBackgroundResource(R.drawable.sy2);
            } else if (voiceValue > 20000) {
                dialog_img.setBackgroundResource(R.drawable.sy1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	 private void recordingMonitorThreadStart() {
		try {
			// recordingMonitorThreadStop nulls this field, so each recording gets a new Thread,
			// since a Thread cannot be started twice.
			if (_recordMonitorThread == null) {
				_recordMonitorThread = new Thread(recordMonitor);
			}
			_recordMonitorThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 private void recordingMonitorThreadStop() {
		try {
			// A zero start time makes getRecordingTimeLength return -1.
			recodeStartTimeStamp = 0;
			_recordMonitorThread = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 // 录音更新UI事件
   	 private final int RECORD_EVENT_STOP = 0; // 停止事件
   	 private final int RECORD_EVENT_DOING = 1; // 录音中
   	 private final int RECORD_EVENT_DOWN = 2; // 最后10秒
   	 private final int RECORD_SHOW = 3;
   	 private final int RECORD_DISSMISS = 4;
   	 private final int RECORD_NO_RIGHT = 5;

	 // 获取录音时长
	 private float getRecordingTimeLength() {
		try {
			if (recodeStartTimeStamp <= 0)
				return -1;
			// Elapsed seconds as a float: 2350 ms since the timestamp gives 2.35.
			return (System.currentTimeMillis() - recodeStartTimeStamp) / 1000.f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

    private File file;

    int _lastimageindex = -1;
	 /**
	  * Built with no Looper argument, so messages run on the thread that constructs this
	  * XNRecorder; all widget changes happen here, while the monitor thread only posts codes.
	  */
	 Handler _recordingHandler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				switch (msg.what) {
				case RECORD_EVENT_DOING:
                    setDialogImage();
					break;
				case RECORD_EVENT_DOWN: {
                    // Maps the last ten seconds onto countdownImages: 50 s gives index 0, 55 s gives 5
                    // and 59 s gives 9. The clamp keeps the index inside 0..9 if the time is slightly
                    // off or is -1.
                    int curindex = 10 - (MAX_TIME - (int) getRecordingTimeLength());
                    if (curindex < 0) {
                        curindex = 0;
                    }
                    if (curindex > 9) {
                        curindex = 9;
                    }
                    if (_lastimageindex != curindex) {
                        _lastimageindex = curindex;
                        dialog_img.setText(fingerslip_totalk);
                        dialog_img.setBackgroundResource(countdownImages[_lastimageindex]);
                    }
					break;
				}
				case RECORD_EVENT_STOP:
				    // 录音结束
					if (recordState == RECORD_ING) {
                        // Clearing the state first ends the monitor loop and makes a second stop
                        // message, from release after a forced 60 s stop, skip the send.
                        recordState = RECORD_NO;
                        mRecorder.stopThread();
                        // The length returned by stop() is what checkAndSendVoice compares with
                        // MIN_TIME and rounds for the message.
                        _voiceLength = mRecorder.stop();
                        recordingMonitorThreadStop();

                        // Sends only when the finger ended no more than 100 pixels above where it
                        // pressed, or when _isCallComing is set.
                        if (yStart - yEnd <= 100 || _isCallComing) {
                            checkAndSendVoice();
                        }
					}

                    // A missing or empty file after stopping means nothing was captured, so the
                    // no-permission toast is shown even when the recording was discarded. Before
                    // the first recording there is no file to check.
                    if (file != null && (!file.exists() || file.length() == 0)) {
                        sendHandleCommand(RECORD_NO_RIGHT, 7);
                    }

					_btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
					_btnRecord.setBackgroundResource(R.drawable.record1);

					break;
                   	case RECORD_SHOW:
						_btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_loosestop));
						_btnRecord.setBackgroundResource(R.drawable.record2);
						showVoiceDialog();
						break;
                   	case RECORD_DISSMISS:
						if (voiceDialog.isShowing()) {
							voiceDialog.dismiss();
						}
						_btnRecord.setText(_context.getResources().getString(R.string.xn_sdk_presstalk));
						_btnRecord.setBackgroundResource(R.drawable.record1);
						break;
                        case RECORD_NO_RIGHT:
							// Pauses the handling thread for 200 ms before the toast.
							SystemClock.sleep(200);
							mToastUtils.showToast(_context, _context.getResources().getString(R.string.xn_toast_authority));
                        break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    // 检查是否发送语音
	private void checkAndSendVoice() {

		// Under one second, dialog_img3 replaces the level image and the dialog stays up until the
		// monitor thread's RECORD_DISSMISS 350 ms later.
		if (_voiceLength < MIN_TIME) {
			dialog_img.setVisibility(View.GONE);
			dialog_img3.setVisibility(View.VISIBLE);
			recordState = RECORD_NO;
			return;
		} else if (_voiceLength >= MIN_TIME) {

			// From here the dialog is closed at once, even if one of the checks below then stops
			// the send.
			if (voiceDialog.isShowing()) {
				voiceDialog.dismiss();
			}

			if (_cancelRecord) {
				return;
			}

			if (!file.exists()) { // 判断录音文件是否存在
				return;
			}

			// Files of 500 bytes or less are not sent.
			if (file.length() <= 500) {
				return;
			}

			VoiceMessageBody chatmessage = new VoiceMessageBody();
			chatmessage.voicelocal = voicePath;
			// Rounds to the nearest second and caps at MAX_TIME: 4.6 s gives 5 and 60.3 s gives
			// 60.
			int voicelength = (int) (_voiceLength + 0.5f);
			if (voicelength > MAX_TIME) {
				voicelength = MAX_TIME;
			}
			chatmessage.voicelength = voicelength;
			XNChatSDK.getInstance().sendVoiceMessage(chatmessage);
		}
	}

    /**
     * Counts monitor loop iterations since the press; the dialog is shown on the second one, about
     * 100 ms in, and only if the file already has data.
     */
    private int zeroAmplitudeCount = 0;
    private Runnable recordMonitor = new Runnable() {
        @Override
        public void run() {
            try {

                // The timestamp is set here on the monitor thread, so elapsed time counts from
                // when the thread begins.
                recodeStartTimeStamp = System.currentTimeMillis();
                while (recordState == RECORD_ING) {

                    float time = getRecordingTimeLength();
                    // Every 100 ms one code is posted: below 50 s the level image, from 50 to 60 s
                    // the countdown, and at 60 s or with the time reset to -1 a stop. Example:
                    // 52.3 s posts RECORD_EVENT_DOWN and shows countdown index 2.
                    if (time < 50.0f) {
                        sendHandleCommand(RECORD_EVENT_DOING, 4);
                    } else if (time >= 50.0f && time < MAX_TIME) {
                        sendHandleCommand(RECORD_EVENT_DOWN, 5);
                    } else if (time >= MAX_TIME || time < 0.0f) {
                        sendHandleCommand(RECORD_EVENT_STOP, 6);
                    }

                    zeroAmplitudeCount ++;

                    if (zeroAmplitudeCount == 2) {
                        if (file.exists() && file.length() != 0) {
                            sendHandleCommand(RECORD_SHOW, 8);                       //       	恢复显示
                        }
                    }

                    Thread.sleep(100);
                }

                // Keeps the dialog, and a "too short" message, visible for 350 ms after recording
                // ends before it is dismissed, unless a new recording has taken the dialog since.
                Thread.sleep(350); // 录音结束延迟350毫秒
                if (recordState != RECORD_ING) sendHandleCommand(RECORD_DISSMISS, 9);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	/**
	 * Returns false until the first press has built a dialog.
	 */
	public boolean isDialogShowing() {
		try {
			if (voiceDialog == null) {
				return false;
			}
			return voiceDialog.isShowing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Once destory has nulled the Handler, every command is dropped.
	 */
	private void sendHandleCommand(int what, int location)  {
		if(_recordingHandler == null)
			return;
		_recordingHandler.sendEmptyMessage(what);
	}
	/**
	 * Removes every pending message and nulls the Handler, so later sendHandleCommand calls from
	 * either thread are ignored.
	 */
	public void destory() {
		if(_recordingHandler == null)
			return;
		_recordingHandler.removeCallbacksAndMessages(null);
		_recordingHandler = null;
	}
}
