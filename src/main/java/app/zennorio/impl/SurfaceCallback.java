package app.zennorio.impl;

import android.os.Message;
import android.view.SurfaceHolder;
import app.log.Log2;

public class SurfaceCallback implements SurfaceHolder.Callback {
    public final ZennoRioImpl game;

    public SurfaceCallback(ZennoRioImpl game) {
        this.game = game;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log2.info("ZennoRioImpl", "surfaceCreated...");
        // Marks a surface pending so that the next surfaceChanged forwards the holder.
        ZennoRioImpl.setSurfacePending(game, true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log2.info("ZennoRioImpl", "width = " + width + " height = " + height);
        game.screenHeight = width;
        game.screenWidth = height;
        if (width > height) {
            game.scaleY = (float) width / game.virtualHeight;
            game.scaleX = (float) height / game.virtualWidth;
        } else {
            game.scaleX = (float) width / game.virtualWidth;
            game.scaleY = (float) height / game.virtualHeight;
        }

        // The scale factors are always updated first. Only the first surfaceChanged after creation
        // posts CMD_SURFACE_CREATE, because the flag is cleared right after.
        if ( !game.surfacePending) {
            return;
        }
        ZennoRioImpl.setSurfacePending(game, false);
        synchronized (game.lock) {
            if (game.handler != null) {
                Message msg = new Message();
                msg.obj = holder;
                msg.what = ZennoRioImpl.CMD_SURFACE_CREATE;
                game.handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (game.lock) {
            Log2.info("ZennoRioImpl", "surfaceDestroyed...");
            // The client is stopped unless it already reports state 9. CMD_SURFACE_DESTROY is
            // posted under the same lock as CMD_SURFACE_CREATE.
            if (game.casClient.getState() != 9) {
                game.casClient.stop(true);
            }
            if (game.handler != null) {
                Message msg = new Message();
                msg.what = ZennoRioImpl.CMD_SURFACE_DESTROY;
                game.handler.sendMessage(msg);
            }
        }
    }
}
