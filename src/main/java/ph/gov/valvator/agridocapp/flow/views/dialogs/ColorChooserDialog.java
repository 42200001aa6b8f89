/*
 * Builds a grid of colour swatches in code, reports the tapped colour through a listener, then
 * closes. The listener must be set through setColorListener before any swatch is tapped.
 */
package ph.gov.valvator.agridocapp.flow.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

import ph.gov.valvator.agridocapp.R;

/**
 * A dialog of colour swatches; a tap reports the colour to the listener and closes the dialog.
 */
public class ColorChooserDialog extends Dialog {
    private static final int[] COLORS = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFFCDDC39, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548};

    private ColorListener mListener;

    public ColorChooserDialog(Context context) {
        super(context);
        setTitle(R.string.message_taptarget_color);

        // 48 dp in pixels: at density 2.0 that is 96 px per swatch, with 24 px margins on each
        // side.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        // Twelve colours in four columns give three rows.
        for (int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> {
                // Each click handler keeps the colour of its own swatch.
                mListener.OnColorClick(v, color);
                dismiss();
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 4, size / 4, size / 4, size / 4);
            grid.addView(swatch, params);
        }
        setContentView(grid);
    }

    public void setColorListener(ColorListener listener) {
        mListener = listener;
    }

    public interface ColorListener {
        void OnColorClick(View v, int color);
    }
}
