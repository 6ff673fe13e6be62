package dialog.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Passes touches that fall outside a dialog's content area on to the dialog
 * as outside touches.
 */
public class TouchOutsideListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int windowLeft;
    private final int windowTop;
    private final int touchSlop;

    public TouchOutsideListener(Dialog dialog, Rect windowBounds) {
        this.dialog = dialog;
        windowLeft = windowBounds.left;
        windowTop = windowBounds.top;
        touchSlop = ViewConfiguration.get(dialog.getContext())
                .getScaledWindowTouchSlop();
    }

    /**
     * Returns false for touches inside the content so they reach its views normally.
     */
    @Override
    public boolean onTouch(View decorView, MotionEvent e) {
        /* Ignore touches that lie within the content bounds. */
        View content = decorView.findViewById(android.R.id.content);
        // The content bounds are shifted by the window origin before testing the touch point.
        int left = windowLeft + content.getLeft();
        int right = left + content.getWidth();
        int top = windowTop + content.getTop();
        int bottom = top + content.getHeight();
        if (new RectF(left, top, right, bottom).contains(e.getX(), e.getY())) {
            return false;
        }

        /* Report ACTION_UP as ACTION_OUTSIDE. */
        boolean isActionUp = e.getAction() == MotionEvent.ACTION_UP;
        // Works on a copy so the original event is left unchanged.
        MotionEvent outsideEvent = MotionEvent.obtain(e);
        if (isActionUp) {
            outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Below API 28 this overrides the action set above with a down event just beyond the slop,
        // e.g. slop 8 gives (-9, -9).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Send a down event placed beyond the touch slop instead.
            outsideEvent.setAction(MotionEvent.ACTION_DOWN);
            outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        // Reports the touch as a click, as a touch listener is expected to do for accessibility.
        decorView.performClick();
        return dialog.onTouchEvent(outsideEvent);
    }
}
