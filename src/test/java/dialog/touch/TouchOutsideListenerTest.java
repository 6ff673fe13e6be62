/*
 * Checks TouchOutsideListener against a dialog laid out at 300 by 400, with insets of 20 and 30 on
 * its sides. An ACTION_UP inside the content keeps the dialog open, and one in the inset band
 * dismisses it.
 */
package dialog.touch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchOutsideListenerTest {

  /**
   * A bare ACTION_UP at (x, y) whose down time and event time are both now, with no meta state.
   */
  private static MotionEvent up(float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
  }

  @Test
  public void dismissesOnTouchOutsideTheInsetOnly() {
    Dialog dialog = new Dialog(RuntimeEnvironment.getApplication());
    dialog.setContentView(new FrameLayout(dialog.getContext()));
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
    View decor = dialog.getWindow().getDecorView();
    decor.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    // measure and layout give the decor and content real bounds for the listener's hit test to
    // read.
    decor.layout(0, 0, 300, 400);
    View content = decor.findViewById(android.R.id.content);
    TouchOutsideListener listener = new TouchOutsideListener(dialog, new Rect(20, 30, 20, 30));

    // 5 pixels past the inset corner of the content, so inside even when the content is offset
    // within the decor.
    float insideX = 20 + content.getLeft() + 5;
    float insideY = 30 + content.getTop() + 5;
    assertFalse(listener.onTouch(decor, up(insideX, insideY)));
    assertTrue(dialog.isShowing());
    // (10, 10) lies left of the 20-pixel inset and above the 30-pixel one. It counts as outside,
    // so it is consumed and closes the dialog.
    assertTrue(listener.onTouch(decor, up(10, 10)));
    assertFalse(dialog.isShowing());
  }
}
