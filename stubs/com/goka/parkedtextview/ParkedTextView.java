// Small replacement of ParkedTextView: an edit field that keeps a unit text parked after what is typed.
package com.goka.parkedtextview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * After every edit the field is rewritten as the typed text plus the space-prefixed parked text,
 * with the cursor before it; park's equality check ends the watcher's re-entrant call.
 */
public class ParkedTextView extends AppCompatEditText {

    private String mParkedText = "";

    public ParkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                park();
            }
        });
    }

    /**
     * Shows the typed text followed by the parked text, or nothing while nothing is typed.
     */
    private void park() {
        String typed = getTypedText();
        String shown = typed.isEmpty() ? "" : typed + mParkedText;
        if (!shown.equals(getText().toString())) {
            setText(shown);
            setSelection(typed.length());
        }
    }

    public String getTypedText() {
        String text = getText().toString();
        return !mParkedText.isEmpty() && text.endsWith(mParkedText)
                ? text.substring(0, text.length() - mParkedText.length()) : text;
    }

    public void setTypedText(String typedText) {
        setText(typedText);
    }

    public void setParkedText(String parkedText) {
        String typed = getTypedText();
        mParkedText = " " + parkedText;
        setText(typed);
    }

    public void setEmptyText() {
        setText("");
    }
}
