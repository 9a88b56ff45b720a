/*
 * Asks the input method manager to show the soft keyboard for the InputBar's text field.
 * InputBar.setVisible posts this 100 ms after showing its popup.
 */
package app.zennorio.impl;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class ShowKeyboardRunnable implements Runnable {
    public final InputBar owner;

    public ShowKeyboardRunnable(InputBar owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(owner.input, 0);
    }
}
