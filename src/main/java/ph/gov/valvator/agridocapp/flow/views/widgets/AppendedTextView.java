/*
 * Adds a suffix from the appendText layout attribute after the view's layout text, once, at
 * inflation. The Context-only constructor reads no attributes.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ph.gov.valvator.agridocapp.R;

public class AppendedTextView extends AppCompatTextView {
    public AppendedTextView(Context context) {
        super(context);
    }

    public AppendedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads this view's own styleable attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AppendedTextView, 0, 0);

        try {
            String append = a.getString(R.styleable.AppendedTextView_appendText);
            if (append != null) {
                // getText() already holds the layout's own text here, so text "Yield" with
                // appendText " kg" shows "Yield kg".
                setText(getText() + append);
            }
        } finally {
            a.recycle();
        }
    }
}
