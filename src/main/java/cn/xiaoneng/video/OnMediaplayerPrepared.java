/*
 * Callback that playMedia calls with the clip's duration once playback starts.
 */
package cn.xiaoneng.video;

public interface OnMediaplayerPrepared {
    void onDuration(int duration);
}
