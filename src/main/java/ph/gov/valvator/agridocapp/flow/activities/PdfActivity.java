/*
 * Shows a bundled PDF asset in an overlay card that closes on outside taps. The file name comes
 * from the "det" intent extra and is read from the assets "pdf/" folder. A progress view is hidden
 * once loading completes, and each opened file is logged as a content view with Answers. Taps on
 * the background or the close button, and the back key, all end the activity with its
 * shared-element transition.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import ph.gov.valvator.agridocapp.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PdfActivity extends AppCompatActivity implements View.OnClickListener {
    private String fileName;
    private LinearLayout mParent;
    private PDFView pdfView;
    private ImageView mClose;
    private CardView mCard;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    /**
     * Shared by the background and the close button, so either tap closes the screen.
     */
    @Override
    public void onClick(View view) {
        supportFinishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        Bundle extras = getIntent().getExtras();
        fileName = extras.getString("det");
        mParent = (LinearLayout) findViewById(R.id.parent_key_check);
        mClose = (ImageView) findViewById(R.id.btn_close);
        mCard = (CardView) findViewById(R.id.card_parent);
        pdfView = (PDFView) findViewById(R.id.pdfView);

        mParent.setOnClickListener(this);
        mClose.setOnClickListener(this);
        // Registering a null listener still marks the card clickable, so taps inside the card are
        // consumed and do not reach the parent's close handler.
        mCard.setOnClickListener(null);

        // With no file name nothing is loaded or logged, and the progress view stays visible.
        if (fileName != null) {
            pdfView.fromAsset("pdf/" + fileName)
                    .enableSwipe(true)
                    .enableDoubletap(true)
                    .enableAntialiasing(true)
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            findViewById(R.id.progress_pdf).setVisibility(View.GONE);
                        }
                    })
                    .load();
            // The file name serves as both the content name and the content id.
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(fileName)
                    .putContentId(fileName)
                    .putContentType("PDF View"));
        }
    }
}
