package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.CalendarItem;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.utils.DateHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A month grid of the crop ("crop" extra) with its records marked on their days, and the records
 * of the chosen day, which open in EventActivity; the button adds one on that day.
 */
public class CalendarActivity extends AppCompatActivity {

    private static final int REQUEST_EVENT = 1;

    private Crop mCrop;
    private int mColor;
    /**
     * The chosen day; the grid shows its month.
     */
    private final Calendar mDay = Calendar.getInstance();
    private final List<CalendarItem> mItems = new ArrayList<>();
    private final List<String> mLabels = new ArrayList<>();
    private final List<CalendarItem> mDayItems = new ArrayList<>();
    private ArrayAdapter<String> mGridAdapter, mListAdapter;
    private TextView mMonthText, mDayText;
    /**
     * Grid position of day 1, minus 1: the weekday names and the blanks come first.
     */
    private int mOffset;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        mCrop = Crop.get(getIntent().getExtras().getLong("crop"));
        mColor = getIntent().getIntExtra("color", Color.GRAY);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mCrop.getName());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mColor));

        mMonthText = findViewById(R.id.text_month);
        mDayText = findViewById(R.id.text_day);

        mGridAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setPadding(0, 0, 0, 0);
                view.setBackgroundColor(position == mOffset + mDay.get(Calendar.DAY_OF_MONTH) ?
                        ContextCompat.getColor(getContext(), R.color.lightGreyTransparent) : Color.TRANSPARENT);
                return view;
            }
        };
        GridView grid = findViewById(R.id.grid_days);
        grid.setAdapter(mGridAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position > mOffset) {
                mDay.set(Calendar.DAY_OF_MONTH, position - mOffset);
                show();
            }
        });

        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.list_day_activities);
        list.setAdapter(mListAdapter);
        list.setEmptyView(findViewById(R.id.text_no_activities));
        list.setOnItemClickListener((parent, view, position, id) -> startActivityForResult(
                eventIntent().putExtra("calitem", mDayItems.get(position)), REQUEST_EVENT));

        findViewById(R.id.fab).setOnClickListener(v -> startActivityForResult(
                eventIntent().putExtra("date", mDay.getTimeInMillis()), REQUEST_EVENT));
        findViewById(R.id.btn_prev_month).setOnClickListener(v -> moveMonth(-1));
        findViewById(R.id.btn_next_month).setOnClickListener(v -> moveMonth(1));

        load();
    }

    private Intent eventIntent() {
        return new Intent(this, EventActivity.class).putExtra("cropid", mCrop.getId()).putExtra("color", mColor);
    }

    private void moveMonth(int months) {
        mDay.add(Calendar.MONTH, months);
        show();
    }

    private void load() {
        mItems.clear();
        mLabels.clear();
        String[] types = getResources().getStringArray(R.array.crop_record_activities);
        for (CropRecord record : mCrop.getRecord()) {
            mItems.add(new CalendarItem(record));
            mLabels.add(types[record.recordActivity] + ": " + record.activity + ", " + record.formatAmountCurrency());
        }
        for (CropRecordMulti record : mCrop.getRecordMulti()) {
            mItems.add(new CalendarItem(record));
            mLabels.add(types[record.recordActivity] + ": " + record.activity + ", " + CropRecord.formatAmountCurrency(record.amount));
        }
        show();
    }

    private static String dayKey(Date date) {
        return DateFormat.format("yyyyMMdd", date).toString();
    }

    private void show() {
        Set<String> marked = new HashSet<>();
        mDayItems.clear();
        mListAdapter.clear();
        for (int i = 0; i < mItems.size(); i++) {
            String key = dayKey(mItems.get(i).date);
            marked.add(key);
            if (key.equals(dayKey(mDay.getTime()))) {
                mDayItems.add(mItems.get(i));
                mListAdapter.add(mLabels.get(i));
            }
        }

        Calendar day = (Calendar) mDay.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 (Sunday), so day 1 sits at 7 + DAY_OF_WEEK - 1.
        mOffset = 5 + day.get(Calendar.DAY_OF_WEEK);
        mGridAdapter.clear();
        mGridAdapter.addAll(Arrays.asList(new DateFormatSymbols().getShortWeekdays()).subList(1, 8));
        for (int i = 7; i <= mOffset; i++) {
            mGridAdapter.add("");
        }
        for (int d = 1; d <= mDay.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            // Days with records get a dot under the number.
            mGridAdapter.add(d + (marked.contains(dayKey(day.getTime())) ? "\n\u2022" : ""));
        }

        mMonthText.setText(DateFormat.format("MMMM yyyy", mDay));
        mDayText.setText(DateHelper.calToString(mDay));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EVENT && resultCode == RESULT_OK) {
            load();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
