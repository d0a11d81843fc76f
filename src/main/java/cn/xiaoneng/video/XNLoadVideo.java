/*
 * doInBackground runs on a worker thread and copies only the first URL into localPath.
 * onPostExecute then runs on the main thread and passes the result to loadFinish. Callers must
 * treat an empty string as failure.
 */
package cn.xiaoneng.video;

import android.os.AsyncTask;

import java.io.File;
import java.net.URL;

import cn.xiaoneng.image.BitmapUtil;

/**
 * Downloads a video into a local file, then reports that file's path (empty on failure).
 */
public class XNLoadVideo extends AsyncTask<String, Void, String> {

    public interface LoadFinish {
        void onFininshed(String localfilepath);
    }

    private final String localPath;
    private final LoadFinish loadFinish;

    public XNLoadVideo(String localPath, LoadFinish loadFinish) {
        this.localPath = localPath;
        this.loadFinish = loadFinish;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // copyFile creates the parent folders and closes both streams.
            BitmapUtil.copyFile(new File(localPath), new URL(urls[0]).openStream());
            return localPath;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String path) {
        loadFinish.onFininshed(path);
    }
}
