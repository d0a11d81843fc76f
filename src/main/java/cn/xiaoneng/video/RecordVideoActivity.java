/*
 * Runs a full-screen capture screen that records a short video on a TextureView, or asks the
 * camera for a photo when the isSupportRecord extra is false. After recording, it replays the clip
 * in a loop and sends it as a chat video message. Pressing the shoot button starts recording
 * through CameraManager, and releasing it stops recording. XNTimer ticks drive the progress bar
 * and seconds counter during both recording and playback. The integer videoType, set through
 * setButtonState, is the state that the touch, send and back handlers read: 1 is ready, 2 is
 * recording, and 3 and 4 are recorded. The camera and MediaPlayerManager take turns on the same
 * TextureView surface, so each path closes one before using the other.
 */
package cn.xiaoneng.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.coreapi.VideoMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.image.BitmapUtil;
import cn.xiaoneng.uiutils.XNTimer;
import cn.xiaoneng.uiutils.XNUIUtils;

import com.xiaoneng.xnchatui.R;

import java.io.File;

/**
 * 相机
 */
public class RecordVideoActivity extends Activity implements View.OnTouchListener, Camera.PictureCallback, MediaPlayer.OnCompletionListener,OnMediaplayerPrepared {
    /**
     * Result code set just before leaving after a video has been sent.
     */
    private final int RES_CODE = 111;
    public final int REQUEST_PHOTO = 1;
    public final int REQUEST_VIDEO = 2;
    /**
     * Limits in milliseconds. Divided by PROGRESS_INTERVAL they become tick counts: 1500/20 = 75
     * ticks for the minimum and 7000/20 = 350 for the maximum.
     */
    private final int MIN_RECORD_TIME = 1500;
    private final int MAX_RECORD_TIME = 7000;
    /**
     * Milliseconds per timer tick. The progress bar counts ticks, so progress times this value
     * gives elapsed milliseconds.
     */
    private final int PROGRESS_INTERVAL = 20;

    private TextureView mTextureView;
    private CameraView mCameraView;
    private CameraManager cameraManager;
    private MediaPlayerManager playerManager;
    /**
     * False switches to photo mode: touches take a photo instead of recording, ACTION_UP is
     * ignored, and send just leaves the screen.
     */
    private boolean isSupportRecord = true;
    /**
     * Non-null means a recorded file exists, so onResume and the surface listener replay it
     * instead of opening the camera.
     */
    private String recorderPath;//录像路径
    private String photoPath;//拍照路径
    private boolean isRecording;//是否正在录像
    private boolean isResume;//Activity是否可见
    private Button buttonShoot;//按钮状态变化
    /**
     * Created by createRecordDir for the current take and deleted whenever that take is discarded.
     */
    private File recordFile;
    private ProgressBar progressVideo;//显示录像进度条
    private TextView tv_time_remind;//录像时长提示
    private TextView textViewCountDown;//录像时长显示
    private ImageView tv_changevideo;//切换摄像头


    private ImageView btn_exit;//退出拍摄
    private Button btn_re;//重录

    //当前按钮状态
    private int videoType;

    //播放进度计时
    private XNTimer xnTimer;
    /**
     * clickTimer guards the shoot button (1000 ms) and the photo-mode send button (2000 ms)
     * through doOnceTime. xnLoadingTimer drives recording progress, and xnTimer drives playback
     * progress and the send guard.
     */
    private XNTimer clickTimer;//点击延时
    private XNTimer xnLoadingTimer;//loading

    private View pb_time;

    //是否保存完成
    private boolean saveFinish;

    private MySensorHelper mySensorHelper;
    private Button btn_send;
    private TextView tv_shoot;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initDatas, because it reads isSupportRecord, which initDatas
        // passes to CameraManager as the camera type.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_record_video_2);

        initOri();

