package ph.gov.valvator.agridocapp.flow.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import ph.gov.valvator.agridocapp.R;

/**
 * A form with a Done action: done runs the save hook and closes the screen when it succeeds.
 */
public abstract class DoneActivity extends AppCompatActivity {
    protected ViewGroup container;

    protected abstract boolean saveRecord();

    protected boolean isDoneEnabled() {
        return saveRecord();
    }

    private void done() {
        if (isDoneEnabled()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        container = findViewById(R.id.content_area);
        findViewById(R.id.fab).setOnClickListener(v -> done());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_done) {
            done();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
