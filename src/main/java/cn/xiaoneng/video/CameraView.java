/*
 * Turns touches on the preview into focus and zoom calls on its listener. A gesture that never had
 * a second finger ends in handleFocus at the lift point. With two fingers down, each move that
 * changes their distance calls handleZoom once, true when they spread apart.
 */
package cn.xiaoneng.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay on the camera preview: a tap asks for focus there, a two-finger pinch zooms.
 */
public class CameraView extends View {

    public interface OnViewTouchListener {
        void handleFocus(float x, float y);

        void handleZoom(boolean zoom);
    }

    private OnViewTouchListener listener;
    /**
     * Set when a second finger touches during the current gesture, so that lifting the last finger
     * doesn't also focus.
     */
    private boolean pinched;
    private float lastDistance;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewTouchListener(OnViewTouchListener listener) {
        this.listener = listener;
    }

    public void removeOnZoomListener() {
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinched = false;
                break;
            // The distance at the second touch becomes the baseline for the first zoom step.
            case MotionEvent.ACTION_POINTER_DOWN:
                pinched = true;
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each changed move event is one zoom step, so the zoom speed follows the event
                // rate. For example, going from 200 to 230 px calls handleZoom(true).
                if (event.getPointerCount() >= 2) {
                    float d = distance(event);
                    if (d != lastDistance && listener != null) {
                        listener.handleZoom(d > lastDistance);
                    }
                    lastDistance = d;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!pinched && listener != null) {
                    listener.handleFocus(event.getX(), event.getY());
                }
                break;
        }
        // Returning true keeps this view receiving the rest of each gesture after ACTION_DOWN.
        return true;
    }

    private static float distance(MotionEvent event) {
        // Only pointers 0 and 1 count, so a third finger doesn't change the distance.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
