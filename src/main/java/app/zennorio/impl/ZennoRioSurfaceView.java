/*
 * Surface view that shows the streamed game picture and sizes itself inside its parent. When the
 * parent switches between landscape and portrait, onLayout either fills the parent or sets a
 * centred 16:9 size. It then posts the new layout params to the main thread. The orientation field
 * remembers the last applied orientation, so layout passes without a change do nothing. The view
 * is made focusable in touch mode so that it can take focus from touch.
 */
package app.zennorio.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import app.log.Log2;

/**
 * 视频像素显示类
 */
public class ZennoRioSurfaceView extends SurfaceView {
    public boolean fillParent;
    public int orientation;

    public ZennoRioSurfaceView(Context context, boolean fillParent) {
        super(context);
        this.fillParent = fillParent;
        // -1 matches neither 0 nor 1, so the first layout always applies a size.
        this.orientation = -1;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewGroup parent = (ViewGroup) getParent();
        parent.requestLayout();

        int viewHeight;
        int viewWidth;
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        Log2.info("GameView", "parentWidth = " + parentWidth + " parentHeight = " + parentHeight);

        // 1 为横屏，0 为竖屏；方向未变化时不重新布局
        if (parentWidth > parentHeight) {
            if (orientation == 1) {
                return;
            } else {
                orientation = 1;
            }
        } else {
            if (orientation == 0) {
                return;
            } else {
                orientation = 0;
            }
        }

        if (fillParent) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    setLayoutParams(param);
                }
            });
        } else {
            // In landscape, the height is the parent's height and the width is 16:9 of that. For
            // example, 720 gives a width of 1280. In portrait, the width is the parent's width and
            // the height is that width times the ratio. For example, 720 gives a height of 1280,
            // so the height can exceed the parent's height.
            float ratio = 1.7777778f;
            if (parentWidth > parentHeight) {
                viewHeight = parentHeight;
                viewWidth = (int) (viewHeight * ratio);
            } else {
                viewWidth = parentWidth;
                viewHeight = (int) (viewWidth * ratio);
            }

            Log2.info("GameView", "set viewHeight = " + viewHeight + " viewWidth = " + viewWidth);
            final int finalViewWidth = viewWidth;
            final int finalViewHeight = viewHeight;
            // setLayoutParams requests another layout, so it is posted to run after the current
            // layout pass and not inside it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                            finalViewWidth,
                            finalViewHeight,
                            Gravity.CENTER);
                    setLayoutParams(param);
                }
            });
        }
    }
}
