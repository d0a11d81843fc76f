/*
 * Plays a single clip through a shared singleton. playMedia stops and releases any earlier player,
 * then prepares the new one asynchronously. Once ready, it starts playing and reports the
 * duration. stopMedia releases the player.
 */
package cn.xiaoneng.video;

import android.media.MediaPlayer;
import android.view.Surface;

/**
 * Plays one clip at a time on a surface.
 */
public class MediaPlayerManager {

    private static MediaPlayerManager instance;
    private MediaPlayer player;

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    public void playMedia(Surface surface, String path, MediaPlayer.OnCompletionListener completionListener,
                          final OnMediaplayerPrepared preparedListener) {
        // Stopping first keeps only one MediaPlayer alive at a time.
        stopMedia();
        try {
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(path);
            player.setOnCompletionListener(completionListener);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // The duration is in milliseconds. preparedListener is called without a null
                    // check, so it must be given.
                    preparedListener.onDuration(mp.getDuration());
                }
            });
            // prepareAsync returns at once; onPrepared runs later on the thread that created the
            // player's looper.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMedia() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            player.release();
            // Clearing the field makes a repeated stopMedia a no-op.
            player = null;
        }
    }
}
