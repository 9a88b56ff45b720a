/*
 * Applies a request to an InputBar: action 0 shows it with the given text, action 1 hides it, and
 * any other action value does nothing.
 */
package app.zennorio.impl;

public class VisibilityRunnable implements Runnable {
    public final InputBar inputBar;
    public final byte action;
    public final String text;

    public VisibilityRunnable(InputBar inputBar, byte action, String text) {
        this.inputBar = inputBar;
        this.action = action;
        this.text = text;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                InputBar.setVisible(inputBar, true, this.text);
                break;
            case 1:
                InputBar.setVisible(inputBar, false, null);
                break;
        }
    }
}
