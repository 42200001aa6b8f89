package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ph.gov.valvator.agridocapp.R;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * First-use intro: a few pages of text. Skip, or Done on the last page, returns RESULT_OK.
 */
public class MainIntroActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager mPager;
    private Button mNextButton;
    private String[] mPages;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_intro);

        mPages = getResources().getStringArray(R.array.intro_pages);
        mPager = findViewById(R.id.pager_intro);
        mNextButton = findViewById(R.id.button_intro_next);
        findViewById(R.id.button_intro_skip).setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(MainIntroActivity.this);
                page.setText(mPages[position]);
                page.setGravity(Gravity.CENTER);
                page.setTextAppearance(MainIntroActivity.this, android.R.style.TextAppearance_Large);
                page.setPadding(48, 48, 48, 48);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mNextButton.setText(position == mPages.length - 1 ? R.string.action_done : R.string.intro_next);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int next = mPager.getCurrentItem() + 1;
        if (view.getId() == R.id.button_intro_next && next < mPages.length) {
            mPager.setCurrentItem(next);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
