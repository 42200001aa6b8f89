/*
 * A button that opens a date picker dialog when clicked and keeps the picked date in its own
 * Calendar. Clicks do nothing until setCalDialog installs the click listener. On each pick the
 * button writes year, month and day into that Calendar, shows it formatted, marks itself changed
 * and then notifies the optional listener with the same Calendar instance.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.util.Calendar;

public class CalendarButton extends AppCompatButton {
    /**
     * Starts at the current time. Picks overwrite only year, month and day, so the time of day
     * stays as it was at creation.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Stays false until the user confirms a date, so callers can tell a picked date from the
     * default.
     */
    private boolean changed = false;

    public CalendarButton(Context context) {
        super(context);
    }
    public CalendarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isChanged() { return changed; }

    private AfterOnDateSet listener;

    public void setAfterOnDateSetListener(AfterOnDateSet listener) {
        this.listener = listener;
    }

    public interface AfterOnDateSet {
        void afterOnDateSet(Calendar c);
    }

    /**
     * Builds a new dialog on each click. Picked monthOfYear values go straight into
     * Calendar.MONTH, which counts from zero, so month here follows the same zero-based scale.
     * dateFormat is a DateFormat pattern applied to the updated Calendar.
     */
    public void setCalDialog(final FragmentManager fm, final String dateFormat, final int year, final int month, final int day) {
        this.setOnClickListener(v -> new CalendarDatePickerDialogFragment().setOnDateSetListener((dialog, newYear, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, newYear);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            CalendarButton.this.setText(DateFormat.format(dateFormat, calendar.getTimeInMillis()));
            changed = true;
            if(listener != null) {
                listener.afterOnDateSet(calendar);
            }
        })
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setPreselectedDate(year, month, day)
                .setDoneText(getResources().getString(android.R.string.ok))
                .setCancelText(getResources().getString(android.R.string.cancel))
                .show(fm, "Date"));
    }
}
