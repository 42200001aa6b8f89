/*
 * Opens PdfActivity on the guide named by the "det" extra. It checks that the progress bar shows
 * until queued main-thread work runs and is hidden after, and that the close button finishes the
 * activity.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ph.gov.valvator.agridocapp.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    @Test
    public void recommendedGuideLoadsFromAssetsAndHidesProgress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class).putExtra("det", "WaterManagement.pdf");
        // Create, start and resume run without idling, so the load has not run yet and the
        // progress bar is still visible.
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).create().start().resume().get();
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.progress_pdf).getVisibility());

        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, pdf.findViewById(R.id.progress_pdf).getVisibility());

        pdf.findViewById(R.id.btn_close).performClick();
        assertTrue(pdf.isFinishing());
    }
}
