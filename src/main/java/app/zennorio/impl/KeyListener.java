/*
 * Passes key presses from the view to the cloud client with their action, and consumes them. Back
 * and volume keys return false and are left to the local system.
 */
package app.zennorio.impl;

import android.view.KeyEvent;
import android.view.View;
import app.log.Log2;

public class KeyListener implements View.OnKeyListener {
    public final ZennoRioImpl game;

    public KeyListener(ZennoRioImpl game) {
        this.game = game;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // 返回键和音量键交给本地处理
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        } else {
            Log2.info("ZennoRioImpl", "keyCode = " + keyCode + " event = " + event.toString());
            game.casClient.sendKeyEvent(keyCode, event.getAction());
            return true;
        }
    }
}
