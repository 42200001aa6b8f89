/*
 * Tests CalendarActivity as it is opened from the crop record screen's menu. Fixtures build a
 * farm, an outline-less polygon, a crop and its seed record, then add dated records. Helpers read
 * the day grid and the day's activity list through their adapters, so the checks go by item text,
 * not by drawn views. The test checks that days with records are marked, that today's activities
 * are listed with their category and amount, and that changing month and picking a day changes the
 * list.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /** A transplanted crop with an area, as AddCropActivity leaves it. */
    static Crop crop() {
        // Rows are saved in reference order: farm, then polygon, then the crop that points at
        // both, then the seed record that points at the crop.
        Farm farm = new Farm();
        farm.name = "Farm";
        farm.address = "Munoz";
        farm.type = "0";
        farm.save();
        Polygon area = new Polygon();
        area.save();
        Crop crop = new Crop();
        crop.farm = farm;
        crop.name = "North plot";
        crop.season = "Dry";
        crop.year = 2026;
        crop.area = area;
        crop.color = 0xff3366cc;
        crop.save();
        CropRecordSeed seed = new CropRecordSeed();
        seed.crop = crop;
        seed.save();
        return crop;
    }

    /**
     * type picks the record's category. In this test type 1 is listed as Land Preparation and type
     * 6 as Harvest Management.
     */
    static CropRecord record(Crop crop, int type, String activity, double amount, Date date) {
        CropRecord record = new CropRecord(type);
        record.crop = crop;
        record.activity = activity;
        record.amount = amount;
        record.date = date;
        record.save();
        return record;
    }

    /** The crop's calendar as RecordActivity's menu opens it. */
    static Activity calendarFromRecordMenu(Crop crop) {
        // The crop id goes under TAG_CROP, and the calendar is opened from the intent the menu
        // click started, so this also checks that the menu targets CalendarActivity.
        Activity record = Robolectric.buildActivity(RecordActivity.class, new Intent().putExtra(
                RuntimeEnvironment.getApplication().getString(R.string.TAG_CROP), crop.getId())).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(record).clickMenuItem(R.id.action_menu_calendar);
        Intent open = shadowOf(record).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(CalendarActivity.class, open).setup().get();
    }

    static List<String> listed(Activity calendar) {
        Adapter adapter = ((ListView) calendar.findViewById(R.id.list_day_activities)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    /** The grid's position of a day of the shown month. */
    static int position(Activity calendar, int day) {
        Adapter adapter = ((GridView) calendar.findViewById(R.id.grid_days)).getAdapter();
        for (int i = 7; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().split("\n")[0].equals(String.valueOf(day))) return i;
        }
        throw new AssertionError("no day " + day);
    }

    static String cell(Activity calendar, int day) {
        return ((GridView) calendar.findViewById(R.id.grid_days)).getAdapter().getItem(position(calendar, day)).toString();
    }

    static void pickDay(Activity calendar, int day) {
        int position = position(calendar, day);
        ((GridView) calendar.findViewById(R.id.grid_days)).performItemClick(null, position, position);
    }

    @Test
    public void recordMenuOpensTheCropsRecordsOnTheirDaysAndADayListsItsActivities() {
        Crop crop = crop();
        // A record dated the 10th of last month, which must show only after going back a month.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        record(crop, 1, "Plowing", 1500, new Date());
        record(crop, 6, "Draining", 300, lastMonth.getTime());
        RecordActivityTest.urea(crop, "Urea (46-0-0)", "bag");

        Activity calendar = calendarFromRecordMenu(crop);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // A day with records shows its number with a bullet on a second line, and a day without
        // records shows only the number.
        assertEquals(today + "\n\u2022", cell(calendar, today));
        // Picks a day other than today: the 1st, or the 2nd when today is the 1st.
        int other = today == 1 ? 2 : 1;
        assertEquals(String.valueOf(other), cell(calendar, other));
        // Today's list has the plowing record and the fertilizer record added by urea, each with
        // its category and amount in pesos.
        assertEquals(2, listed(calendar).size());
        assertTrue(listed(calendar).contains("Land Preparation: Plowing, P1,500.00"));
        assertTrue(listed(calendar).contains("Nutrient Management: Urea (46-0-0), P2,000.00"));

        calendar.findViewById(R.id.btn_prev_month).performClick();
        assertEquals("10\n\u2022", cell(calendar, 10));
        pickDay(calendar, 10);
        assertEquals("[Harvest Management: Draining, P300.00]", listed(calendar).toString());
        // The 11th has no records, so its list is empty.
        pickDay(calendar, 11);
        assertTrue(listed(calendar).isEmpty());
    }
}
