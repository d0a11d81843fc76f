/*
 * Plays a video passed in the intent extras "videourl" and "localpath", looping it in a view sized
 * to the screen width. onCreate builds the view first. If the local file has data, it plays that
 * file at once; otherwise it hands both paths to XNLoadVideo and plays the path its callback
 * returns. The isLoaded flag records that a source was found, and onResume uses it to restart
 * playback through play(), which reads localPath. A tap on the layout or the video stops playback
 * and closes the activity.
 */
package cn.xiaoneng.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.io.IOException;

/**
 * 视频查看器
 */
public class XNVideoPlayer extends Activity implements View.OnClickListener{

    private RelativeLayout ll;
    private VideoView vv;
    private String path;//网络路径
    private String localPath;//本地存储路径
    private boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_videoplayer);
        path = getIntent().getExtras().getString("videourl", "");
        localPath = getIntent().getExtras().getString("localpath", "");
        initView();
        // An empty local path, or a local file with no data, falls back to loading from the URL;
        // when the URL is empty as well, nothing plays.
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            // File.length() returns 0 for a missing file as well as an empty one, so this single
            // test covers both cases.
            if (file.length() != 0) {
                isLoaded = true;
                play();
            } else {
                if (!TextUtils.isEmpty(path)) {
                    loadData();
                }
            }
        } else {
            if (!TextUtils.isEmpty(path)) {
                loadData();
            }
        }
    }

    /**
     * 下载视频并播放
     */
    private void loadData() {
        // Loading starts with path as the source and localPath passed to the loader. An empty
        // result leaves isLoaded false, so onResume will not try to replay.
        new XNLoadVideo(localPath, new XNLoadVideo.LoadFinish() {

            @Override
            public void onFininshed(String localfilepath) {
                if (!TextUtils.isEmpty(localfilepath)) {
                    vv.setVideoPath(localfilepath);
                    vv.start();
                    vv.requestFocus();
                    isLoaded = true;
                } else {
                    isLoaded = false;
                }
            }
        }).execute(path);
    }

    /** UI控件初始化 **/
    private void initView() {
        ll = (RelativeLayout) findViewById(R.id.videoplay_layout);
        vv = (VideoView) findViewById(R.id.videoplayer);
        ll.setOnClickListener(this);
        vv.setOnClickListener(this);
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the video repeats until a tap
                // stops it.
                mp.setLooping(true);
            }
        });
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vv.getLayoutParams();
        // The height is four thirds of the screen width. For example, a 1080 pixel wide screen
        // gives a 1440 pixel tall view, a portrait 3:4 frame.
        params.height = width * 4 / 3;
        vv.setLayoutParams(params);
    }
    
    public Bitmap getFirstImg(){
        
        // Reads path as a file on disk, takes a frame from it and then deletes the file. It
        // returns null when the file is missing or empty.
        File file = new File(path);
        if (file.length() != 0) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(path);
            Bitmap bitmap = media.getFrameAtTime();
            try { media.release(); } catch (IOException e) { e.printStackTrace(); }
            file.delete();
            return bitmap;
        } else {
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts only when a source was found and the view is idle, so a running video
        // is not restarted.
        if (vv != null && !vv.isPlaying() && isLoaded == true) {
            play();
        }
    }

    /** 播放 **/
    public void play() {
        File file = new File(localPath);
        // Logs the file size in kilobytes; for example, 2,097,152 bytes logs 2048.
        Log.i("chatsdk", file.length() / 1024 + "");
        vv.setVideoPath(localPath);
        vv.start();
        vv.requestFocus();
    }

    @Override
    public void onClick(View v) {
        vv.stopPlayback();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
