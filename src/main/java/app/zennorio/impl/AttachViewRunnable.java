/*
 * Runs on the UI thread to put the game's surface view into a host container and to set it up as a
 * visible, clickable, translucent view that fills the container. When the IME function is on, it
 * also builds the InputBar over the same container and sets an InputSink of the game as its
 * listener.
 */
package app.zennorio.impl;

import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AttachViewRunnable implements Runnable {
    public final ZennoRioImpl game;
    public final ViewGroup container;

    public AttachViewRunnable(ZennoRioImpl game, ViewGroup container) {
        this.game = game;
        this.container = container;
    }

    @Override
    public void run() {
        // addView fails if the surface view already has a parent, so this runnable should run once
        // per attach.
        container.addView(game.surfaceView);
        game.surfaceView.setVisibility(View.VISIBLE);
        game.surfaceView.setClickable(true);
        game.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // This fills the parent. ZennoRioSurfaceView.onLayout may later replace it with a centred
        // 16:9 size.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        game.surfaceView.setLayoutParams(param);

        // The input bar is created only after the surface view has been added, and it shares the
        // same container so its popup can be shown over it.
        if (game.imeFunctionEnabled) {
            game.imeHelper = new InputBar(game.context, container);
            game.imeHelper.listener = game.new InputSink();
        }
    }
}
