/*
 * Builds and shows a bottom popup with a one-line text field and a button, which the user fills in
 * when the remote side asks for text. On every change to the field, the whole current text is
 * framed as a type byte, a two-byte length and the bytes, and sent through the game's client.
 * setVisible shows the popup with starting text and brings up the keyboard a little later through
 * ShowKeyboardRunnable. hide dismisses both the popup and the keyboard. The listener field must
 * hold a ZennoRioImpl.InputSink for anything to be sent.
 */
package app.zennorio.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * 用于显示远程输入法文本编辑框
 */
public class InputBar {
    public Context context;

    public EditText input;
    public PopupWindow popup;
    public ViewGroup container;
    public ViewGroup panel;

    /**
     * Stays null until AttachViewRunnable sets it. While it is null, typed text is not sent.
     */
    public InputListener listener;

    @SuppressLint("Range")
    public InputBar(Context context, ViewGroup container) {
        this.container = container;
        this.context = context;
        listener = null;

        // 输入面板
        panel = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                dpToPx(50));
        panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        panel.setLayoutParams(panelParams);
        panel.setBackgroundColor(0xFFFFFFFF);
        // Half transparency on the panel lets the game image show through the bar.
        panel.setAlpha(0.5f);

        // 输入框
        input = new EditText(this.context);
        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(inputParams);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
        input.setHint("亲！请输入");
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(14));
        // The 40-character limit keeps the encoded text far below the 65535 bytes that the
        // two-byte length can describe.
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(40) });
        input.setMaxLines(1);
        panel.addView(input);

        // 下一步按钮
        Button button = new Button(this.context);
        ViewGroup.MarginLayoutParams margBtnParams = new ViewGroup.MarginLayoutParams(
                dpToPx(65), dpToPx(40));
        margBtnParams.setMargins(0, dpToPx(5), dpToPx(10), 0);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(margBtnParams);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(btnParams);
        button.setText("下一步");
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(12));
        panel.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only closes the bar. The text has already been sent as it was typed.
                hide();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 类型字节 + 两字节长度（大端）+ 文本内容
                byte[] data = s.toString().getBytes();
                // Worked example: the text "abc" gives 3 bytes, so buf is {2, 0, 3, 'a', 'b',
                // 'c'}, which is the type byte, the high and low length bytes, then the text.
                byte[] buf = new byte[data.length + 3];
                buf[0] = 2;
                buf[1] = (byte) ((data.length >> 8) & 0xFF);
                buf[2] = (byte) (data.length & 0xFF);
                System.arraycopy(data, 0, buf, 3, data.length);

                // The full text is sent on each change, not only the edited part.
                InputListener listener = InputBar.this.listener;
                if (listener != null) {
                    // The cast reaches the game through the sink. A listener of any other
                    // InputListener type would fail here, before the try block.
                    ZennoRioImpl.InputSink sink = (ZennoRioImpl.InputSink) listener;
                    try {
                        sink.game.casClient.sendData((byte) 14, buf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The last argument makes the popup focusable, so the text field can take focus and
        // keyboard input.
        popup = new PopupWindow(panel,
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(50),
                true);
        // INPUT_METHOD_NEEDED lets the soft keyboard show while the popup is open, and
        // ADJUST_RESIZE lets the layout shrink to make room for it.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
    }

    public static void setVisible(final InputBar bar, boolean show, String buffer) {
        if (show) {
            // A second show request while the popup is open is ignored, so text the user is typing
            // is not overwritten.
            if (bar.popup.isShowing()) {
                return;
            }

            if (buffer != null && buffer.length() > 0) {
                // Replacing or clearing the text fires onTextChanged, so the starting text is also
                // sent back through the client.
                bar.input.getText().replace(0, bar.input.length(), buffer);
            } else {
                bar.input.getText().clear();
            }
            bar.popup.setFocusable(true);
            bar.input.requestFocus();
            bar.popup.showAtLocation(bar.container, Gravity.BOTTOM, 0, 0);
            // The keyboard request is delayed by 100 ms, so it comes after the popup has been
            // shown and the field has asked for focus.
            new Handler(Looper.getMainLooper()).postDelayed(new ShowKeyboardRunnable(bar),
                    100);
        } else {
            bar.hide();
        }
    }

    /**
     * Returns 0 whether or not the popup was showing. It is synchronized so that overlapping calls
     * do not dismiss the popup twice.
     */
    synchronized public int hide() {
        if (!popup.isShowing()) {
            return 0;
        }
        popup.dismiss();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        return 0;
    }

    public final int dpToPx(float dp) {
        // Adds 0.5 before truncating, so the result is rounded. For example, 50 dp at density 2.75
        // gives 137.5 + 0.5, which is 138 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }
}