        initView();
        initDatas();
        check();
    }

    private void initOri() {
        mySensorHelper = new MySensorHelper(this);
    }

    private void initView() {
        // The extra defaults to true, so callers that pass nothing get video mode.
        isSupportRecord = this.getIntent().getBooleanExtra("isSupportRecord", true);

        if (isSupportRecord) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        mTextureView = findViewById(R.id.mTextureView);
        mCameraView = findViewById(R.id.mCameraView);
        buttonShoot = findViewById(R.id.btn_shoot);
        buttonShoot.setOnTouchListener(this);
        progressVideo = findViewById(R.id.pb_loading);
        // 350 steps, one per 20 ms tick.
        progressVideo.setMax(MAX_RECORD_TIME / PROGRESS_INTERVAL);

        pb_time = findViewById(R.id.pb_time);
        tv_time_remind = findViewById(R.id.tv_time_remind);

        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // Places the time marker at 1.5/7 of the screen width, the 1.5 s point of a 7 s bar. With
        // width 1080, integer division gives 1080/7 = 154, and 154 × 1.5 = 231 px. The hint is
        // shifted left by a quarter of its measured width.
        setLayoutX(pb_time, (int) (width/7*1.5f));
        setLayoutX(tv_time_remind, (int) (width/7*1.5f - getViewHeight(tv_time_remind,false)/4));
        textViewCountDown = findViewById(R.id.tv_count_down);

        xnTimer = new XNTimer();
        clickTimer = new XNTimer();
        xnLoadingTimer = new XNTimer();

        tv_changevideo = findViewById(R.id.tv_changevideo);
        btn_exit = findViewById(R.id.btn_exit);

        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn_re = findViewById(R.id.btn_re);
        btn_re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClose();
            }
        });
        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View view) {
                // In photo mode a send needs saveFinish plus a pass of the 2000 ms clickTimer
                // guard. In video mode it needs videoType exactly 3, so state 4 (reached at the
                // time limit with the finger still down) cannot send until ACTION_UP turns it into
                // 3.
                if(!isSupportRecord && videoType==3){
                    if(saveFinish
                            && clickTimer.doOnceTime(getApplication(), 2000, getApplication().getResources().getString(R.string.hwpush_ability_value))){
                        send();
                    }
                }else{
                    if (videoType == 3) {
                        send();
                    }
                }
            }
        });
        tv_shoot = findViewById(R.id.tv_shoot);
    }

    private void check() {
        XNVideoConfig systemInfo = new XNVideoConfig();

    }

    /**
     * Camera type is 1 when recording is supported and 0 otherwise. Touches on CameraView are
     * forwarded to the camera as focus points and zoom steps.
     */
    private void initDatas() {
        cameraManager = new CameraManager(getApplication());
        cameraManager.setTextureView(mTextureView);//设置预览
        playerManager = MediaPlayerManager.getInstance();
        cameraManager.setCameraType(isSupportRecord ? 1 : 0);
        mCameraView.setOnViewTouchListener(new CameraView.OnViewTouchListener() {
            @Override
            public void handleFocus(float x, float y) {
                cameraManager.handleFocusMetering(x, y);
            }

            @Override
            public void handleZoom(boolean zoom) {
                cameraManager.handleZoom(zoom);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;//Activity创建
        isRecording = false;
        // If the surface already exists, as when returning from onPause, the choice is made now.
        // Otherwise the listener makes the same replay-or-open choice once the surface arrives. A
        // non-null photoPath skips both branches.
        if (mTextureView.isAvailable()) {//SurfaceTexture已经准备好
            if (recorderPath != null) {
                setButtonState(3);
                playerManager.playMedia(new Surface(mTextureView.getSurfaceTexture()), recorderPath, this,this);
            }
            else if (photoPath == null) {
                setButtonState(1);
                openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
        } else {
            mTextureView.setSurfaceTextureListener(listener);
        }
    }

    @Override
    protected void onPause() {
        isResume = false;
        // A recording interrupted by leaving the screen is dropped with its file. Clearing
        // recorderPath makes onResume reopen the camera instead of replaying.
        if (isRecording) {//正在录像时，最小化
            stopRecorder();
            recordFile.delete();
            recorderPath = null;//录像最小化时，不保存文件
        }
        // Both the camera and the player are released on every pause. onResume or the surface
        // listener later reopens whichever one is needed.
        cameraManager.closeCamera();
        playerManager.stopMedia();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mCameraView.removeOnZoomListener();
        cameraManager.closeCamera();
        xnTimer.cancel();
        mySensorHelper.disable();

        super.onDestroy();
    }


    /**
     * 返回关闭
     */
    private boolean backClose() {
        // Any take, whether still recording or already playing back, is deleted and the camera
        // preview is reopened, and true reports that something was discarded. Without a video it
        // falls back to deletePhoto.
        if (recorderPath != null) {
            if (isRecording) {//正在录像时，点击删除
                stopRecorder();
                progressVideo.setProgress(0);
                recordFile.delete();
                recorderPath = null;
                //重启预览
                if (mTextureView != null && mTextureView.isAvailable()) {
                    openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
                return true;
            } else {//录像完毕，停止播放
                playerManager.stopMedia();
                recordFile.delete();
                recorderPath = null;
                //重启预览
                if (mTextureView != null && mTextureView.isAvailable()) {
                    openCamera(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                }
                return true;
            }
        }
        return deletePhoto(false);
    }

    /**
     * Clears photoPath and, unless called for destruction, restarts the preview and returns to
     * state 1. Returns false when there was no photo to clear.
     */
    private boolean deletePhoto(boolean isOnDestroy) {
        if (photoPath != null) {
            photoPath = null;
            if (!isOnDestroy) {
                cameraManager.restartPreview();
                setButtonState(1);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
    }

    private void createRecordDir() {
        // The directory comes from the SDK config map under xn_audio_dir and is created if absent.
        // Each take gets a file named by the current time in milliseconds plus .mp4. recordFile is
        // assigned before createNewFile, so it is set even if creation throws.
        File sampleDir = new File(XNUIUtils.getXNSDKconfigsFromSP().get("xn_audio_dir"));
        if (!sampleDir.exists()) {
            sampleDir.mkdirs();
        }
        try {
            recordFile = new File(sampleDir, System.currentTimeMillis() + ".mp4");
            recordFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecorder() {//开始录像
        try {
            createRecordDir();
            // The path is set before starting the recorder, so restore can delete the file if the
            // recorder does not start.
            recorderPath = recordFile.getAbsolutePath();
            if(!cameraManager.startMediaRecord(recorderPath)) {
                // The empty file goes and the buttons return to state 1.
                restore();
                return;
            }
            isRecording = true;
            progressVideo.setProgress(0);
            progressVideo.setMax(MAX_RECORD_TIME/PROGRESS_INTERVAL);
            // Cancels any earlier run so only one tick sequence updates the bar.
            xnLoadingTimer.cancel();
            // Each tick advances the progress bar by one step of PROGRESS_INTERVAL ms, for up to
            // 350 ticks.
            xnLoadingTimer.intervalTimeEndSchedule(PROGRESS_INTERVAL, 500, MAX_RECORD_TIME / PROGRESS_INTERVAL, new XNTimer.OnIntervalTimeEndListener() {
                public void OnIntervalTimeEnd(int implementNumber) {
                    // Integer seconds: tick 49 gives 49*20/1000 = 0, and tick 50 gives 1.
                    int seconds = implementNumber * PROGRESS_INTERVAL/1000;
                    textViewCountDown.setText(seconds+"''");
                    progressVideo.setProgress(implementNumber);
                    // After MIN_RECORD_TIME the "too short" hint is no longer needed.
                    if(implementNumber == MIN_RECORD_TIME / PROGRESS_INTERVAL) {//1.5秒的时候隐藏提示
                        tv_time_remind.setVisibility(View.GONE);
                    }
                    // At tick 350 (7 s) recording ends by itself. videoType is then forced to 4
                    // after endRecord set it to 3, so the held finger's later ACTION_UP only
                    // switches to 3 instead of being read as a stop.
                    if (implementNumber >= MAX_RECORD_TIME / PROGRESS_INTERVAL) {
                        endRecord();
                        videoType = 4;
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while starting closes the screen.
            finish();
        }
    }

    /**
     * Restarts playback progress for a clip of duration milliseconds, with duration minus 500 ms
     * in ticks plus one. A 3000 ms clip gives 2500/20 + 1 = 126 ticks, and the bar max matches.
     * The bar shows one step ahead (1 + tick), and seconds are one higher and capped at 10: tick 0
     * shows 1'' and tick 50 shows 2''.
     */
    private void startPlay(final int duration) {
        xnTimer.cancel();
        progressVideo.setProgress(0);
        progressVideo.setMax((duration-500)/PROGRESS_INTERVAL + 1);
        xnTimer.intervalTimeEndSchedule(PROGRESS_INTERVAL, 0, (duration-500)/PROGRESS_INTERVAL + 1, new XNTimer.OnIntervalTimeEndListener() {
            @Override
            public void OnIntervalTimeEnd(int implementNumber) {
                progressVideo.setProgress(1 + implementNumber);
                int seconds = implementNumber * PROGRESS_INTERVAL/1000+1;
                if(seconds>10){
                    seconds = 10;
                }
                textViewCountDown.setText(seconds+"''");
            }
        });
    }

    /**
     * The timer is cancelled first, so no later tick can call endRecord after the recorder has
     * stopped.
     */
    private void stopRecorder() {//停止录像
        xnLoadingTimer.cancel();
        cameraManager.stopMediaRecord();
        isRecording = false;
    }

    /**
     * setButtonState(1) runs before the open attempt, so the controls show the ready state even
     * when opening throws. The RuntimeException is caught here and not rethrown.
     */
    private void openCamera(SurfaceTexture texture, int width, int height) {
        setButtonState(1);
        try {
            cameraManager.openCamera(texture, width, height);
        } catch (final RuntimeException e) {//打开相机失败
        }
    }

    /**
     * 设置按钮状态
     */
    private void setButtonState(int type) {
        // Stores type in videoType and shows the matching controls. State 1 shows shoot, exit and
        // camera switch, and resets the progress and playback timer. State 2 shows the recording
        // drawable and hides exit, retake and switch. States 3 and 4 share the recorded layout
        // with send and retake. Any other value only changes videoType.
        videoType = type;
        switch (type) {
            case 1:
                // In photo mode the time marker and hint stay hidden.
                if(!isSupportRecord){
                    tv_time_remind.setVisibility(View.GONE);
                    pb_time.setVisibility(View.GONE);
                }else{
                    tv_time_remind.setVisibility(View.VISIBLE);
                    tv_shoot.setText(getResources().getString(R.string.nt_recording));
                }
                buttonShoot.setVisibility(View.VISIBLE);
                btn_send.setVisibility(View.GONE);
                tv_shoot.setVisibility(View.VISIBLE);
                buttonShoot.setBackgroundResource(R.drawable.start_record);
                btn_exit.setVisibility(View.VISIBLE);
                btn_re.setVisibility(View.GONE);
                tv_changevideo.setVisibility(View.VISIBLE);
                progressVideo.setVisibility(View.GONE);
                progressVideo.setProgress(0);
                xnTimer.cancel();
                break;
            case 2:
                buttonShoot.setBackgroundResource(R.drawable.recording);
                tv_shoot.setText("");
                btn_exit.setVisibility(View.GONE);
                btn_re.setVisibility(View.GONE);
                tv_changevideo.setVisibility(View.GONE);
                progressVideo.setVisibility(View.VISIBLE);
                break;
            case 3:
            case 4:
                btn_send.setVisibility(View.VISIBLE);
                buttonShoot.setVisibility(View.GONE);
                tv_shoot.setVisibility(View.GONE);
                btn_exit.setVisibility(View.VISIBLE);
                btn_re.setVisibility(View.VISIBLE);
                tv_changevideo.setVisibility(View.GONE);
                // The bar stays visible after a recording so playback progress can be drawn on it.
                progressVideo.setVisibility(isSupportRecord?View.VISIBLE:View.GONE);
                break;
        }
    }

    /**
     * Used when onResume found no surface yet. Returning true from onSurfaceTextureDestroyed lets
     * the TextureView release the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener listener = new TextureView.SurfaceTextureListener() {//只有SurfaceTexture准备好之后才能显示预览界面

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if (recorderPath != null) {
                setButtonState(3);
                playerManager.playMedia(new Surface(texture), recorderPath, RecordVideoActivity.this,RecordVideoActivity.this);
            } else {
                openCamera(texture,width,height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {

        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {//手指按下
            if (isSupportRecord && videoType == 1) {//录像
                // The press is ignored when the 1000 ms doOnceTime check returns false.
                if(!clickTimer.doOnceTime(this, 1000, getResources().getString(R.string.hwpush_ability_value))){
                    return true;
                }
                startRecorder();
                // State 2 is set only if the recorder really started; on failure startRecorder has
                // already restored state 1.
                if (isRecording) setButtonState(2);
            } else if (videoType == 1) {//使用Camera拍照
                cameraManager.takePhoto(this);
            }
        } else if (isSupportRecord && event.getAction() == MotionEvent.ACTION_UP) {//只有录像时才能处理按钮松开事件
            // The release stops the recording. The length and size checks in endRecord may still
            // send the UI back to state 1 after state 3 is set here.
            if (videoType == 2 && isRecording) {//正在录像
                setButtonState(3);
                endRecord();
            } else if (videoType == 4) {
                setButtonState(3);
            }
        }
        // Every event is consumed, so the button gets no click handling of its own.
        return true;
    }

    /**
     * 发送
     */
    private void send(){
        // Photo mode just leaves. Video mode, guarded by a 5000 ms xnTimer.doOnceTime check, grabs
        // a frame of the recording as a cover, saves it, and sends the path and cover through
        // XNChatSDK. A failed cover save still sends the message with firstImg null, while any
        // other exception closes the screen.
        try {
            if(!isSupportRecord){
                onBackPressed();
            } else if(xnTimer.doOnceTime(this, 5000, "")){
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(recorderPath);
                Bitmap bitmap = media.getFrameAtTime();
                media.release();
                String firstImg = null;
                try {
                    firstImg = BitmapUtil.saveImg(bitmap, System.currentTimeMillis() + "v");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                VideoMessageBody data = new VideoMessageBody();
                data.videolocal=recorderPath;
                data.firstImg=firstImg;
                XNChatSDK.getInstance().sendVideoMessage(data);
                //返回关闭
                setResult(RES_CODE);
                onBackPressed();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The recorded length is read back from the bar: progress 60 gives 60*20 = 1200 ms, under
     * MIN_RECORD_TIME, so a toast and restore follow. A file under 10000 bytes is discarded first,
     * without a toast. Playback starts only while resumed with a usable surface; otherwise
     * onResume replays recorderPath later.
     */
    private void endRecord() {
        stopRecorder();
        //判断录制的时长
        int recordMillis = progressVideo.getProgress()*PROGRESS_INTERVAL;
        if (recordFile.length() < 10000) {//录像文件过小
            restore();
        }else if(recordMillis<MIN_RECORD_TIME) {//时长小于1.5s
            Toast.makeText(this, getResources().getString(R.string.nt_camera_fail_5) + (MIN_RECORD_TIME/1000f) + getResources().getString(R.string.nt_second), Toast.LENGTH_SHORT).show();
            restore();
        }else if (isResume && mTextureView != null && mTextureView.isAvailable()) {
            setButtonState(3);
            cameraManager.closeCamera();
            playerManager.playMedia(new Surface(mTextureView.getSurfaceTexture()), recorderPath,this,this);
        }
    }

    /**
     * Discards the current file if any and returns to state 1. It does not reopen the camera
     * itself.
     */
    private void restore() {
        if (recorderPath != null) {
            recordFile.delete();
            recorderPath = null;
        }
        setButtonState(1);
    }


    /**
     * Set the horizontal margins of view.
     */
    private void setLayoutX(View view, int x) {
        //防止控件的大小改变，先将margin依次保存下来；
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        // Sets the left margin to x and the right margin to x plus the original width, keeps the
        // other margins, and wraps the result as RelativeLayout params.
        margin.setMargins(x, margin.topMargin, x + margin.width, margin.bottomMargin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

    /**
     * 获取view的高宽
     */
    private int getViewHeight(View view,boolean isHeight){
        // 如果view等于Null，高确定返回  0
        if (view == null)
            return 0;
        // Measures the view with unspecified limits and returns its measured height, or its width
        // when isHeight is false. The other measure argument is 0, which as a MeasureSpec is also
        // UNSPECIFIED with size 0.
        int result = 0;
        if(isHeight) {
            // 获取view的测量高宽值，//注意这里是个坑，一旦某控件消失，宽高都会变为0
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(h, 0);
            result = view.getMeasuredHeight();
        }else{
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(0, w);
            result = view.getMeasuredWidth();
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, or a denied first permission, closes the screen. Permissions after the
        // first are not checked.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Loops playback: when a clip ends, the progress timer restarts from the player's duration
        // and the player starts again.
        if(mediaPlayer.isPlaying()){
            return;
        }
        startPlay(mediaPlayer.getDuration());
        mediaPlayer.start();
    }

    @Override
    public void onDuration(int duration) {
        // Receives the clip length once the player is prepared and starts the first progress run.
        startPlay(duration);
    }

    /**
     * Keeps device orientation in mOrientation, which starts at -1, from creation until disable is
     * called.
     */
    static class MySensorHelper {
        private String DEBUG_TAG = "MySensorHelper";
        private final OrientationEventListener mOrientationListener;
        int mOrientation = -1;

        MySensorHelper(Activity activity) {
            mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Maps degrees to 0..3. The ranges (0,45] and (315,360] give 0, (90,135] gives
                    // 3, (135,225] gives 2, and (225,315] gives 1. A reading of 0, one in (45,90],
                    // or ORIENTATION_UNKNOWN (-1) keeps the previous value.
                    if ((orientation > 0 && orientation <= 45)
                            || (orientation > 270 + 45 && orientation <= 360)) {
                        mOrientation = 0;//竖直向上
                    } else if (90 < orientation && orientation <= 180 - 45) {
                        mOrientation = 3;//水平向左
                    } else if (180 + 45 >= orientation && orientation > 180 - 45) {
                        mOrientation = 2;//竖直向下
                    } else if (180 + 45 < orientation && orientation <= 270 + 45) {
                        mOrientation = 1;//水平向右
                    }
                }
            };

            // Listening starts only on devices that can detect orientation.
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            } else {
                mOrientationListener.disable();
            }

        }

        void disable() {
            mOrientationListener.disable();
        }

    }
}
