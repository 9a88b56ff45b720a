package app.zennorio.impl;

public class VisibilityRunnable implements Runnable {
    public final InputBar i;
    public final byte action;
    public final String text;

    public VisibilityRunnable(InputBar i, byte action, String text) {
        this.i = i;
        this.action = action;
        this.text = text;
    }

    @Override
    public void run() {
        // Action 0 shows the bar preloaded with text and 1 hides it. Any other value does nothing.
        switch (action) {
            case 0:
                InputBar.setVisible(i, true, this.text);
                break;
            case 1:
                InputBar.setVisible(i, false, null);
                break;
        }
    }
}
