/*
 * Drives the device camera through the android.hardware.Camera API. openCamera must come first: it
 * works out the display rotation, opens the camera and starts the preview on the given
 * SurfaceTexture. Without an open camera, the other methods do nothing, and startMediaRecord
 * returns false. setCameraType belongs before openCamera, which uses it to choose the focus mode.
 * setTextureView belongs before focusing, whose tap mapping needs the view's size.
 * startMediaRecord lends the camera to a MediaRecorder and stopMediaRecord takes it back.
 */
package cn.xiaoneng.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The back camera: preview on a TextureView, focus, zoom, photos and video recording.
 */
public class CameraManager {

    private final Context context;
    private TextureView textureView;
    private int cameraType;
    /**
     * Rotation worked out in openCamera, reused for the recording's orientation hint and for
     * mapping taps in handleFocusMetering.
     */
    private int degrees;
    private Camera camera;
    private MediaRecorder recorder;

    public CameraManager(Context context) {
        this.context = context;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    /** 1 records video, 0 takes photos. */
    public void setCameraType(int cameraType) {
        // This is read only inside openCamera, so a change takes effect at the next open.
        this.cameraType = cameraType;
    }

    /** Throws a RuntimeException when the camera can't be opened. */
    public void openCamera(SurfaceTexture texture, int width, int height) {
        // Closing first means a second open releases the earlier camera instead of holding two.
        closeCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (Camera.getNumberOfCameras() > 0) {
            Camera.getCameraInfo(0, info);
        }
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // The sensor's mounting angle is combined with the screen rotation, counted in quarter
        // turns. Orientation 90 with rotation 0 gives 90, and with rotation 1 gives 0. Adding 360
        // keeps the value non-negative before the modulo: 0 - 270 + 360 = 90.
        degrees = (info.orientation - rotation * 90 + 360) % 360;
        camera = Camera.open();
        camera.setDisplayOrientation(degrees);
        Camera.Parameters params = camera.getParameters();
        String mode = cameraType == 1 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        // An unsupported mode is skipped and the device default kept, since setting it would
        // throw.
        if (params.getSupportedFocusModes().contains(mode)) {
            params.setFocusMode(mode);
            camera.setParameters(params);
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            // The IOException is wrapped so callers only deal with RuntimeException.
            throw new RuntimeException(e);
        }
        camera.startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            // The preview is stopped before release. Setting camera to null turns later calls into
            // no-ops.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void restartPreview() {
        if (camera != null) {
            // takePicture stops the preview, so this resumes it after a photo.
            camera.startPreview();
        }
    }

    /** Focuses and meters on the preview point (x, y). */
    public void handleFocusMetering(float x, float y) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // The mapping needs a laid-out view; without one, only autoFocus runs.
            if (textureView != null && textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                // The camera's areas use -1000..1000 on both axes, in sensor orientation.
                Matrix toView = new Matrix();
                toView.setRotate(degrees);
                toView.postScale(textureView.getWidth() / 2000f, textureView.getHeight() / 2000f);
                toView.postTranslate(textureView.getWidth() / 2f, textureView.getHeight() / 2f);
                Matrix toCamera = new Matrix();
                // The inverse of the camera-to-view matrix maps a tap back to camera coordinates.
                // A tap at the view's center gives (0, 0), so the area spans -100..100 on both
                // axes.
                toView.invert(toCamera);
                float[] point = {x, y};
                toCamera.mapPoints(point);
                // Clamping to ±900 keeps the ±100 square within -1000..1000. A tap on the edge
                // maps near 1000, becomes 900, and the square then ends at 1000.
                int cx = Math.max(-900, Math.min(900, (int) point[0]));
                int cy = Math.max(-900, Math.min(900, (int) point[1]));
                List<Camera.Area> areas = Collections.singletonList(
                        new Camera.Area(new Rect(cx - 100, cy - 100, cx + 100, cy + 100), 1000));
                // Areas are set only where the device supports them, because setting unsupported
                // areas would throw.
                if (params.getMaxNumFocusAreas() > 0) {
                    params.setFocusAreas(areas);
                }
                if (params.getMaxNumMeteringAreas() > 0) {
                    params.setMeteringAreas(areas);
                }
                camera.setParameters(params);
            }
            // No callback is given, so the focus result is not reported.
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            // autoFocus fails while the preview is stopped, as after a photo
        }
    }

    public void handleZoom(boolean zoomIn) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        // Zoom moves one index per call. A step outside 0..getMaxZoom, such as 31 when the maximum
        // is 30, is ignored.
        int zoom = params.getZoom() + (zoomIn ? 1 : -1);
        if (zoom >= 0 && zoom <= params.getMaxZoom()) {
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    /** Starts recording the camera and microphone into path; false when it can't start. */
    public boolean startMediaRecord(String path) {
        try {
            // The video size follows the preview size, read while the app still holds the camera
            // lock.
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Unlocking lets the MediaRecorder, which runs in another process, take the camera
            // through setCamera.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: sources, then output format, then size and encoders,
            // then output file, prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoSize(size.width, size.height);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOrientationHint(degrees);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, including having no open camera, the partly built recorder is
            // released and the camera relocked before returning false.
            stopMediaRecord();
            return false;
        }
    }

    public void stopMediaRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded
            }
            // reset and release free the recorder even when stop threw.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                // Locking gives the camera back to this app after the recorder used it.
                camera.lock();
            } catch (RuntimeException e) {
                // the camera is already gone
            }
        }
    }

    public void takePhoto(Camera.PictureCallback callback) {
        if (camera != null) {
            // Only the JPEG callback is passed. The preview stops afterwards until restartPreview
            // runs.
            camera.takePicture(null, null, callback);
        }
    }
}
