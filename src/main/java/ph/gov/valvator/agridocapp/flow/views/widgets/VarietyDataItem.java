/*
 * A compound view showing one value with its key and unit, taken from three text views in an
 * inflated layout. Both constructors inflate the same layout, so the setters work however the view
 * was created. Each setter only forwards text or size to one of the three views.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ph.gov.valvator.agridocapp.R;

public class VarietyDataItem extends RelativeLayout {
    private TextView mKey;
    private TextView mValue;
    private TextView mUnit;

    public VarietyDataItem(Context context) {
        super(context);
        init(context);
    }

    public VarietyDataItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_variety_data_type, this, true);
        // Zero width with weight 1 gives each item an equal share of a horizontal LinearLayout
        // parent. A parent that adds the view with its own params replaces these.
        setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mValue = (TextView) findViewById(R.id.text_value);
        mKey = (TextView) findViewById(R.id.text_key);
        mUnit = (TextView) findViewById(R.id.text_unit);
    }

    public void setKey(String text) {
        mKey.setText(text);
    }

    public void setKeyTextSize(float size) {
        mKey.setTextSize(size);
    }

    public void setUnit(String text) {
        mUnit.setText(text);
    }

    public void setUnitTextSize(float size) {
        mUnit.setTextSize(size);
    }

    public void setValue(String text) {
        mValue.setText(text);
    }

    public void setValueTextSize(float size) {
        mValue.setTextSize(size);
    }
}
