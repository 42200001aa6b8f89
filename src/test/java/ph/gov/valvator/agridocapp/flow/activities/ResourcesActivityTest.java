/*
 * Robolectric test that reaches the key-check list through the farm list's navigation drawer and
 * opens one key check. farmList runs the launcher and then builds FarmActivity. openFromDrawer
 * opens that screen's drawer, clicks the item with the given identifier, checks the class of the
 * activity started, and builds it with the started intent. The test then checks the list's count
 * and texts, the full content of the first key check, and that its close button finishes the
 * screen.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ph.gov.valvator.agridocapp.AppLauncher;
import ph.gov.valvator.agridocapp.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourcesActivityTest {

    /** The README's start: the launcher loads the reference data, then the farm list it opens. */
    static NavDrawerActivity farmList() throws Exception {
        // Background is made before the launcher starts and settled after it, and only then is
        // FarmActivity built.
        AppLauncher.Background background = new AppLauncher.Background();
        Robolectric.buildActivity(AppLauncher.launcherActivity()).setup();
        background.settle();
        return Robolectric.buildActivity(FarmActivity.class).setup().get();
    }

    /** Opens the drawer, taps the item and returns the screen it starts. */
    static <T extends Activity> T openFromDrawer(NavDrawerActivity screen, long id, Class<T> expected) {
        screen.drawer.openDrawer();
        ShadowLooper.idleMainLooper();
        // getPosition turns the drawer item's identifier into an adapter position. The holder at
        // that position exists only once the drawer is open and the looper has laid out its rows,
        // which is why both steps come first.
        screen.drawer.getRecyclerView().findViewHolderForAdapterPosition(screen.drawer.getPosition(id)).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void drawerListsKeyChecksAndOneOpensWithItsTextsUntilClosed() throws Exception {
        // Drawer identifier 2 must start ResourcesActivity; openFromDrawer's class check fails the
        // test if a different screen starts.
        ResourcesActivity resources = openFromDrawer(farmList(), 2L, ResourcesActivity.class);
        RecyclerView list = resources.findViewById(R.id.list_key_check);
        // Eight key checks are listed. The list rows show "Key Check 1" without a colon, while the
        // detail screen below shows "Key Check 1:".
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Key Check 1", ((TextView) list.getChildAt(0).findViewById(R.id.text_key_check_number)).getText().toString());
        assertEquals("Synchronized planting with neighbors", ((TextView) list.getChildAt(2).findViewById(R.id.text_key_check_title)).getText().toString());

        list.getChildAt(0).performClick();
        Intent open = shadowOf(resources).getNextStartedActivity();
        assertEquals(KeyCheckActivity.class.getName(), open.getComponent().getClassName());
        KeyCheckActivity keyCheck = Robolectric.buildActivity(KeyCheckActivity.class, open).setup().get();
        assertEquals("Key Check 1:", ((TextView) keyCheck.findViewById(R.id.text_key_check_number)).getText().toString());
        assertEquals("Used quality seeds of a recommended variety", ((TextView) keyCheck.findViewById(R.id.text_key_check_title)).getText().toString());
        assertTrue(((TextView) keyCheck.findViewById(R.id.text_key_check_summary)).getText().toString().startsWith("Clean, full and uniform seeds"));
        assertTrue(((TextView) keyCheck.findViewById(R.id.text_key_check_assessment)).getText().toString().startsWith("Did you use certified"));
        assertEquals("Buy certified seeds from an accredited grower, or keep seeds from a healthy, pure crop.\nUse about 40 kg per hectare for transplanting.",
                ((TextView) keyCheck.findViewById(R.id.text_key_check_recommendation)).getText().toString());
        // The Fresco controller's string form is expected to contain the asset URI of key check
        // 1's image.
        assertTrue(((SimpleDraweeView) keyCheck.findViewById(R.id.img_key_check)).getController().toString().contains("asset:///img/kc1.png"));

        // isFinishing is true right after the click, with no looper idle in between.
        keyCheck.findViewById(R.id.btn_close).performClick();
        assertTrue(keyCheck.isFinishing());
    }
}
