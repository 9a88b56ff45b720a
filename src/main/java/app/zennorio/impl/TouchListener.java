/*
 * Turns each touch event on the view into one or more per-pointer calls to
 * ZennoRioImpl.sendTouchEvent. Down, up and cancel actions send only the pointer that changed. A
 * move sends every batched historical sample and then the current position for every pointer.
 */
package app.zennorio.impl;

import android.view.MotionEvent;
import android.view.View;
import app.log.Log2;

public class TouchListener implements View.OnTouchListener {
    public final ZennoRioImpl game;

    public TouchListener(ZennoRioImpl game) {
        this.game = game;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = true;
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // For down and up actions, the action index picks out the single pointer that went
                // down or up, while other pointers are ignored.
                int idx = event.getActionIndex();
                int pointerId = event.getPointerId(idx);
                // Dividing by 1/80 scales the 0 to 1 pressure to about 0 to 80. For example, a
                // pressure of 0.5 becomes 40.
                int pressure = (int) (event.getPressure(idx) / (1 / 80.0));
                int x = (int) event.getX(idx);
                int y = (int) event.getY(idx);
                ret = ZennoRioImpl.sendTouchEvent(game, pointerId, action, x, y, pressure);
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events batch earlier samples. These are sent oldest first, for every
                // pointer, so the remote side receives the whole path and not only the last point.
                int historySize = event.getHistorySize();
                int pointerCount = event.getPointerCount();
                for (int h = 0; h < historySize; ++h) {
                    for (int i = 0; i < pointerCount; ++i) {
                        pointerId = event.getPointerId(i);
                        x = (int) event.getHistoricalX(i, h);
                        y = (int) event.getHistoricalY(i, h);
                        pressure = (int) (event.getHistoricalPressure(i, h) / (1 / 80.0));
                        // Only the result of the last send is returned, so an earlier failure in
                        // the loop does not change the return value.
                        ret = ZennoRioImpl.sendTouchEvent(game, pointerId, action, x, y, pressure);
                    }
                }
                for (int i = 0; i < pointerCount; ++i) {
                    pointerId = event.getPointerId(i);
                    x = (int) event.getX(i);
                    y = (int) event.getY(i);
                    pressure = (int) (event.getPressure(i) / (1 / 80.0));
                    ret = ZennoRioImpl.sendTouchEvent(game, pointerId, action, x, y, pressure);
                }
                break;
            default:
                Log2.error("ZennoRioImpl", "unknown action");
        }
        return ret;
    }
}
