/*
 * Robolectric tests that drive the event editor screen. One test adds a nutrient-management record
 * from a day picked on the calendar and checks both the saved row and the calendar's refresh. The
 * other opens a listed record, updates it and deletes it. Small helpers open the screen, press
 * toolbar items, answer the latest alert dialog and type into parked fields. Each helper that
 * triggers UI work then idles the main looper, so posted callbacks have run before the next
 * assertion.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.goka.parkedtextview.ParkedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ph.gov.valvator.agridocapp.flow.activities.CalendarActivityTest.*;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    /**
     * Runs the full setup lifecycle with the given intent, then drains the main looper so work
     * posted during creation has finished.
     */
    private static Activity open(Intent intent) {
        Activity event = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return event;
    }

    /**
     * The action items live on the toolbar's own menu, so every lookup goes through R.id.toolbar.
     */
    private static Menu menu(Activity event) {
        return ((Toolbar) event.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Performs the toolbar item as if tapped, then idles the looper so any validation or dialog it
     * posts is in place.
     */
    private static void tap(Activity event, int item) {
        menu(event).performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the given button, such as DialogInterface.BUTTON_POSITIVE, on the most recently shown
     * dialog, which must be an AlertDialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Focus is requested before the typed text is set; the first test later moves focus to the
     * amount field and expects it to hold weight times price.
     */
    private static void type(Activity event, int field, String text) {
        ParkedTextView view = event.findViewById(field);
        view.requestFocus();
        view.setTypedText(text);
    }

    @Test
    public void addingAFertilizerOnADayChecksItsFieldsSavesItAndTheCalendarShowsIt() {
        Crop crop = crop();
        Activity calendar = calendarFromRecordMenu(crop);
        pickDay(calendar, 5);
        calendar.findViewById(R.id.fab).performClick();
        // The add button starts the editor for a result, and the crop id and color extras are
        // checked before that same intent opens the editor.
        ShadowActivity.IntentForResult add = shadowOf(calendar).getNextStartedActivityForResult();
        assertEquals(crop.getId().longValue(), add.intent.getLongExtra("cropid", 0));
        assertEquals(crop.color, add.intent.getIntExtra("color", 0));
        Activity event = open(add.intent);
        // A record that has not been saved yet has nothing to delete, so the delete action is
        // hidden.
        assertFalse(menu(event).findItem(R.id.action_menu_delete).isVisible());

        // Saving with no amount shows the error strip and the amount field error, and writes no
        // record.
        tap(event, R.id.action_menu_done);
        assertEquals(View.VISIBLE, event.findViewById(R.id.activity_error).getVisibility());
        assertEquals(event.getString(R.string.error_no_amount),
                ((TextInputLayout) event.findViewById(R.id.amount_inputlayout)).getError().toString());
        assertEquals(0, crop.getRecord().size());

        // Choosing the nutrient category reveals the rate input; spinner position 1 and unit
        // position 1 are later saved as "Urea (46-0-0)" and "bag".
        event.findViewById(R.id.btn_nutrient_man).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, event.findViewById(R.id.rate_inputlayout).getVisibility());
        ((Spinner) event.findViewById(R.id.spinner_activity)).setSelection(1);
        ((Spinner) menu(event).findItem(R.id.spinner_unit).getActionView()).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(event, R.id.text_weight, "2");
        type(event, R.id.text_price, "1000");
        // Moving focus to the amount field fills it from weight times price: 2 × 1000 = 2000.
        event.findViewById(R.id.text_amount).requestFocus();
        assertEquals("2000", ((ParkedTextView) event.findViewById(R.id.text_amount)).getTypedText());
        tap(event, R.id.action_menu_done);
        // Done asks for confirmation, and the positive answer saves the record and finishes the
        // editor.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(event.isFinishing());

        CropRecordMulti saved = crop.getRecordMulti().get(0);
        assertEquals("Urea (46-0-0)", saved.activity);
        assertEquals("bag", saved.unit);
        assertEquals(2, saved.weight, 0);
        assertEquals(1000, saved.price, 0);
        assertEquals(2000, saved.amount, 0);
        // The saved date keeps the day picked on the calendar, which is 5.
        Calendar day = Calendar.getInstance();
        day.setTime(saved.date);
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));

        // Handing the editor's result back to the calendar refreshes its day list and marks day 5
        // with a bullet under the number.
        shadowOf(calendar).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(event).getResultIntent());
        assertEquals("[Nutrient Management: Urea (46-0-0), P2,000.00]", listed(calendar).toString());
        assertEquals("5\n\u2022", cell(calendar, 5));
    }

    @Test
    public void aListedActivityOpensLockedToItsCategoryThenUpdatesAndDeletes() {
        Crop crop = crop();
        CropRecord plowing = record(crop, 1, "Plowing", 1500, new Date());
        Activity calendar = calendarFromRecordMenu(crop);
        ((ListView) calendar.findViewById(R.id.list_day_activities)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(calendar).getNextStartedActivityForResult();
        Activity event = open(edit.intent);
        assertEquals("Plowing", ((Spinner) event.findViewById(R.id.spinner_activity)).getSelectedItem());
        assertEquals("1500.0", ((ParkedTextView) event.findViewById(R.id.text_amount)).getTypedText());
        assertTrue(menu(event).findItem(R.id.action_menu_delete).isVisible());
        // An existing record shows the delete action and locks its category by disabling the
        // nutrient button.
        assertFalse(event.findViewById(R.id.btn_nutrient_man).isEnabled());

        type(event, R.id.text_amount, "1800");
        tap(event, R.id.action_menu_done);
        // After the negative answer, the one existing record holds 1800 and no second record
        // exists; the test then continues on the same screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, crop.getRecord().size());
        assertEquals(1800, CropRecord.getRecord(plowing.getId()).amount, 0);
        // Saving again leaves the category locked.
        assertFalse(event.findViewById(R.id.btn_nutrient_man).isEnabled());

        tap(event, R.id.action_menu_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting takes two confirmations; after both, the record is gone and the editor
        // finishes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(event.isFinishing());
        assertNull(CropRecord.getRecord(plowing.getId()));
        // Returning the result empties the calendar's list for the day.
        shadowOf(calendar).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(event).getResultIntent());
        assertTrue(listed(calendar).isEmpty());
    }
}
